/*
 * Runs the app's launch and home screen. On creation it seeds ad settings in Prefs, starts the ad
 * and analytics SDKs and sets up a horizontal list of other apps. A delayed updateCheck runnable
 * either posts device parameters to a server or reuses the cached response, and applyConfig turns
 * that JSON into stored ad settings, the more-apps list and an optional update dialog. The camera,
 * gallery and my-work buttons share one listener. Photo work moves through onActivityResult by
 * request code: capture or pick (191, 292), then cropping (393), then the pixel effect screen
 * (9824). A rateus_count preference, raised in onResume, drives a rate-us prompt.
 */
package com.vallenia.photomontage;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.localnotifyservice.AlarmReceiver;
import com.android.modelsclass.MoreAppData;
import com.android.modelsclass.ResponseApp;
import com.android.progressview.ProgressView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.plus.PlusOneButton;
import com.vallenia.photomontage.adapter.MoreAppsAdapter;
import com.vallenia.photomontage.analytics.Analytics;
import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.gson.Gson;
import com.vallenia.photomontage.support.DeviceInfo;
import com.vallenia.photomontage.util.AdUtils;
import com.vallenia.photomontage.util.AppConstants;
import com.vallenia.photomontage.util.CrashHandler;
import com.vallenia.photomontage.util.ExitGuard;
import com.vallenia.photomontage.util.FileUtils;
import com.vallenia.photomontage.util.Logger;
import com.vallenia.photomontage.util.Prefs;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import photomontage.pixeleffect.photoeditor.bleedingpixels.R;

/**
 * Uses handler, permissionDialog, the storage permission helpers and the interstitial launch
 * methods, none of which are declared in this class, so they come from AdActivity or above it.
 */
public class SplashActivity extends AdActivity {

    private String logTag = SplashActivity.class.getSimpleName();

    /**
     * mainClickListener compares these views by identity to choose the action, so each button must
     * be assigned before it gets the listener.
     */
    private ImageView cameraButton, galleryButton, myWorkButton;

    private PlusOneButton plusOneButton;

    private MoreAppsAdapter moreAppsAdapter;
    /**
     * Holds the rate-us dialog currently built, or null. showRateDialog calls dismissRateDialog
     * before building a new one, so an old dialog is closed before a new one replaces this
     * reference.
     */
    private AlertDialog rateDialog;

    /**
     * Holds the client of the latest config request. fetchConfig cancels that client's pending
     * requests before creating a new one, so an older response does not arrive after a newer
     * request was sent.
     */
    private AsyncHttpClient dataLoader;

    /**
     * Created lazily by showLoader the first time a loader is shown, then reused for each later
     * show and dismiss.
     */
    private ProgressView progressView;
    ImageLoader imageLoader;

    /**
     * One listener serves all three main buttons. It clears pending prompts and open dialogs
     * first, then dispatches by which view was tapped.
     */
    View.OnClickListener mainClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Drops the pending rate and update checks, so their dialogs cannot pop up over the
            // camera, gallery or my-work flow that is about to start.
            handler.removeCallbacks(rateUsCheck);
            handler.removeCallbacks(updateCheck);
            try {
                // Each dismissal sits in one try. An exception here is logged and does not stop
                // the button action below.
                showLoader(false);
                permissionDialog.dismissDialog();
                dismissRateDialog();
            } catch (Exception e) {
                Logger.error(e);
            }
            if (view == cameraButton) {
                openCamera();
            } else if (view == galleryButton) {
                openGallery();
            } else if (view == myWorkButton) {
                openMyWork();
            }

        }
    };

    /**
     * Posted by onResume with a delay. It shows the rate prompt once enough resumes have been
     * counted and a network is available.
     */
    Runnable rateUsCheck = new Runnable() {

        @Override
        public void run() {
            // A count of -1 means the user already chose to rate, so the prompt stays off for
            // good. Values from 0 upward count resumes since the last prompt.
            if (Prefs.getInt(getActivity(), "rateus_count", 0) != -1 && Prefs.isNetworkAvailable(getActivity())) {
                // Example: the fifth onResume after a reset raises the count from 4 to 5, and when
                // this delayed check runs, the dialog is shown.
                if (Prefs.getInt(getActivity(), "rateus_count", 0) >= 5) {
                    showRateDialog();
                }
            }
        }
    };

    /**
     * The photo being worked on. captureImage sets it to the capture target, onActivityResult may
     * replace it with a path resolved from a returned Uri, and openCropScreen reads it.
     */
    File imageFile;
    /**
     * Decides whether to request fresh server config or reuse the cached response. onCreate posts
     * it, and so does a result with request code 222.
     */
    Runnable updateCheck = new Runnable() {
        @Override
        public void run() {
            // Removes any other queued copy of itself, so one post leads to one fetch or apply.
            handler.removeCallbacks(updateCheck);
            if (Prefs.isNetworkAvailable(getActivity())) {
                // This date is written only after a successful response in DefaultDataCallback, so
                // a failed fetch leaves it unchanged and the next run tries again.
                String last_update = Prefs.getString(getActivity(), "last_pesponce_update_date", "01-01-2016");
                String current_update = Prefs.formatDate(new Date().getTime(), "dd-MM-yyyy");
                // Both dates are converted from dd-MM-yyyy to yyyy-MM-dd before Prefs.daysBetween
                // compares them.
                int day_different = Prefs.daysBetween(Prefs.convertDateFormat(last_update, "dd-MM-yyyy", "yyyy-MM-dd"), Prefs.convertDateFormat(current_update, "dd-MM-yyyy", "yyyy-MM-dd"));
                Logger.debug(logTag, "last_update:" + last_update);
                Logger.debug(logTag, "current_update:" + current_update);
                Logger.debug(logTag, "day_different:" + day_different);
                // A difference of 1 or more means no successful response has been stored today, so
                // a new request is sent. A difference of 0 reuses the cached body.
                if (day_different >= 1) {
                    fetchConfig();
                } else {
                    String data = Prefs.getString(getActivity(), "last_responce_data", "");
                    // When the date is current but the cached body is empty, a fetch is still
                    // made, so applyConfig is not called from here with nothing to read.
                    if (data.length() != 0) {
                        applyConfig();
                    } else {
                        fetchConfig();
                    }
                }
            }
        }
    };

    private ArrayList<MoreAppData> moreAppList = new ArrayList<MoreAppData>();

    /**
     * Reports whether the package com.mobile.indiapp is present by asking PackageManager for its
     * info. The lookup throws NameNotFoundException when the package is absent, and that becomes
     * false.
     */
    private boolean isNineAppsInstalled() {
        PackageManager pm = getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo("com.mobile.indiapp", PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        Logger.debug("checkPlayServices", "app_installed:" + app_installed);
        return app_installed;
    }

    /**
     * Same presence check as isNineAppsInstalled, here for the package com.android.vending.
     */
    private boolean isPlayStoreInstalled() {
        PackageManager pm = getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        Logger.debug("checkPlayServices", "app_installed:" + app_installed);
        return app_installed;
    }

    /**
     * Sets up SDKs, default settings, views and listeners in order, then queues the first update
     * check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The fullscreen flag is set before setContentView, so the layout is inflated into a
            // window without the status bar.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // The StartApp setup is wrapped on its own. A failure is reported through
            // Logger.report, and the rest of onCreate still runs.
            StartAppSDK.init(getActivity(), "STARTAPP_DEVELOPER_ID_PLACEHOLDER", "STARTAPP_APP_ID_PLACEHOLDER", false);
            StartAppAd.disableSplash();
        } catch (Exception e) {
            Logger.report(getActivity(), "StartAppSDK SplashActivity Init", e);
        }
        setContentView(R.layout.activity_splash);
        MobileAds.initialize(this, "ADMOB_APP_ID_PLACEHOLDER");
        Analytics.init(getActivity());
        // Installed after the SDK setups. From here on, any thread without its own handler sends
        // uncaught exceptions to CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getActivity()));
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // default ad settings until the server sends its own
        if (Prefs.getInt(getActivity(), "add_data", -1) == -1) {
            // -1 means the value was never stored. 2 is the starting value until applyConfig saves
            // the server's add_data.
            Prefs.putInt(getActivity(), "add_data", 2);
        }

        // Each ad unit id is written only when it is empty, so ids saved by an earlier applyConfig
        // survive later launches.
        if (Prefs.getString(getActivity(), "google_banner_id", "").length() == 0) {
            Prefs.putString(getActivity(), "google_banner_id", "ADMOB_BANNER_ID_PLACEHOLDER");
        }
        if (Prefs.getString(getActivity(), "google_interstitial_id", "").length() == 0) {
            Prefs.putString(getActivity(), "google_interstitial_id", "ADMOB_INTERSTITIAL_ID_PLACEHOLDER");
        }
        if (Prefs.getString(getActivity(), "google_native_id", "").length() == 0) {
            Prefs.putString(getActivity(), "google_native_id", "ADMOB_NATIVE_ID_PLACEHOLDER");
        }
        if (Prefs.getString(getActivity(), "facebook_banner_id", "").length() == 0) {
            Prefs.putString(getActivity(), "facebook_banner_id", "FACEBOOK_BANNER_ID_PLACEHOLDER");
        }
        if (Prefs.getString(getActivity(), "facebook_interstitial_id", "").length() == 0) {
            Prefs.putString(getActivity(), "facebook_interstitial_id", "FACEBOOK_INTERSTITIAL_ID_PLACEHOLDER");
        }
        if (Prefs.getString(getActivity(), "facebook_native_id", "").length() == 0) {
            Prefs.putString(getActivity(), "facebook_native_id", "FACEBOOK_NATIVE_ID_PLACEHOLDER");
        }


        // 0 counts as unset. If the server sends 0 for a position, applyConfig stores it, and the
        // next launch replaces it with these defaults (7, 5 and 4).
        if (Prefs.getInt(getActivity(), "interstitial_position", 0) == 0) {
            Prefs.putInt(getActivity(), "interstitial_position", 7);
        }
        if (Prefs.getInt(getActivity(), "direct_position", 0) == 0) {
            Prefs.putInt(getActivity(), "direct_position", 5);
        }
        if (Prefs.getInt(getActivity(), "rotate_position", 0) == 0) {
            Prefs.putInt(getActivity(), "rotate_position", 4);
        }

        try {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Example: a 1080 by 1920 display at 480 dpi is stored as " (1080 X 1920 Dpi-480)".
            String screen = " (" + metrics.widthPixels + " X " + metrics.heightPixels + " Dpi-" + metrics.densityDpi + ")";
            Prefs.putString(getActivity(), "screen_information", screen);
        } catch (Exception e) {
            Logger.error(e);
        }

        // The nine_apps flag is set before the checks, so the source events are sent only on a
        // launch where that flag is still unset in the stored preferences.
        if (!Prefs.getBoolean(getActivity(), "nine_apps", false)) {
            Prefs.putBoolean(getActivity(), "nine_apps", true);
            // The two checks are independent, so a device with both packages reports both sources.
            boolean nine_apps_available = isNineAppsInstalled();
            if (nine_apps_available) {
                Analytics.trackSource(getActivity(), "9 Apps");
            }
            boolean playstore_available = isPlayStoreInstalled();
            if (playstore_available) {
                Analytics.trackSource(getActivity(), "Play Store");
            }
        }
        // The native ad is requested only while Prefs reports ads as enabled.
        if (Prefs.isAdsEnabled(getActivity())) {
            loadNativeAd();
        }
        // arms the daily notification; AlarmReceiver re-arms it each time it fires
        new AlarmReceiver().scheduleRepeat(getApplicationContext());
        // The cache-clearing check runs before the adapter is created, so the adapter gets the
        // image loader from initImageLoader after any reset.
        clearOldImageCache();
        initImageLoader();

        cameraButton = (ImageView) findViewById(R.id.img_camera);
        galleryButton = (ImageView) findViewById(R.id.img_gallery);
        myWorkButton = (ImageView) findViewById(R.id.img_my_work);
        // All three buttons share mainClickListener, which tells them apart by view identity.
        cameraButton.setOnClickListener(mainClickListener);
        myWorkButton.setOnClickListener(mainClickListener);
        galleryButton.setOnClickListener(mainClickListener);

        RecyclerView moreAppRecyclerView = (RecyclerView) findViewById(R.id.list_more_apps);
        // Horizontal, non-reversed layout for the row of other apps.
        moreAppRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // The adapter is made with an empty list. applyConfig fills it later, once
        // a response has been parsed.
        moreAppsAdapter = new MoreAppsAdapter(getActivity(), imageLoader);
        moreAppRecyclerView.setAdapter(moreAppsAdapter);
        // Opens the store page for the tapped entry. Offline, it shows a connection settings
        // dialog instead.
        moreAppsAdapter.setOnItemClickListener(new MoreAppsAdapter.OnMoreAppClickListener() {
            @Override
            public void onItemClick(final int position, final View view) {
                // The entry comes from the view's tag, not from position. A view without a
                // MoreAppData tag does nothing.
                MoreAppData data = (MoreAppData) view.getTag();
                if (data != null) {
                    if (!Prefs.isNetworkAvailable(getActivity())) {
                        permissionDialog.showSettingsDialog(getActivity(), getString(R.string.lbl_connection_title), getString(R.string.msg_connection_not_available), false);
                    } else {
                        try {
                            Analytics.trackEvent(getActivity(), "Google Play Store", "Splash", data.package_name);
                            AdUtils.openStorePage(getActivity(), data.package_name);
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                    }
                }
            }
        });
        // The button is initialized with the app URL and REQUEST_PLUS_ONE here, and again in each
        // onResume.
        plusOneButton = (PlusOneButton) findViewById(R.id.plus_one_standard_button);
        try {
            plusOneButton.initialize(AdUtils.getAppUrl(getActivity()), AppConstants.REQUEST_PLUS_ONE);
        } catch (Exception e) {
            Logger.error(e);
        }
        plusOneButton.setOnPlusOneClickListener(new PlusOneButton.OnPlusOneClickListener() {
            @Override
            public void onPlusOneClick(Intent intent) {
                try {
                    Logger.debug(logTag, "onPlusOneClick");
                    Analytics.trackEvent(getActivity(), "Google Play Store", "Splash", getString(R.string.lbl_g_plus));
                    // The click may deliver no intent. In that case nothing is started.
                    if (intent != null) {
                        startActivityForResult(intent, AppConstants.REQUEST_PLUS_ONE);
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        });
        // Removing before posting leaves a single pending update check, which runs after a delay
        // of 1000 rather than inside onCreate.
        handler.removeCallbacks(updateCheck);
        handler.postDelayed(updateCheck, 1000);
    }

    /**
     * Uses the ImageLoader singleton. If getInstance throws, the error is logged and imageLoader
     * stays null when the adapter is created with it.
     */
    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Without storage permission, it requests it with the camera code, and
     * onRequestPermissionsResult calls this method again once the permission is granted.
     */
    public void openCamera() {
        if (!hasStoragePermission()) {
            requestStoragePermission(AppConstants.REQUEST_PERMISSION_CAMERA);
        } else {
            try {
                Analytics.trackEvent(getActivity(), "Google Play Store", "Splash", getString(R.string.lbl_camera));
                captureImage();
            } catch (Exception e) {
                Logger.print(e);
            }
        }

    }

    /**
     * Same permission round trip as openCamera, using the gallery request code, before pickImage
     * is launched.
     */
    public void openGallery() {
        if (!hasStoragePermission()) {
            requestStoragePermission(AppConstants.REQUEST_PERMISSION_GALLERY);
        } else {
            try {
                Analytics.trackEvent(getActivity(), "Google Play Store", "Splash", getString(R.string.lbl_gallery));
                pickImage();
            } catch (Exception e) {
                Logger.print(e);
            }
        }

    }

    /**
     * Same permission round trip, using the my-work code, before MyGallaryActivity is opened.
     */
    public void openMyWork() {
        if (!hasStoragePermission()) {
            requestStoragePermission(AppConstants.REQUEST_PERMISSION_MY_WORK);
        } else {
            try {
                Analytics.trackEvent(getActivity(), "Google Play Store", "Splash", getString(R.string.lbl_my_work));
                Intent myGalleryIntent = new Intent(getActivity(), MyGallaryActivity.class);
                // With a network, the gallery opens through startActivityWithInterstitial.
                // Offline, it opens directly. Both paths use REQUEST_MY_GALLERY.
                if (Prefs.isNetworkAvailable(getActivity())) {
                    startActivityWithInterstitial(getActivity(), myGalleryIntent, AppConstants.REQUEST_MY_GALLERY);
                } else {
                    startActivityForResult(myGalleryIntent, AppConstants.REQUEST_MY_GALLERY);
                }
            } catch (Exception e) {
                Logger.print(e);
            }
        }
    }

    /**
     * Calls the matching entry method again only if permission is now held. That method checks
     * again itself, so a denial ends here without a new request loop.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == AppConstants.REQUEST_PERMISSION_MY_WORK) {
            if (hasStoragePermission()) {
                openMyWork();
            }
        } else if (requestCode == AppConstants.REQUEST_PERMISSION_GALLERY) {
            if (hasStoragePermission()) {
                openGallery();
            }
        } else if (requestCode == AppConstants.REQUEST_PERMISSION_CAMERA) {
            if (hasStoragePermission()) {
                openCamera();
            }
        }
    }

    /**
     * Reinitializes the plus-one button and counts this resume toward the rate prompt.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (plusOneButton != null) {
                plusOneButton.initialize(AdUtils.getAppUrl(getActivity()), AppConstants.REQUEST_PLUS_ONE);
            }
            // At -1 the count is frozen and no check is posted.
            if (Prefs.getInt(getActivity(), "rateus_count", 0) != -1) {
                int rate_count = Prefs.getInt(getActivity(), "rateus_count", 0);
                rate_count = rate_count + 1;
                Prefs.putInt(getActivity(), "rateus_count", rate_count);
                // Reposting replaces a check still pending from an earlier resume, so rapid
                // resumes trigger one check.
                handler.removeCallbacks(rateUsCheck);
                handler.postDelayed(rateUsCheck, 3000);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Clears the ImageLoader memory and disk caches when more than 7 days have passed since
     * "last_user_update". The date is saved only after a successful clear, so a failure retries on
     * the next launch.
     */
    public void clearOldImageCache() {
        String last_update = Prefs.getString(getApplicationContext(), "last_user_update", "01-01-2016");
        String current_update = Prefs.formatDate(new Date().getTime(), "dd-MM-yyyy");
        // Both dates are put into yyyy-MM-dd form before daysBetween, the same way updateCheck
        // compares its dates.
        int day_different = Prefs.daysBetween(Prefs.convertDateFormat(last_update, "dd-MM-yyyy", "yyyy-MM-dd"), Prefs.convertDateFormat(current_update, "dd-MM-yyyy", "yyyy-MM-dd"));
        Logger.debug(logTag, "last_update:" + last_update);
        Logger.debug(logTag, "current_update:" + current_update);
        Logger.debug(logTag, "day_different:" + day_different);
        // clear the image caches once a week
        if (day_different > 7) {
            try {
                ImageLoader imageLoader = ImageLoader.getInstance();
                // The stored date advances only inside this null check, after both clears have
                // returned.
                if (imageLoader != null) {
                    imageLoader.clearMemoryCache();
                    imageLoader.clearDiskCache();
                    Prefs.putString(getApplicationContext(), "last_user_update", Prefs.formatDate(new Date().getTime(), "dd-MM-yyyy"));
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Starts the camera app with an output file and request code 191. The result is handled in
     * onActivityResult.
     */
    public void captureImage() {
        try {
            // The loader stays visible while the camera is open, and onActivityResult hides it for
            // any result.
            showLoader(true);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
            // The target file is created before launch, so the result handler can find the photo
            // at imageFile.
            imageFile = Prefs.createImageFile();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Logger.debug(logTag, "SDK >= N " + Build.VERSION_CODES.N);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", imageFile));
            } else {
                Logger.debug(logTag, "SDK: " + Build.VERSION.SDK_INT);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
            }
            startActivityForResult(intent, 191);
        } catch (Exception e) {
            Logger.print(e);
        }
    }


    public void pickImage() {
        try {
            showLoader(true);
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivityForResult(intent, 292);
            if (Prefs.isNetworkAvailable(getActivity())) {
                startActivityWithInterstitial(getActivity(), null, 292);
            }
        } catch (Exception e) {
            Logger.print(e);
        }
    }

    /**
     * Continues only when imageFile points to an existing file. It passes the absolute path under
     * "image_uri" and expects the cropped result on request code 393.
     */
    public void openCropScreen() {
        if (imageFile != null && imageFile.exists()) {
            String imagePath = imageFile.getAbsolutePath();
            Logger.debug(logTag, "file_path::" + imagePath);
            Intent intent = new Intent(getActivity(), CropImageActivity.class);
            intent.putExtra("image_uri", imagePath);
            startActivityForResult(intent, 393);
        } else {
            permissionDialog.showToast(getActivity(), getString(R.string.Picture_not_exist_in_memory_card));
        }
    }

    /**
     * Opens PixelEffectActivity with the original and cropped paths, after its own storage
     * permission check.
     */
    private void openPixelEffect(String imagePath, String cropPath) {
        if (!hasStoragePermission()) {
            requestStoragePermission(AppConstants.REQUEST_PERMISSION_PIXEL_EFFECT);
        } else {
            try {
                Intent intent = new Intent(getActivity(), PixelEffectActivity.class);
                intent.putExtra("image_path", imagePath);
                // The extra is named "cropp_path", the same key the crop screen returns its result
                // under.
                intent.putExtra("cropp_path", cropPath);
                if (Prefs.isNetworkAvailable(getActivity())) {
                    // With a network, the screen opens behind an interstitial. Offline, it opens
                    // directly. Both paths use request code 9824, which later shows an
                    // interstitial on return.
                    startActivityWithInterstitial(getActivity(), intent, 9824);
                } else {
                    startActivityForResult(intent, 9824);
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Dispatches by request code. Every result first hides the loader and the permission dialog,
     * whatever the code or result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            showLoader(false);
            permissionDialog.dismissDialog();
        } catch (Exception e) {
            Logger.error(e);
        }
        // Returning from the pixel effect screen shows an interstitial.
        if (requestCode == 9824) {
            showInterstitialAd();
        } else if (requestCode == 222) {
            handler.removeCallbacks(updateCheck);
            handler.postDelayed(updateCheck, 1000);
        } else if (requestCode == 191) {
            if (resultCode == RESULT_OK) {
                // The capture file is kept when the camera wrote to it. Only when that file is
                // missing is a returned data Uri resolved to a path through FileUtils.getPath.
                if ((imageFile == null || !imageFile.exists()) && data != null && data.getData() != null) {
                    Uri tmp_fileUri = data.getData();
                    Logger.debug(logTag, "fileUri Temp : " + tmp_fileUri.getPath());
                    String fileName = FileUtils.getPath(getActivity(), tmp_fileUri);
                    if (fileName != null && fileName.length() != 0) {
                        imageFile = new File(fileName);
                        Logger.debug(logTag, "fileUri : " + imageFile.getAbsolutePath());
                    }
                }
                // If no file could be found, openCropScreen shows its not-found message. A
                // cancelled capture skips this block and leaves imageFile as it was.
                openCropScreen();
            }
        } else if (requestCode == 292) {
            if (resultCode == RESULT_OK) {
                // The gallery path is resolved from the content Uri. If that resolves to nothing,
                // imageFile stays null and openCropScreen shows its message instead.
                imageFile = null;
                // Setting imageFile to null first keeps an earlier camera or gallery file from
                // being cropped when this pick cannot be resolved.
                if (data != null && data.getData() != null) {
                    final Uri tmp_fileUri = data.getData();
                    Logger.debug(logTag, "tmp_fileUri : " + tmp_fileUri.getPath());
                    String fileName = FileUtils.getPath(getActivity(), tmp_fileUri);
                    if (fileName != null && fileName.length() != 0) {
                        Logger.debug(logTag, "selectedImagePath : " + fileName);
                        imageFile = new File(fileName);
                        Logger.debug(logTag, "fileUri : " + imageFile.getAbsolutePath());
                    }
                }
                openCropScreen();
            }
        } else if (requestCode == 393) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getExtras() != null) {
                    // Both keys must be present and both values non-empty. Otherwise the crop
                    // result is ignored and no further screen opens.
                    if (data.getExtras().containsKey("cropp_path") && data.getExtras().containsKey("image_path")) {
                        String cropp_path = data.getStringExtra("cropp_path");
                        String image_path = data.getStringExtra("image_path");
                        if (cropp_path != null && cropp_path.length() != 0 && image_path != null && image_path.length() != 0) {
                            Logger.debug(logTag, "cropp_path::" + cropp_path);
                            Logger.debug(logTag, "image_path::" + image_path);
                            try {
                                openPixelEffect(image_path, cropp_path);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds and shows the rate-us dialog. Its buttons and close listeners together decide whether
     * rateus_count restarts at 0 or becomes -1.
     */
    public void showRateDialog() {
        try {
            dismissRateDialog();
            // Resetting on show means the next prompt needs five more resumes: the count climbs 1,
            // 2, 3, 4, 5 before the check fires again.
            Prefs.putInt(getActivity(), "rateus_count", 0);
            String title = String.format(getString(R.string.rate_us_title), getString(R.string.app_name));
            String desc = String.format(getString(R.string.rate_us_desc), getString(R.string.app_name));
            // The builder uses the themed context from Prefs, not the activity directly.
            AlertDialog.Builder builder = new AlertDialog.Builder(Prefs.getThemedContext(getActivity()));
            builder.setTitle(title);
            builder.setMessage(desc);
            builder.setCancelable(true);

            builder.setPositiveButton(R.string.lbl_rate_us,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                if (dialog != null)
                                    dialog.dismiss();
                                Analytics.trackEvent(getActivity(), "Google Play Store", "Dashboard", getString(R.string.lbl_rate_us) + " Dialog");
                                // -1 switches the prompt off for good. onResume stops counting,
                                // and the close listeners keep this value.
                                Prefs.putInt(getActivity(), "rateus_count", -1);
                                AdUtils.rateApp(getActivity());
                            } catch (Exception e) {
                                Logger.error(e);
                            }
                        }
                    });
            builder.setNegativeButton(R.string.lbl_remind_later,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                if (dialog != null)
                                    dialog.dismiss();
                                // Remind later starts the count over from 0.
                                Prefs.putInt(getActivity(), "rateus_count", 0);
                            } catch (Exception e) {
                                Logger.error(e);
                            }
                        }
                    });

            // Any other close also restarts the count. The != -1 check keeps a -1 that the rate
            // button set just before its dismiss.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (Prefs.getInt(getActivity(), "rateus_count", 0) != -1) {
                        Prefs.putInt(getActivity(), "rateus_count", 0);
                    }
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (Prefs.getInt(getActivity(), "rateus_count", 0) != -1) {
                        Prefs.putInt(getActivity(), "rateus_count", 0);
                    }
                }
            });

            rateDialog = builder.create();
            rateDialog.show();
            // Button colors are set after show, because AlertDialog.getButton returns null until
            // the dialog has been created.
            rateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.bg_theme_system));
            rateDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.bg_theme_system));
        } catch (Exception e) {
            Logger.print(e);
        }

    }

    /**
     * Removes pending runnables and closes the loader and dialogs before super.onDestroy, so none
     * of them runs or stays attached to a destroyed activity.
     */
    @Override
    public void onDestroy() {
        handler.removeCallbacks(rateUsCheck);
        handler.removeCallbacks(updateCheck);
        try {
            showLoader(false);
            permissionDialog.dismissDialog();
            dismissRateDialog();
        } catch (Exception e) {
            Logger.error(e);
        }
        // Analytics is released here, pairing with Analytics.init in onCreate.
        Analytics.release(getActivity());
        super.onDestroy();
    }

    // shows the progress loader when show is true, hides it otherwise
    private void showLoader(boolean show) {
        if (show) {
            try {
                // The view is built once and then reused for each later show.
                if (progressView == null) {
                    progressView = new ProgressView(getActivity());
                }
                progressView.setColor(R.color.loader);
                progressView.setCancelable(true);
                progressView.run();
            } catch (Exception e) {
                try {
                    Logger.error(e);
                } catch (Exception e1) {
                    Logger.error(e1);
                }
            }
        } else {
            try {
                if (progressView != null) {
                    progressView.dismiss();
                }
            } catch (Exception e) {
                try {
                    Logger.error(e);
                } catch (Exception e1) {
                    Logger.error(e1);
                }
            }
        }
    }

    /**
     * Does nothing without a network. Otherwise it posts device parameters built by DeviceInfo to
     * the URL DeviceInfo supplies, and DefaultDataCallback handles the response.
     */
    public void fetchConfig() {
        if (Prefs.isNetworkAvailable(getActivity())) {
            try {
                RequestParams requestParams = DeviceInfo.buildRequestParams(getActivity());
                // Cancels anything still pending on the previous client before replacing it.
                if (dataLoader != null) {
                    dataLoader.cancelRequests(getActivity(), true);
                }
                dataLoader = new AsyncHttpClient();
                // Prefs.configureClient sets up the new client before the post is made.
                Prefs.configureClient(getActivity(), dataLoader);
                dataLoader.post(getActivity(), DeviceInfo.getRequestUrl(getActivity()), requestParams, new DefaultDataCallback());
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Shows the loader for the request's lifetime and caches a successful response before applying
     * it.
     */
    private class DefaultDataCallback extends AsyncHttpResponseHandler {

        @Override
        public void onStart() {
            super.onStart();
            showLoader(true);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                // The body is decoded as UTF-8 before parsing. An empty body is ignored.
                String data = new String(responseBody, "UTF-8");
                if (data.length() > 0) {
                    Logger.debug(logTag, "GetDefaultData response:" + data);
                    ResponseApp responseAd = new Gson().fromJson(data, ResponseApp.class);
                    // Only a parsed body whose statuscode is true is cached. A false status or
                    // JSON that fails to parse, which throws and is logged, leaves the old cache
                    // and date in place, so updateCheck fetches again.
                    if (responseAd != null && responseAd.statuscode) {
                        Prefs.putString(getApplicationContext(), "last_pesponce_update_date", Prefs.formatDate(new Date().getTime(), "dd-MM-yyyy"));
                        Prefs.putString(getActivity(), "last_responce_data", data);
                        // applyConfig reads the body back from Prefs, so cached and fresh
                        // responses go through the same path.
                        applyConfig();
                    }
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // onFinish hides the loader after both success and failure.
            showLoader(false);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Logger.debug(logTag, "error:" + error.getMessage());
            showLoader(false);
        }
    }

    /**
     * Parses the cached body and stores its ad flags, ids and positions. It then may try a direct
     * interstitial, rebuilds the more-apps list, and may show an update dialog.
     */
    public void applyConfig() {
        String data = Prefs.getString(getActivity(), "last_responce_data", "");
        try {
            if (data.length() > 0) {
                Logger.debug(logTag, "GetDefaultData response:" + data);
                ResponseApp responseAd = new Gson().fromJson(data, ResponseApp.class);
                if (responseAd != null && responseAd.statuscode) {
                    // Only 1 maps to true. Any other value stores false. The same rule applies to
                    // show_progress and direct_add.
                    if (responseAd.rotate_data == 1) {
                        Prefs.putBoolean(getActivity(), "rotate_data", true);
                    } else {
                        Prefs.putBoolean(getActivity(), "rotate_data", false);
                    }
                    if (responseAd.show_progress == 1) {
                        Prefs.putBoolean(getActivity(), "show_progress", true);
                    } else {
                        Prefs.putBoolean(getActivity(), "show_progress", false);
                    }
                    if (responseAd.direct_add == 1) {
                        Prefs.putBoolean(getActivity(), "direct_add", true);
                    } else {
                        Prefs.putBoolean(getActivity(), "direct_add", false);
                    }
                    // add_data and the three positions are stored exactly as received, even when
                    // they are 0.
                    Prefs.putInt(getActivity(), "add_data", responseAd.add_data);

                    // A null id keeps the value already stored, so a response without ids does not
                    // erase the defaults set in onCreate.
                    if (responseAd.google_banner_id != null)
                        Prefs.putString(getActivity(), "google_banner_id", responseAd.google_banner_id);
                    if (responseAd.google_interstitial_id != null)
                        Prefs.putString(getActivity(), "google_interstitial_id", responseAd.google_interstitial_id);
                    if (responseAd.google_native_id != null)
                        Prefs.putString(getActivity(), "google_native_id", responseAd.google_native_id);


                    if (responseAd.facebook_banner_id != null)
                        Prefs.putString(getActivity(), "facebook_banner_id", responseAd.facebook_banner_id);
                    if (responseAd.facebook_interstitial_id != null)
                        Prefs.putString(getActivity(), "facebook_interstitial_id", responseAd.facebook_interstitial_id);
                    if (responseAd.facebook_native_id != null)
                        Prefs.putString(getActivity(), "facebook_native_id", responseAd.facebook_native_id);

                    Prefs.putInt(getActivity(), "interstitial_position", responseAd.interstitial_position);
                    Prefs.putInt(getActivity(), "direct_position", responseAd.direct_position);
                    Prefs.putInt(getActivity(), "rotate_position", responseAd.rotate_position);


                    if (responseAd.category_id != null) {
                        Prefs.putString(getActivity(), "category_id", responseAd.category_id);
                    }
                    if (responseAd.meta_data != null) {
                        Prefs.putString(getActivity(), "meta_data", responseAd.meta_data);
                    }

                    // tryDirectInterstitial is called only while a network is available.
                    if (Prefs.isNetworkAvailable(getActivity())) {
                        tryDirectInterstitial();
                    }
                }
                if (responseAd != null && responseAd.statuscode) {
                    // Entries for this app and for apps already installed are skipped. Each apply
                    // rebuilds moreAppList, so a second run in one activity adds no duplicates.
                    moreAppList.clear();
                    if (responseAd.moreAppDatas != null && !responseAd.moreAppDatas.isEmpty()) {
                        String appPackage = getActivity().getPackageName();
                        // Example: with three entries, one for this package and one already
                        // installed, only the third is added to moreAppList.
                        for (int i = 0; i < responseAd.moreAppDatas.size(); i++) {
                            if (!appPackage.equals(responseAd.moreAppDatas.get(i).package_name)
                                    && !Prefs.isAppInstalled(getActivity(), responseAd.moreAppDatas.get(i).package_name)) {
                                moreAppList.add(responseAd.moreAppDatas.get(i));
                            }
                        }
                    }
                }
                // An empty filtered list skips setItems, so the adapter keeps whatever items it
                // held before.
                if (moreAppList.size() > 0) {
                    Logger.debug(logTag, "moreAppDatas:" + moreAppList.size());
                    moreAppsAdapter.setItems(moreAppList);
                }
                if (responseAd != null && responseAd.statuscode) {
                    // update_app 1 or 2 is passed on to showUpdateDialog. The dialog appears only
                    // when the server's current_version_code is above the installed one, for
                    // example 12 against 11.
                    if (responseAd.update_app == 1 || responseAd.update_app == 2) {
                        if (responseAd.current_version_code > Prefs.getVersionCode(getActivity())) {
                            // Pending rate and update checks are removed, so neither one competes
                            // with the update dialog.
                            handler.removeCallbacks(rateUsCheck);
                            handler.removeCallbacks(updateCheck);
                            permissionDialog.showUpdateDialog(getActivity(), responseAd.update_app, responseAd.update_url);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Dismisses the dialog if it is showing, cancels it, and drops the reference, so a later call
     * does nothing.
     */
    private void dismissRateDialog() {
        try {
            if (rateDialog != null) {
                if (rateDialog.isShowing()) {
                    rateDialog.dismiss();
                }
                rateDialog.cancel();
                rateDialog = null;
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * This signature fits the android:onClick layout attribute. Rating from here sets the count to
     * -1, which ends the automatic prompts.
     */
    public void onClickRateUs(View view) {
        try {
            if (!Prefs.isNetworkAvailable(getActivity())) {
                permissionDialog.showSettingsDialog(getActivity(), getString(R.string.lbl_connection_title), getString(R.string.msg_connection_not_available), false);
            } else {
                Analytics.trackEvent(getActivity(), "Google Play Store", "Splash", getString(R.string.lbl_rate_us));
                Prefs.putInt(getActivity(), "rateus_count", -1);
                AdUtils.rateApp(getActivity());
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Shares the app through AdUtils when a network is available. Offline, it shows the connection
     * settings dialog.
     */
    public void onClickShareApp(View view) {
        try {
            if (!Prefs.isNetworkAvailable(getActivity())) {
                permissionDialog.showSettingsDialog(getActivity(), getString(R.string.lbl_connection_title), getString(R.string.msg_connection_not_available), false);
            } else {
                Analytics.trackEvent(getActivity(), "Google Play Store", "Splash", getString(R.string.lbl_share_app));
                AdUtils.shareApp(getActivity());
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Builds a plain-text send intent to the support address, with a subject that names the app.
     * Offline, it shows the connection settings dialog instead.
     */
    public void onClickFeedback(View view) {
        try {
            if (!Prefs.isNetworkAvailable(getActivity())) {
                permissionDialog.showSettingsDialog(getActivity(), getString(R.string.lbl_connection_title), getString(R.string.msg_connection_not_available), false);
            } else {
                Analytics.trackEvent(getActivity(), "Google Play Store", "Splash", getString(R.string.lbl_feedback));
                String txt = "Feedback";
                txt = txt + " for " + AdUtils.appName + " " + getString(R.string.app_name) + " downloaded from " + "Google Play Store";
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.support_address)});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, txt);
                final PackageManager pm = getPackageManager();
                final List<ResolveInfo> matches = pm.queryIntentActivities(emailIntent, 0);
                // prefer the Gmail app when it is installed
                ResolveInfo best = null;
                // The last matching activity wins, when its package ends in .gm or its class name
                // contains gmail. If none match, no class is set and the system resolves the
                // intent.
                for (final ResolveInfo info : matches)
                    if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail"))
                        best = info;
                if (best != null)
                    emailIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
                startActivityForResult(emailIntent, 108);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Exiting takes two presses. The first arms ExitGuard with 3000 and shows a toast. A second
     * press while the guard is still armed sets RESULT_OK and finishes through
     * finishWithInterstitial.
     */
    @Override
    public void onBackPressed() {
        if (ExitGuard.isArmed()) {
            setResult(RESULT_OK);
            finishWithInterstitial(getActivity());
        } else {
            ExitGuard.arm(3000);
            Toast.makeText(getActivity(), getString(R.string.exit_msg), Toast.LENGTH_SHORT).show();
        }
    }
}

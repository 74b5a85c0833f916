/*
 * An Android photo editor screen that loads a cropped image, fits it to a centered frame and lets
 * the user mask it with pixel-effect styles, tint the uncovered area with a chosen color and
 * opacity, overlay stickers and text images, and save the result. The image path arrives in the
 * launching intent and flows through the image loader to showBitmap and fitToFrame, which produce
 * baseBitmap; every style pick masks a fresh copy of that bitmap with Porter-Duff DST_IN or
 * DST_OUT. Three bottom drawers (styles, opacity, stickers) share one toggling pattern in which
 * opening one closes the others. Child screens for cropping, text and sharing return through
 * onActivityResult, keyed by request codes 393, 444 and 666, while 108 and 222 trigger the ad and
 * banner-retry paths. Setup order matters: the image loader must exist before initViews builds the
 * adapters, and both list loaders fill adapters that initViews creates.
 */
package com.vallenia.photomontage;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.android.modelsclass.MetaDataCategory;
import com.android.modelsclass.PixelEffectCategory;
import com.android.modelsclass.PixelEffectData;
import com.android.progressview.ProgressView;
import com.vallenia.photomontage.adapter.PixelStyleAdapter;
import com.vallenia.photomontage.adapter.StickerAdapter;
import com.vallenia.photomontage.analytics.Analytics;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.vallenia.photomontage.colorpicker.ColorChangeListener;
import com.vallenia.photomontage.colorpicker.ColorPickerStyle;
import com.vallenia.photomontage.colorpickerdialog.ColorPickerDialogBuilder;
import com.vallenia.photomontage.colorpickerdialog.OnColorPickedListener;
import com.vallenia.photomontage.dialog.DialogHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.google.gson.reflect.TypeToken;
import com.vallenia.photomontage.sticker.StickerView;
import com.vallenia.photomontage.util.AdUtils;
import com.vallenia.photomontage.util.AppConstants;
import com.vallenia.photomontage.util.ExitGuard;
import com.vallenia.photomontage.util.Logger;
import com.vallenia.photomontage.util.Prefs;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import photomontage.pixeleffect.photoeditor.bleedingpixels.R;

/**
 * Relies on inherited members such as handler, getActivity, loadBanners and
 * startActivityWithInterstitial, which it uses but does not declare.
 */
public class PixelEffectActivity extends AdActivity {
    /**
     * Retries the banner load after request code 222 returns; it first removes any other pending
     * posts of itself so repeated schedules collapse into one run, and it loads only while the
     * network is available.
     */
    Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(retryRunnable);
            if (Prefs.isNetworkAvailable(getActivity())) {
                loadBanners();
            }
        }
    };
    /**
     * Toggles the pixel-style drawer after closing the opacity and sticker drawers, so opening one
     * drawer never leaves another stacked on it.
     */
    View.OnClickListener pixelStyleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            deselectSticker();
            if (stickerDrawer.getVisibility() == View.VISIBLE) {
                stickerDrawer.setVisibility(View.GONE);
            }
            if (opacityDrawer.getVisibility() == View.VISIBLE) {
                opacityDrawer.setVisibility(View.GONE);
            }
            if (pixelStyleDrawer.getVisibility() == View.VISIBLE) {
                pixelStyleDrawer.setVisibility(View.GONE);
            } else {
                pixelStyleDrawer.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Color picking is refused until a style has been applied; the chosen color becomes the image
     * view's background, which shows through wherever the mask left the image transparent.
     */
    View.OnClickListener colorStyleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            deselectSticker();
            if (!effectApplied) {
                messageHelper.showToast(getActivity(), getString(R.string.please_applay_pixel_effect_style));
                return;
            }
            if (stickerDrawer.getVisibility() == View.VISIBLE) {
                stickerDrawer.setVisibility(View.GONE);
            }
            if (opacityDrawer.getVisibility() == View.VISIBLE) {
                opacityDrawer.setVisibility(View.GONE);
            }
            if (pixelStyleDrawer.getVisibility() == View.VISIBLE) {
                pixelStyleDrawer.setVisibility(View.GONE);
            }
            showColorPicker();
        }
    };
    /**
     * Same gate as the color button, since the opacity bar changes only the background's alpha;
     * otherwise toggles the opacity drawer after closing the other two.
     */
    View.OnClickListener opacityClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            deselectSticker();
            if (!effectApplied) {
                messageHelper.showToast(getActivity(), getString(R.string.please_applay_pixel_effect_style));
                return;
            }
            if (stickerDrawer.getVisibility() == View.VISIBLE) {
                stickerDrawer.setVisibility(View.GONE);
            }
            if (pixelStyleDrawer.getVisibility() == View.VISIBLE) {
                pixelStyleDrawer.setVisibility(View.GONE);
            }
            if (opacityDrawer.getVisibility() == View.VISIBLE) {
                opacityDrawer.setVisibility(View.GONE);
            } else {
                opacityDrawer.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Closes every drawer and takes the selected sticker out of edit mode before the effect frame
     * is handed to the background save task; any failure while starting the task is reported, not
     * shown.
     */
    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                deselectSticker();
                if (stickerDrawer.getVisibility() == View.VISIBLE) {
                    stickerDrawer.setVisibility(View.GONE);
                }
                if (pixelStyleDrawer.getVisibility() == View.VISIBLE) {
                    pixelStyleDrawer.setVisibility(View.GONE);
                }
                if (opacityDrawer.getVisibility() == View.VISIBLE) {
                    opacityDrawer.setVisibility(View.GONE);
                }
                Analytics.trackEvent(getActivity(), "Google Play Store", "Dashboard", "Save");
                SaveImageTask saveImageTask = new SaveImageTask();
                // The frame passed here is the only layout saveLayout reads, as layouts[0].
                saveImageTask.execute(new FrameLayout[]{pixelEffectFrame});
            } catch (Exception e) {
                Logger.report(e);
            }
        }
    };
    /**
     * Opens the store rating only when a network is available; without one it shows the connection
     * message instead.
     */
    View.OnClickListener rateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                deselectSticker();
                if (stickerDrawer.getVisibility() == View.VISIBLE) {
                    stickerDrawer.setVisibility(View.GONE);
                }
                if (pixelStyleDrawer.getVisibility() == View.VISIBLE) {
                    pixelStyleDrawer.setVisibility(View.GONE);
                }
                if (opacityDrawer.getVisibility() == View.VISIBLE) {
                    opacityDrawer.setVisibility(View.GONE);
                }
                if (!Prefs.isNetworkAvailable(getActivity())) {
                    messageHelper.showToast(getActivity(), getString(R.string.msg_connection_not_available));
                } else {
                    Analytics.trackEvent(getActivity(), "Google Play Store", "Dashboard", getString(R.string.lbl_rate_us));
                    AdUtils.rateApp(getActivity());
                }
            } catch (Exception error) {
                Logger.error(error);
            }
        }
    };
    /**
     * Sends the stored original image path, not the cropped one, to the crop screen under
     * "image_uri"; its answer comes back as request 393 with both new paths.
     */
    View.OnClickListener cropClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            deselectSticker();
            if (stickerDrawer.getVisibility() == View.VISIBLE) {
                stickerDrawer.setVisibility(View.GONE);
            }
            if (pixelStyleDrawer.getVisibility() == View.VISIBLE) {
                pixelStyleDrawer.setVisibility(View.GONE);
            }
            if (opacityDrawer.getVisibility() == View.VISIBLE) {
                opacityDrawer.setVisibility(View.GONE);
            }
            try {
                Intent intent = new Intent(getActivity(), CropImageActivity.class);
                intent.putExtra("image_uri", imagePath);
                // Both branches use request code 393, so onActivityResult handles the crop result
                // the same way whether or not an interstitial is shown first.
                if (Prefs.isNetworkAvailable(getActivity())) {
                    startActivityWithInterstitial(getActivity(), intent, 393);
                } else {
                    startActivityForResult(intent, 393);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Opens the text screen as request 444; the image file it returns is decoded and added as a
     * sticker in onActivityResult.
     */
    View.OnClickListener addTextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            deselectSticker();
            if (stickerDrawer.getVisibility() == View.VISIBLE) {
                stickerDrawer.setVisibility(View.GONE);
            }
            if (pixelStyleDrawer.getVisibility() == View.VISIBLE) {
                pixelStyleDrawer.setVisibility(View.GONE);
            }
            if (opacityDrawer.getVisibility() == View.VISIBLE) {
                opacityDrawer.setVisibility(View.GONE);
            }
            Intent intent = new Intent(getActivity(), AddTextActivity.class);
            if (Prefs.isNetworkAvailable(getActivity())) {
                startActivityWithInterstitial(getActivity(), intent, 444);
            } else {
                startActivityForResult(intent, 444);
            }
        }
    };
    /**
     * Toggles the sticker drawer, then calls startActivityWithInterstitial with no intent and
     * request code 108, which onActivityResult answers by calling showInterstitialAd.
     */
    View.OnClickListener stickerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            deselectSticker();
            if (pixelStyleDrawer.getVisibility() == View.VISIBLE) {
                pixelStyleDrawer.setVisibility(View.GONE);
            }
            if (opacityDrawer.getVisibility() == View.VISIBLE) {
                opacityDrawer.setVisibility(View.GONE);
            }
            if (stickerDrawer.getVisibility() == View.VISIBLE) {
                stickerDrawer.setVisibility(View.GONE);
            } else {
                stickerDrawer.setVisibility(View.VISIBLE);
            }
            startActivityWithInterstitial(getActivity(), null, 108);
        }
    };
    private String logTag = getClass().getSimpleName();
    private FrameLayout pixelEffectFrame;
    private FrameLayout stickerFrame;
    private ImageView pixelEffectImage;
    private LinearLayout pixelStyleDrawer;
    private SeekBar opacitySeekBar;
    private LinearLayout opacityDrawer;
    private LinearLayout stickerDrawer;
    private PixelStyleAdapter pixelStyleAdapter;
    private StickerAdapter stickerAdapter;
    /**
     * Set once onCreate has finished its setup.
     */
    private boolean initialized;
    /**
     * Path of the uncropped image, passed to the crop screen so each new crop starts from it.
     */
    private String imagePath;
    /**
     * Path of the cropped file actually shown in the editor.
     */
    private String croppedPath;
    private DialogHelper messageHelper = new DialogHelper();
    private ProgressView progressView;
    /**
     * Lets addStickerView size the sticker frame only once, on the first sticker added.
     */
    private boolean firstLayout = true;
    /**
     * Source image scaled to the frame; applyPixelEffect only reads it, so switching styles always
     * masks the unmasked image and effects never pile up.
     */
    private Bitmap baseBitmap;
    /**
     * Bitmap as delivered by the image loader, before fitting.
     */
    private Bitmap sourceBitmap;
    private Paint paint;
    /**
     * Set by applyPixelEffect; the color and opacity buttons stay disabled until it is true.
     */
    boolean effectApplied = false;
    ImageLoader imageLoader;
    /**
     * Starting color of the picker; replaced each time the user confirms a color.
     */
    private int backgroundColor = Color.WHITE;

    /**
     * Bundled sticker URIs followed by any from cached meta data; this same list is given to the
     * sticker adapter.
     */
    ArrayList<String> stickerPaths = new ArrayList<>();
    /**
     * The one sticker currently in edit mode, or null before any sticker is added.
     */
    private StickerView selectedSticker;
    private ArrayList<View> stickerViews = new ArrayList<>();
    /**
     * Passed unchanged to Prefs.saveBitmap together with saveFormat.
     */
    private int saveQuality = 100;
    private String saveFormat = "png";
    /**
     * Computed once, when the activity is constructed, in whole seconds: a clock of 12345678 ms
     * gives "Pixel Effect Photography_12345", and every save from this instance reuses that name.
     */
    private String saveFileName = "Pixel Effect Photography_" + (System.currentTimeMillis() / 1000);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Fullscreen is requested before setContentView; a failure here is logged and the
            // screen still loads.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception error) {
            Logger.error(getActivity(), "PixelEffectActivity Init", error);
        }
        setContentView(R.layout.activity_pixel_effect);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        // The screen needs the "cropp_path" extra; without it the activity finishes at once.
        if ((getIntent() != null) && (getIntent().getExtras() != null) && getIntent().getExtras().containsKey("cropp_path")) {
            croppedPath = getIntent().getExtras().getString("cropp_path");
            // The original path is optional; when it is missing, imagePath stays null and the crop
            // button sends null.
            if ((getIntent() != null) && (getIntent().getExtras() != null) && getIntent().getExtras().containsKey("image_path")) {
                imagePath = getIntent().getExtras().getString("image_path");
            }
            Logger.debug(logTag, "image_path::" + imagePath);
            Logger.debug(logTag, "file_path::" + croppedPath);
            Analytics.trackScreen(getActivity(), "Dashboard");
            // The loader must be fetched before initViews, because both adapters are constructed
            // with it.
            initImageLoader();
            initViews();
            // Both list loaders call setItems on adapters created by initViews, so they must
            // follow it.
            loadStickers();
            loadPixelStyles();
            // Ads are requested only when a network is available.
            if (Prefs.isNetworkAvailable(getActivity())) {
                loadBanners();
                showInterstitialIfEnabled();
            }
            initialized = true;
            // pixelEffectFrame is only assigned by initViews above, so this listener must
            // come after it.
            pixelEffectFrame.setOnTouchListener(new View.OnTouchListener() {
                // Any touch on the effect frame leaves sticker edit mode and closes all three
                // drawers.
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (selectedSticker != null) {
                        selectedSticker.setInEdit(false);
                    }
                    if (pixelStyleDrawer.getVisibility() == View.VISIBLE) {
                        pixelStyleDrawer.setVisibility(View.GONE);
                    }
                    if (opacityDrawer.getVisibility() == View.VISIBLE) {
                        opacityDrawer.setVisibility(View.GONE);
                    }

                    if (stickerDrawer.getVisibility() == View.VISIBLE) {
                        stickerDrawer.setVisibility(View.GONE);
                    }
                    // Returning false leaves the event unconsumed, so the touch still reaches
                    // other handlers.
                    return false;
                }
            });
            try {
                loadImage("file:///" + croppedPath);
            } catch (Exception error) {
                error.printStackTrace();
            }
        } else {
            finish();
        }
    }

    /**
     * Without storage permission the placeholder image is loaded and the stored paths stay as they
     * were; with it, both paths are replaced first, so the next crop starts from the new original.
     */
    private void handleCropResult(String imagePath, String croppedPath) {
        if (!hasStoragePermission()) {
            loadImage(AppConstants.PLACEHOLDER_IMAGE);
        } else {
            try {
                this.imagePath = imagePath;
                this.croppedPath = croppedPath;
                loadImage("file:///" + this.croppedPath);
            } catch (Exception error) {
                Logger.error(error);
            }
        }
    }

    /**
     * Removes the URI from the loader's memory and disk caches before loading, so a file rewritten
     * under the same path is decoded again instead of coming back from cache.
     */
    private void loadImage(String file_path) {
        Logger.debug(logTag, "file_path:" + file_path);
        MemoryCacheUtils.removeFromCache(file_path, imageLoader.getMemoryCache());
        DiskCacheUtils.removeFromCache(file_path, imageLoader.getDiskCache());
        // The loader is shown when loading starts and hidden on every outcome; only a completed
        // load reaches showBitmap.
        imageLoader.loadImage(file_path, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
                Logger.debug(logTag, "onLoadingStarted");
                showLoader(true);
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                Logger.debug(logTag, "onLoadingFailed");
                showLoader(false);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                Logger.debug(logTag, "Image Loaded");
                showLoader(false);
                showBitmap(bitmap);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                Logger.debug(logTag, "onLoadingCancelled");
                showLoader(false);
            }
        });
    }

    /**
     * fitToFrame reads the frame's laid-out size, which is zero until the first layout pass, so
     * the fit runs on a 1.5 s delayed post while the loader stays visible.
     */
    private void showBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            sourceBitmap = bitmap;
            showLoader(true);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showLoader(false);
                    baseBitmap = fitToFrame();
                    // The frame and the image view are both sized exactly to the fitted bitmap and
                    // centered, so the mask, the background tint and the saved capture share the
                    // image bounds; later fits measure against this resized frame.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(baseBitmap.getWidth(), baseBitmap.getHeight());
                    params.gravity = Gravity.CENTER;
                    pixelEffectFrame.setLayoutParams(params);
                    pixelEffectImage.setLayoutParams(params);
                    pixelEffectImage.setImageBitmap(baseBitmap);
                    pixelEffectImage.startAnimation(AnimationUtils.loadAnimation(PixelEffectActivity.this, R.anim.fadeout));
                }
            }, 1500);
        } else {
            showLoader(false);
        }
    }

    /**
     * Creates one ProgressView lazily and reuses it; hiding before it exists does nothing, and any
     * error from showing or dismissing is only logged.
     */
    private void showLoader(boolean show) {
        try {
            if (show) {
                if (progressView == null) {
                    progressView = new ProgressView(getActivity());
                }
                progressView.setColor(R.color.loader);
                progressView.setCancelable(true);
                progressView.run();
            } else if (progressView != null) {
                progressView.dismiss();
            }
        } catch (Exception error) {
            Logger.error(error);
        }
    }

    /**
     * Reads the whole asset in one read into a buffer sized by available() and decodes it as
     * UTF-8; on IOException it returns null, which both list loaders treat as no bundled data.
     */
    public String readAssetFile(String file) {
        String json = null;
        try {
            InputStream is = getActivity().getAssets().open(file);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return json;
    }

    /**
     * Builds the style list from bundled pixeleffects.json first, then, with a network, appends
     * styles from the cached "meta_data" string when it has a non-null "pixel_effects" key; for
     * example, 5 bundled and 3 cached styles give 8 items with the bundled ones at 0–4.
     */
    private void loadPixelStyles() {
        ArrayList<PixelEffectData> list = new ArrayList<>();
        String response = readAssetFile("pixeleffects.json");
        if (response != null && response.length() > 0) {
            Logger.debug(logTag, "loadPixelEffects response:" + response);
            PixelEffectCategory category = new Gson().fromJson(response, PixelEffectCategory.class);
            if (category != null && category.pixelEffectDatas != null && !category.pixelEffectDatas.isEmpty()) {
                Logger.debug(logTag, "pixelEffectCategoryList:" + category.pixelEffectDatas.size());
                list.addAll(category.pixelEffectDatas);
            }

        }
        if (Prefs.isNetworkAvailable(getActivity())) {
            String value = Prefs.getString(getActivity(), "meta_data", "");
            if (value.length() != 0) {
                Logger.debug(logTag, "meta_data:" + value);
                try {
                    JSONObject jsonObject = new JSONObject(value);
                    if (!jsonObject.isNull("pixel_effects")) {
                        MetaDataCategory metaData = new Gson().fromJson(value, MetaDataCategory.class);
                        if (metaData != null && metaData.pixelEffectDatas != null && !metaData.pixelEffectDatas.isEmpty()) {
                            Logger.debug(logTag, "pixelEffectCategoryList:" + metaData.pixelEffectDatas.size());
                            list.addAll(metaData.pixelEffectDatas);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        pixelStyleAdapter.setItems(list);
        // Gives the image view a background drawable, which the opacity listener's getBackground()
        // call needs before the bar is dragged.
        pixelEffectImage.setBackgroundColor(Color.parseColor("#ffffff"));
    }

    /**
     * If fetching the shared loader fails, the error is reported and imageLoader stays null.
     */
    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception error) {
            Logger.report(error);
        }
    }

    /**
     * Wires two horizontal lists, the three drawers, the toolbar buttons and the opacity bar;
     * every field used by the click listeners is assigned here.
     */
    public void initViews() {
        RecyclerView pixelStyleList = (RecyclerView) findViewById(R.id.list_pixel_style);
        pixelStyleList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        pixelStyleAdapter = new PixelStyleAdapter(getActivity(), imageLoader);
        pixelStyleList.setAdapter(pixelStyleAdapter);
        pixelStyleAdapter.setOnItemClickListener(new PixelStyleAdapter.OnPixelStyleClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // The clicked item's data is read from the view's tag, not looked up by position;
                // a null tag is ignored.
                PixelEffectData pixelEffectData = (PixelEffectData) v.getTag();
                if (pixelEffectData != null)
                    loadPixelEffect(pixelEffectData);
            }
        });
        RecyclerView stickerList = (RecyclerView) findViewById(R.id.list_sticker);
        stickerList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        stickerAdapter = new StickerAdapter(getActivity(), imageLoader);
        stickerList.setAdapter(stickerAdapter);
        stickerAdapter.setOnItemClickListener(new StickerAdapter.OnStickerClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // The sticker URI is likewise taken from the view's tag, and null or empty values
                // are ignored.
                String sticker_path = (String) v.getTag();
                if (sticker_path != null && sticker_path.length() != 0)
                    addSticker(sticker_path);

            }
        });
        pixelStyleDrawer = (LinearLayout) findViewById(R.id.pixel_style_drawer);
        opacityDrawer = (LinearLayout) findViewById(R.id.opacity_drawer);
        stickerDrawer = (LinearLayout) findViewById(R.id.sticker_drawer);
        stickerFrame = (FrameLayout) findViewById(R.id.frm_sticker);
        pixelEffectFrame = (FrameLayout) findViewById(R.id.frm_pixel_effect);
        pixelEffectImage = (ImageView) findViewById(R.id.img_pixel_effect);
        ImageView pixelStyle = (ImageView) findViewById(R.id.img_pixel_style);
        pixelStyle.setOnClickListener(pixelStyleClickListener);
        ImageView colorStyle = (ImageView) findViewById(R.id.img_color_style);
        colorStyle.setOnClickListener(colorStyleClickListener);
        ImageView opacity = (ImageView) findViewById(R.id.img_opacity);
        opacity.setOnClickListener(opacityClickListener);
        ImageView saveEffect = (ImageView) findViewById(R.id.img_save);
        saveEffect.setOnClickListener(saveClickListener);
        ImageView rate = (ImageView) findViewById(R.id.img_rate);
        rate.setOnClickListener(rateClickListener);
        opacitySeekBar = (SeekBar) findViewById(R.id.opacity_seekbar);
        ImageView stickerImg = (ImageView) findViewById(R.id.img_sticker);
        stickerImg.setOnClickListener(stickerClickListener);
        ImageView addText = (ImageView) findViewById(R.id.img_add_text);
        addText.setOnClickListener(addTextClickListener);
        ImageView crop = (ImageView) findViewById(R.id.img_crop_photo);
        crop.setOnClickListener(cropClickListener);
        // Set before the listener is attached, so it only places the thumb and changes no alpha.
        opacitySeekBar.setProgress(180);
        opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Background alpha is progress plus 75: progress 180 gives 255 (fully opaque) and
                // progress 0 gives 75, so the tint never fades out completely.
                pixelEffectImage.getBackground().setAlpha(progress + 75);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Loads the style's image by URL through the loader's normal cache (unlike loadImage, which
     * evicts first) and masks the photo with it once loaded.
     */
    public void loadPixelEffect(final PixelEffectData pixelEffectData) {
        imageLoader.loadImage(pixelEffectData.image_url, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
                Logger.debug(logTag, "onLoadingStarted");
                showLoader(true);
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                Logger.debug(logTag, "onLoadingFailed");
                showLoader(false);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                Logger.debug(logTag, "Image Loaded");
                showLoader(false);
                applyPixelEffect(bitmap, pixelEffectData);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                Logger.debug(logTag, "onLoadingCancelled");
                showLoader(false);
            }
        });
    }

    // Masks the base image with the effect bitmap using the style's Porter-Duff mode.
    public void applyPixelEffect(Bitmap effectBitmap, PixelEffectData pixelEffectData) {
        // A style picked before the base bitmap is fitted has nothing to mask yet.
        if (baseBitmap == null)
            return;
        // The effect is stretched to the base size, ignoring its aspect ratio, so the mask lines
        // up pixel for pixel; filtering off keeps the blocks' hard edges.
        Bitmap scaledEffect = Bitmap.createScaledBitmap(effectBitmap, baseBitmap.getWidth(), baseBitmap.getHeight(), false);
        // A new ARGB_8888 overlay per call keeps baseBitmap untouched and gives the result an
        // alpha channel for the masked-out areas.
        Bitmap bmOverlay = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmOverlay);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Only "DST_IN" keeps base pixels where the effect is opaque; any other value, null
        // included, uses DST_OUT, which keeps them where it is transparent. An effect pixel at
        // alpha 255 keeps the photo pixel under DST_IN and clears it under DST_OUT.
        if (pixelEffectData.frame_mode != null && pixelEffectData.frame_mode.equals("DST_IN"))
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        else
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        // The base must be drawn first, because both modes act on pixels already in the canvas.
        canvas.drawBitmap(baseBitmap, 0, 0, null);
        canvas.drawBitmap(scaledEffect, 0, 0, paint);
        paint.setXfermode(null);
        pixelEffectImage.setImageBitmap(bmOverlay);
        // Unlocks the color and opacity buttons.
        effectApplied = true;
    }

    /**
     * The picker opens on backgroundColor; its live selection listener does nothing, so only a
     * color confirmed with OK is applied.
     */
    private void showColorPicker() {
        try {
            ColorPickerDialogBuilder.with(getActivity())
                    .setTitle(getString(R.string.choose_color))
                    .initialColor(backgroundColor)
                    .wheelType(ColorPickerStyle.ColorPickerStyleType.FLOWER)
                    .density(10)
                    .setOnColorSelectedListener(new ColorChangeListener() {
                        @Override
                        public void onColorSelected(int color) {

                        }
                    })
                    .setPositiveButton(R.string.lbl_ok, new OnColorPickedListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int color, Integer[] allColors) {
                            dialog.dismiss();
                            // Remembered so the next opening starts on this color.
                            backgroundColor = color;
                            pixelEffectImage.setBackgroundColor(color);
                            // keeps the opacity bar's alpha, as its listener sets it
                            pixelEffectImage.getBackground().setAlpha(opacitySeekBar.getProgress() + 75);
                        }
                    })
                    .setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).build().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hides any loader left showing while a child screen was open, whatever the request.
        showLoader(false);
        // Request 444: the text screen returns an image file path, which is decoded and added as a
        // sticker; a file that does not decode is skipped.
        if (requestCode == 444) {
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("text_path")) {
                String text_path = data.getStringExtra("text_path");
                if (text_path != null && text_path.length() != 0) {
                    try {
                        Bitmap photoImg = BitmapFactory.decodeFile(text_path);
                        if (photoImg != null) {
                            Logger.debug(logTag, "decodeFile getHeight is " + photoImg.getHeight());
                            Logger.debug(logTag, "decodeFile getHeight is " + photoImg.getWidth());
                            addStickerView(photoImg);
                        }
                    } catch (Exception error) {
                        Logger.report(error);
                    }
                }
            }
        } else if (requestCode == 393) {
            // Request 393 needs both paths present and non-empty before the new crop replaces the
            // image.
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("cropp_path") && data.getExtras().containsKey("image_path")) {
                String croppedPath = data.getStringExtra("cropp_path");
                String imagePath = data.getStringExtra("image_path");
                if (croppedPath != null && croppedPath.length() != 0 && imagePath != null && imagePath.length() != 0) {
                    Logger.debug(logTag, "cropp_path::" + croppedPath);
                    Logger.debug(logTag, "image_path::" + imagePath);
                    try {
                        handleCropResult(imagePath, croppedPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (requestCode == 666) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        } else if (requestCode == 108) {
            showInterstitialAd();
        } else if (requestCode == 222) {
            handler.removeCallbacks(retryRunnable);
            handler.postDelayed(retryRunnable, 1000);
        }
    }

    /**
     * Drops a pending retry so loadBanners cannot run after the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        handler.removeCallbacks(retryRunnable);
        super.onDestroy();
    }

    // Scales the source bitmap to fit the effect frame while keeping its aspect ratio.
    public Bitmap fitToFrame() {
        int h1 = sourceBitmap.getHeight();
        int w1 = sourceBitmap.getWidth();
        int h2 = pixelEffectFrame.getHeight();
        int w2 = pixelEffectFrame.getWidth();
        int width, height;
        // Portrait sources first try the full frame height: a 600×1200 source in a 1000×1500 frame
        // gives width 600·1500/1200 = 750, which fits, so the result is 750×1500.
        if (w1 < h1) {
            width = w1 * h2 / h1;
            // Too wide at full height, so the width is capped instead: a 900×1000 source in an
            // 800×1000 frame gives 900 at full height, which exceeds 800, so height becomes
            // 1000·800/900 = 888 and the result is 800×888.
            if (width > w2) {
                height = h2 * w2 / width;
                width = w2;
            } else {
                height = h2;
            }
        } else {
            // Landscape and square sources first try the full frame width: 1600×900 in a 1000×1500
            // frame gives height 900·1000/1600 = 562, which fits, so the result is 1000×562; a
            // height above the frame caps it the same way as the portrait branch.
            height = (h1 * w2) / w1;
            if (height > h2) {
                width = (w2 * h2) / height;
                height = h2;
            } else {
                width = w2;
            }
        }
        return Bitmap.createScaledBitmap(sourceBitmap, width, height, false);
    }

    /**
     * Reads bundled stickers.json as a JSON array of URI strings, then, with a network, appends
     * the cached meta data's stickers when its "stickers" key is non-null; results go into the
     * stickerPaths field.
     */
    private void loadStickers() {

        String response = readAssetFile("stickers.json");
        if (response != null && response.length() > 0) {
            Logger.debug(logTag, "loadSticker response:" + response);
            Type listType = new TypeToken<ArrayList<String>>() {
            }.getType();
            ArrayList<String> stickersArrayList = new Gson().fromJson(response, listType);
            if (stickersArrayList != null && !stickersArrayList.isEmpty()) {
                Logger.debug(logTag, "stickerArrayList:" + stickersArrayList.size());
                stickerPaths.addAll(stickersArrayList);
            }
        }
        if (Prefs.isNetworkAvailable(getActivity())) {
            String value = Prefs.getString(getActivity(), "meta_data", "");
            if (value.length() != 0) {
                Logger.debug(logTag, "meta_data:" + value);
                try {
                    JSONObject jsonObject = new JSONObject(value);
                    if (!jsonObject.isNull("stickers")) {
                        MetaDataCategory metaData = new Gson().fromJson(value, MetaDataCategory.class);
                        if (metaData != null && metaData.stickersDatas != null && !metaData.stickersDatas.isEmpty()) {
                            Logger.debug(logTag, "stickerArrayList:" + metaData.stickersDatas.size());
                            stickerPaths.addAll(metaData.stickersDatas);
                        }
                    }
                } catch (JSONException e) {
                    // Malformed meta data only drops the cached stickers.
                    e.printStackTrace();
                }
            }
        }
        stickerAdapter.setItems(stickerPaths);
    }

    /**
     * On the first sticker only, the sticker frame takes the effect frame's current size so
     * stickers sit over the image area.
     */
    public void addStickerView(Bitmap photoImg) {
        if (firstLayout) {
            firstLayout = false;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pixelEffectFrame.getWidth(), pixelEffectFrame.getHeight());
            stickerFrame.setLayoutParams(params);
        }
        if (photoImg != null) {
            try {
                final StickerView sticker = new StickerView(this);
                sticker.setBitmap(photoImg);
                // Deleting removes the sticker from both the list and the frame; editing another
                // sticker moves edit mode to it, so only one is in edit at a time.
                sticker.setOperationListener(new StickerView.StickerOperationListener() {
                    @Override
                    public void onDelete() {
                        stickerViews.remove(sticker);
                        stickerFrame.removeView(sticker);
                    }

                    @Override
                    public void onEdit(StickerView selectedStickerView) {
                        // selectedSticker is set here because every added sticker passes through
                        // selectSticker first.
                        selectedSticker.setInEdit(false);
                        selectedSticker = selectedStickerView;
                        selectedSticker.setInEdit(true);
                    }
                });
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                stickerFrame.addView(sticker, params);
                stickerViews.add(sticker);
                // A newly added sticker becomes the selected one, in edit mode.
                selectSticker(sticker);
            } catch (Exception error) {
                Logger.report(error);
            }
        }
    }

    /**
     * Clears edit mode on the previous selection before setting the new one, so no two stickers
     * are in edit mode together.
     */
    private void selectSticker(StickerView stickerView) {
        try {
            if (selectedSticker != null)
                selectedSticker.setInEdit(false);

            selectedSticker = stickerView;
            stickerView.setInEdit(true);
        } catch (Exception error) {
            Logger.report(error);
        }
    }

    /**
     * Keeps the reference, so a later selection can still clear the old sticker's edit mode.
     */
    public void deselectSticker() {
        if (selectedSticker != null) {
            selectedSticker.setInEdit(false);
        }
    }

    /**
     * Loads the sticker image through the shared loader and adds it as a sticker view only when a
     * bitmap arrives.
     */
    public void addSticker(String sticker_path) {

        Logger.debug(logTag, "sticker_path:" + sticker_path);
        imageLoader.loadImage(sticker_path, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
                showLoader(true);
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                showLoader(false);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                showLoader(false);
                if (bitmap != null) {
                    Logger.debug(logTag, " photoImg.getHeight():" + bitmap.getHeight());
                    Logger.debug(logTag, "photoImg.getWidth():" + bitmap.getWidth());
                    addStickerView(bitmap);
                }
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                showLoader(false);
            }
        });
    }

    /**
     * Back first closes one open drawer, checking sticker, then style, then opacity; with none
     * open, it leaves with RESULT_OK only when ExitGuard.canExit() is true, and otherwise starts
     * the 3000 ms timer and shows the exit message.
     */
    @Override
    public void onBackPressed() {
        if (stickerDrawer.getVisibility() == View.VISIBLE) {
            stickerDrawer.setVisibility(View.GONE);
        } else if (pixelStyleDrawer.getVisibility() == View.VISIBLE) {
            pixelStyleDrawer.setVisibility(View.GONE);
        } else if (opacityDrawer.getVisibility() == View.VISIBLE) {
            opacityDrawer.setVisibility(View.GONE);
        } else {
            if (ExitGuard.canExit()) {
                setResult(RESULT_OK);
                super.onBackPressed();
                return;
            } else {
                ExitGuard.startTimer(3000L);
                Toast.makeText(getActivity(), getString(R.string.exit_msg), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows the loader on the UI thread, captures and saves the frame in doInBackground, then on
     * the UI thread opens the share screen with the saved path.
     */
    private class SaveImageTask extends AsyncTask<FrameLayout, Void, String> {

        @Override
        protected String doInBackground(FrameLayout... layouts) {
            return saveLayout(layouts);
        }

        @Override
        protected void onPostExecute(String path) {
            showSavedResult(path);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoader(true);
        }

        /**
         * Only the first layout is captured; a null capture or any exception yields a null path.
         */
        protected String saveLayout(FrameLayout... layouts) {
            String path = null;
            try {
                Bitmap finalBitmap = Prefs.captureView(layouts[0]);
                if (finalBitmap != null) {

                    path = Prefs.saveBitmap(getActivity(), finalBitmap, saveFileName, saveQuality, saveFormat);
                }
            } catch (Exception error) {
                Logger.error(getActivity(), "SaveFilesTask", error);
            }
            return path;
        }

        /**
         * An empty or null path only hides the loader; a saved file opens the share screen as
         * request 666, and the failure toast appears only if starting it throws.
         */
        protected void showSavedResult(String path) {
            super.onPostExecute(path);
            try {
                showLoader(false);
                if (path != null && path.length() != 0) {
                    Intent intent = new Intent(getActivity(), ShareImageActivity.class);
                    intent.putExtra("image_uri", path);
                    intent.putExtra("from_main", true);
                    if (Prefs.isNetworkAvailable(getActivity())) {
                        startActivityWithInterstitial(getActivity(), intent, 666);
                    } else {
                        startActivityForResult(intent, 666);
                    }
                }
            } catch (Exception e) {
                Toast.makeText(getActivity(), R.string.failed_to_save, Toast.LENGTH_SHORT).show();
                Logger.report(e);
            }

        }

    }
}

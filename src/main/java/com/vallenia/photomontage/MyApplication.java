/*
 * Sets up app-wide state on start and offers analytics and media-scanner helpers. onCreate
 * initializes Prefs, stores a user agent string built from the system http.agent and the app's
 * version, and configures the global ImageLoader singleton that activities fetch with getInstance.
 * The tracker and analytics fields are only set by initAnalytics, so sendEvent, sendScreenView and
 * dispatchAnalytics depend on it having run; otherwise their NullPointerException is caught and
 * logged. refreshGallery and scanMediaFile both scan one file, but refreshGallery then deletes the
 * scanned entry by its Uri and broadcasts ACTION_MEDIA_MOUNTED.
 */
package com.vallenia.photomontage;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.vallenia.photomontage.effect.FadeInDisplayer;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.vallenia.photomontage.util.Logger;
import com.vallenia.photomontage.util.Prefs;

import java.io.File;

import photomontage.pixeleffect.photoeditor.bleedingpixels.R;

public class MyApplication extends Application {
  public GoogleAnalytics analytics;
  public Tracker tracker;
  private String tag = getClass().getSimpleName();

  @Override
  public void onCreate () {
    super.onCreate();

    Prefs.init(true, getApplicationContext());

    try {
      // Version code and name joined by ";", e.g. code 42 and name "1.2.0" give "42;1.2.0", stored
      // as "<http.agent>(42;1.2.0)".
      String versionInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode + ";" + getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
      String http_agent = System.getProperty("http.agent") + "(" + versionInfo + ")";
      Prefs.putString(getApplicationContext(), "USER_AGENT", http_agent);
    } catch (PackageManager.NameNotFoundException e) {
      Logger.error(e);
    }
    initImageCache();
  }

  public void initImageCache () {
    try {

      // The true flag prefers the external cache directory, with the library falling back to
      // internal storage when it cannot be used.
      File cacheDir = StorageUtils.getCacheDirectory(getApplicationContext(), true);
      Logger.debug(tag, "cacheDir:" + cacheDir.getAbsolutePath());

      // Caches in memory and on disk, applies EXIF orientation, and decodes at full 32-bit
      // ARGB_8888 color.
      DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.ARGB_8888);
      builder.displayer(new FadeInDisplayer(1000));

      builder.imageScaleType(ImageScaleType.EXACTLY);
      DisplayImageOptions defaultOptions = builder.build();

      // Memory keeps only one size per image URI, disk files are named from a hash of the URI, and
      // the disk cache has no size limit.
      ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).threadPriority(3).denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
          .diskCache(new UnlimitedDiskCache(cacheDir))
          .defaultDisplayImageOptions(defaultOptions).build();

      // Must complete before any activity uses ImageLoader.getInstance(), which the activities
      // assume is already configured.
      ImageLoader.getInstance().init(config);
    } catch (Exception e) {
      Logger.error(e);
    }

  }

  public void refreshGallery (final File imageFile) {
    try {
      MediaScannerConnection.scanFile(getApplicationContext(), new String[]{imageFile.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
        @Override
        public void onScanCompleted (String path, Uri uri) {
          Logger.debug(tag, "Gallery Refreshed Successfully");
          try {
            if (path != null) {
              Logger.debug(tag, "Gallery Refreshed path:" + path);
            }
            if (uri != null) {
              Logger.debug(tag, "Gallery Refreshed uri:" + uri);
              // Deletes the MediaStore row the scan just produced, then broadcasts
              // ACTION_MEDIA_MOUNTED with that Uri.
              getApplicationContext().getContentResolver().delete(uri, null, null);
              getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, uri));
            }
          } catch (Exception e) {
            Logger.error(e);
          }
        }
      });
    } catch (Exception e) {
      Logger.error(e);
    }
  }

  public void scanMediaFile (final File file) {
    try {
      MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
        @Override
        public void onScanCompleted (String path, Uri uri) {
          Logger.debug(tag, "Gallery Refreshed Successfully");
          try {
            if (uri != null) {
              Logger.debug(tag, "Gallery Refreshed uri:" + uri);
            }
            if (path != null) {
              Logger.debug(tag, "Gallery Refreshed path:" + path);
            }
          } catch (Exception e) {
            Logger.error(e);
          }
        }
      });
    } catch (Exception e) {
      Logger.error(e);
    }

  }

  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  public void initAnalytics () {
    try {
      analytics = GoogleAnalytics.getInstance(getApplicationContext());
      // Hits are batched locally and sent every 1800 seconds, i.e. 30 minutes, unless
      // dispatchAnalytics forces them earlier.
      analytics.setLocalDispatchPeriod(1800);// 30*60

      tracker = analytics.newTracker(getApplicationContext().getString(R.string.ga_trackingId));

      tracker.setAppVersion(Prefs.getAppVersion(getApplicationContext()));
      tracker.setAppName(getApplicationContext().getString(R.string.app_name));
      tracker.setAppId(Prefs.getAppId(getApplicationContext()));
      tracker.enableExceptionReporting(true);
      tracker.enableAdvertisingIdCollection(true);
      tracker.enableAutoActivityTracking(true);
      // Also 1800 seconds; a sample rate of 100 keeps every hit.
      tracker.setSessionTimeout(1800);
      tracker.setSampleRate(100);
      tracker.setAnonymizeIp(true);
    } catch (Exception e) {
      Logger.error(e);
    }
  }

  /**
   * Detects Play Services only by whether its package is installed, regardless of version.
   */
  private boolean isPlayServicesInstalled () {
    boolean isInstalled = true;
    PackageManager pm = getPackageManager();
    try {
      pm.getPackageInfo("com.google.android.gms", PackageManager.GET_ACTIVITIES);
    } catch (PackageManager.NameNotFoundException e) {
      isInstalled = false;
    }
    Logger.debug("checkPlayServices", "app_installed:" + isInstalled);
    return isInstalled;
  }

  public void sendEvent (String category, String action, String label) {
    try {
      // For these three actions the fields are rearranged: label becomes the category, the action
      // gets the Play Services state appended, and the label becomes manufacturer:model plus the
      // stored "screen_information". For example action "Google" with the package present becomes
      // "Google:Google Play Service Available".
      if (action.equalsIgnoreCase("Google") || action.equalsIgnoreCase("Start App") || action.equalsIgnoreCase("Facebook")) {
        String screen_info = Build.MANUFACTURER + ": " + Build.MODEL;
        try {
          // Overwrites the ": " form above; that form is used only if reading the preference
          // throws.
          screen_info = Build.MANUFACTURER + ":" + Build.MODEL + Prefs.getString(getApplicationContext(), "screen_information", "");
        } catch (Exception e1) {
          Logger.error(e1);
        }
        String result = isPlayServicesInstalled() ? "Google Play Service Available" : "Google Play Service Not Available";
        tracker.send(new HitBuilders.EventBuilder().setCategory(label).setAction(action + ":" + result).setLabel(screen_info).build());
      } else {
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
      }
    } catch (Exception e) {
      Logger.error(e);
    }
  }

  public void sendScreenView (String screen) {
    try {
      // The screen name stays set on the tracker, so later hits also carry it.
      tracker.setScreenName(screen);
      tracker.send(new HitBuilders.ScreenViewBuilder().build());
    } catch (Exception e) {
      Logger.error(e);
    }

  }

  public void dispatchAnalytics () {
    try {
      // Sends queued hits immediately instead of waiting for the 30-minute period.
      analytics.dispatchLocalHits();
    } catch (Exception e) {
      Logger.error(e);
    }
  }

}

package com.vallenia.photomontage.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.loopj.android.http.AsyncHttpClient;
import com.vallenia.photomontage.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import photomontage.pixeleffect.photoeditor.bleedingpixels.R;

/**
 * Preferences (the context's default shared preferences) and small app-wide helpers: dates,
 * network state, ad counters, package facts and image files.
 */
public class Prefs {
    /** Debug output switch for Logger, set by init. */
    static boolean debug;
    /**
     * Set only by init and read by savedImagesDir, so init must run before saveBitmap or
     * getSavedImagePaths.
     */
    private static Context appContext;

    /**
     * Keeps the application context for the helpers that take none and switches Logger's debug
     * output on or off.
     */
    public static void init(boolean debugOutput, Context context) {
        debug = debugOutput;
        // The application context is kept, not the one passed in, so this static field never holds
        // an Activity.
        appContext = context.getApplicationContext();
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String get(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static int get(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static boolean get(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void put(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void put(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return get(context, key, defValue);
    }

    public static int getInt(Context context, String key, int defValue) {
        return get(context, key, defValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return get(context, key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        put(context, key, value);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        put(context, key, value);
    }

    // ---- dates

    public static String formatDate(long millis, String pattern) {
        // Locale.US keeps digits and month names the same on every device; the time zone is the
        // device default.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    /**
     * Rewrites a date from one pattern to another; an unreadable date is logged and returned as
     * it was.
     */
    public static String convertDate(String date, String fromPattern, String toPattern) {
        try {
            // The date is parsed with fromPattern and written with toPattern. parse reads from the
            // start and may ignore trailing text, so only a string it cannot read at all falls to
            // the catch.
            return new SimpleDateFormat(toPattern, Locale.US).format(new SimpleDateFormat(fromPattern, Locale.US).parse(date));
        } catch (ParseException e) {
            Logger.error(e);
            return date;
        }
    }

    public static String convertDateFormat(String date, String fromPattern, String toPattern) {
        return convertDate(date, fromPattern, toPattern);
    }

    /**
     * Whole days from one "yyyy-MM-dd" date to another (to minus from). An unreadable date counts
     * as long ago: Integer.MAX_VALUE, so the callers refresh as on a first run.
     */
    public static int daysBetween(String from, String to) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // UTC has no daylight-saving change, so every day is exactly 86400000 ms and the division
        // below never loses a day to a 23-hour day.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // Integer division truncates: dates two days apart give 2, and swapped they give -2.
            return (int) ((format.parse(to).getTime() - format.parse(from).getTime()) / 86400000L);
        } catch (ParseException e) {
            Logger.error(e);
            return Integer.MAX_VALUE;
        }
    }

    // ---- network

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null with no active network. A network that is still connecting
        // also counts as offline.
        return info != null && info.isConnected();
    }

    public static boolean isOnline(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isAdEnabled(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isAdsEnabled(Context context) {
        return isNetworkAvailable(context);
    }

    // ---- ad counters

    /** Counts one more chance for a counted interstitial. */
    public static void updateAdState(Context context) {
        // apply writes to disk later but changes the in-memory value at once, so a canShowAd
        // straight after sees the new count.
        putInt(context, "interstitial_count", getInt(context, "interstitial_count", 0) + 1);
    }

    /**
     * True when the count has reached a multiple of "interstitial_position" (7 when unset, the
     * SplashActivity default); a position of 0 or less never shows.
     */
    public static boolean canShowAd(Context context) {
        int position = getInt(context, "interstitial_position", 7);
        int count = getInt(context, "interstitial_count", 0);
        // position > 0 also keeps the modulo from dividing by zero. With position 7, counts 7, 14
        // and 21 show; count 0 never does.
        return position > 0 && count > 0 && count % position == 0;
    }

    public static void updateDirectAdState(Context context) {
        putInt(context, "direct_count", getInt(context, "direct_count", 0) + 1);
    }

    /**
     * True once the direct count has reached "direct_position" (5 when unset, as its callers
     * read it); a position of 0 or less never shows.
     */
    public static boolean canShowDirectAd(Context context) {
        int position = getInt(context, "direct_position", 5);
        // This is >= rather than a multiple, so it stays true on every call until onDirectAdShown
        // sets the count back to 0.
        return position > 0 && getInt(context, "direct_count", 0) >= position;
    }

    public static void onDirectAdShown(Context context) {
        putInt(context, "direct_count", 0);
    }

    // ---- dialogs

    /** An AppCompat-themed context, as the support AlertDialog needs. */
    public static Context getDialogContext(Context context) {
        return new ContextThemeWrapper(context, R.style.AppTheme);
    }

    public static Context getContext(Context context) {
        return getDialogContext(context);
    }

    public static Context getThemedContext(Context context) {
        return getDialogContext(context);
    }

    // ---- package facts

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(e);
            return 0;
        }
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(e);
            return "";
        }
    }

    public static String getAppId(Context context) {
        return context.getPackageName();
    }

    public static String getDeviceValue(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flags 0 only asks whether the package exists; NameNotFoundException is taken as not
            // installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // ---- files

    /**
     * A new empty .jpg in the public pictures folder, for the camera to write into: it lies under
     * the provider's external-path root and the media scanner that the crop screen asks sees it.
     */
    public static File createImageFile() throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        // The mkdirs result is not checked; if the folder cannot be made, createTempFile throws
        // IOException to the caller.
        dir.mkdirs();
        // createTempFile puts random digits between the prefix and suffix, so names never collide,
        // and it creates the file empty.
        return File.createTempFile("IMG_", ".jpg", dir);
    }

    /** The saved-images folder: Pictures/<app name> on external storage. */
    private static File savedImagesDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), appContext.getString(R.string.app_name));
    }

    /**
     * Writes "<name>.<format>" ("png" or "jpg") into the saved-images folder and has it scanned.
     * Returns its absolute path, or null when it could not be written.
     */
    public static String saveBitmap(Context context, Bitmap bitmap, String name, int quality, String format) {
        try {
            File dir = savedImagesDir();
            dir.mkdirs();
            // FileOutputStream truncates, so an existing file of the same name is overwritten.
            File file = new File(dir, name + "." + format);
            FileOutputStream out = new FileOutputStream(file);
            // Any format other than "png" is written as JPEG. PNG is lossless and ignores quality.
            boolean saved = bitmap.compress("png".equals(format) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, out);
            // The stream is closed before the scan so the scanner reads the whole file.
            out.close();
            // When compress returns false, nothing is scanned and the caller gets null.
            if (saved) {
                scanFile(context, file);
                return file.getAbsolutePath();
            }
        } catch (IOException e) {
            Logger.error(e);
        }
        return null;
    }

    /** Absolute paths of the image files in the saved-images folder, newest first. */
    public static ArrayList<String> getSavedImagePaths() {
        ArrayList<String> paths = new ArrayList<String>();
        File[] files = savedImagesDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Lowercasing with Locale.US lets ".JPG" match on every device locale. matches
                // needs the whole name, so "a.jpg.tmp" is left out.
                return name.toLowerCase(Locale.US).matches(".*\\.(png|jpg|jpeg)");
            }
        });
        // listFiles gives null when the folder is missing or unreadable; the list is then empty.
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // b before a puts the newest first. Long.compare avoids the overflow a
                    // subtraction cast to int could hit.
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            for (File file : files) {
                paths.add(file.getAbsolutePath());
            }
        }
        return paths;
    }

    /** Draws the view into a new bitmap of its size; null for a view with no size. */
    public static Bitmap captureView(View view) {
        // Bitmap.createBitmap throws for a zero width or height, so a view that is not laid out
        // yet returns null instead.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Has the media scanner pick up a written file. */
    public static void scanFile(Context context, File file) {
        ((MyApplication) context.getApplicationContext()).scanMediaFile(file);
    }

    public static void setTextFile(Context context, File file) {
        scanFile(context, file);
    }

    /** The first font under assets "Fonts/", or the default typeface when there is none. */
    public static Typeface getTypeface(Context context) {
        try {
            String[] fonts = context.getAssets().list("Fonts");
            if (fonts != null && fonts.length > 0) {
                return Typeface.createFromAsset(context.getAssets(), "Fonts/" + fonts[0]);
            }
        } catch (Exception e) {
            // Any failure, listing or loading the font, falls back to the default typeface.
            Logger.error(e);
        }
        return Typeface.DEFAULT;
    }

    /** Sends the user agent MyApplication stored under "USER_AGENT". */
    public static void configureClient(Context context, AsyncHttpClient client) {
        // An unset key sends an empty user agent.
        client.setUserAgent(getString(context, "USER_AGENT", ""));
    }

    /** The time of the next daily notification, the given number of days from now. */
    public static long nextTriggerTime(int days) {
        Calendar calendar = Calendar.getInstance();
        // Adding days rolls over month and year ends and keeps the current time of day; 1 gives
        // this clock time tomorrow.
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar.getTimeInMillis();
    }

    public static void setNotified(boolean notified, Context context) {
        putBoolean(context, "notified", notified);
    }
}

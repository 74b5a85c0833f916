package com.vallenia.photomontage.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import photomontage.pixeleffect.photoeditor.bleedingpixels.R;

/**
 * Store links, sharing and the fixed values the ad code uses.
 */
public class AdUtils {
    /** Same default as SplashActivity's: old enough that the first day count always triggers. */
    public static final String DEFAULT_UPDATE_DATE = "01-01-2016";
    public static final String TEST_DEVICE_1 = "TEST_DEVICE_ID_1";
    public static final String TEST_DEVICE_2 = "TEST_DEVICE_ID_2";
    public static final String TEST_DEVICE_3 = "TEST_DEVICE_ID_3";
    public static final String TEST_DEVICE_4 = "TEST_DEVICE_ID_4";
    /** Platform label used in the feedback subject. */
    public static final String appName = "Android";

    /**
     * The package name is appended as the id query value.
     */
    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=";

    /** Plain text of a notification string that may hold HTML markup. */
    public static String formatText(String text) {
        // fromHtml drops tags and decodes entities, so "<b>New</b> &amp; more" becomes "New &
        // more".
        return Html.fromHtml(text).toString();
    }

    public static boolean isConnected(Context context) {
        return Prefs.isNetworkAvailable(context);
    }

    public static String getAppUrl(Context context) {
        return STORE_URL + context.getPackageName();
    }

    /**
     * Opens the store page of a package in the store app, or in the browser when no app handles
     * market:// links.
     */
    public static void openStorePage(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URL + packageName)));
        }
    }

    public static void openAppPage(Activity activity) {
        openStorePage(activity, activity.getPackageName());
    }

    public static void rateApp(Activity activity) {
        // Rating goes through the app's own store page.
        openAppPage(activity);
    }

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        // The shared text is the app name followed by its store link.
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name) + " " + getAppUrl(activity));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.lbl_share_app)));
    }
}

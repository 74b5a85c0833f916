/*
 * Static entry points that route analytics calls to the tracker held by MyApplication, reached
 * through the application context so any Context can be passed. Each call catches and logs its own
 * exceptions, so a tracking failure never reaches the calling screen.
 */
package com.vallenia.photomontage.analytics;

import android.content.Context;

import com.vallenia.photomontage.MyApplication;
import com.vallenia.photomontage.util.Logger;

/**
 * Hands analytics calls on to the tracker that MyApplication holds.
 */
public class Analytics {

    private static MyApplication app(Context context) {
        // Throws ClassCastException if the application class is not MyApplication; each caller's
        // try block logs that.
        return (MyApplication) context.getApplicationContext();
    }

    public static void init(Context context) {
        try {
            app(context).initAnalytics();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public static void trackEvent(Context context, String category, String action, String label) {
        try {
            app(context).sendEvent(category, action, label);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public static void trackScreen(Context context, String screen) {
        try {
            app(context).sendScreenView(screen);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /** Records where the app was installed from, as an "Install Source" event. */
    public static void trackSource(Context context, String source) {
        // The source becomes the action and the package name the label.
        trackEvent(context, "Install Source", source, context.getPackageName());
    }

    /** Sends the queued hits now. */
    public static void release(Context context) {
        try {
            app(context).dispatchAnalytics();
        } catch (Exception e) {
            Logger.error(e);
        }
    }
}

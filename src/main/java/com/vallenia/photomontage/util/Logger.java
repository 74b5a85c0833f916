package com.vallenia.photomontage.util;

import android.content.Context;
import android.util.Log;

/**
 * Log output for the app. Messages are written only while debug output is on (Prefs.init);
 * throwables are always written with their stack trace.
 */
public class Logger {
    /**
     * The tag for every overload that takes none.
     */
    private static final String TAG = "PixelEffect";

    private static void message(int priority, String tag, String msg) {
        // Prefs.debug gates plain messages only; the error and warning paths below skip this
        // check.
        if (Prefs.debug) {
            Log.println(priority, tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        message(Log.DEBUG, tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        debug(tag, msg);
    }

    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        message(Log.INFO, tag, msg);
    }

    /**
     * Writes the throwable with its stack trace under the given tag; the context is not read.
     */
    public static void error(Context context, String tag, Throwable e) {
        // String.valueOf gives the class and message, or "null" for a null throwable, so the call
        // itself never fails on it.
        Log.e(tag, String.valueOf(e), e);
    }

    public static void error(Throwable e) {
        // The context may be null here because it is never read.
        error(null, TAG, e);
    }

    public static void log(Throwable e) {
        error(e);
    }

    public static void logError(Throwable e) {
        error(e);
    }

    public static void logException(Throwable e) {
        error(e);
    }

    public static void logException(Context context, String tag, Throwable e) {
        error(context, tag, e);
    }

    public static void print(Throwable e) {
        error(e);
    }

    public static void report(Throwable e) {
        error(e);
    }

    public static void report(Context context, String tag, Throwable e) {
        error(context, tag, e);
    }

    public static void warn(Throwable e) {
        // Written under the app tag whatever the debug flag says.
        Log.w(TAG, e);
    }
}

package com.vallenia.photomontage.util;

import android.content.Context;

/**
 * Reports an uncaught exception, then hands it on to the handler that was installed before the
 * first CrashHandler, so the usual crash handling still happens.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public CrashHandler(Context context) {
        // The application context, so holding it does not keep an activity alive.
        this.context = context.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A CrashHandler installed by an earlier home screen is passed over, so each crash is
        // reported once and still reaches the handler that was there before the first one.
        this.previousHandler = current instanceof CrashHandler ? ((CrashHandler) current).previousHandler : current;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        // Reported first, because the previous handler usually ends the process.
        Logger.report(context, "CrashHandler", e);
        // Null when no handler was installed before; the crash is then only reported.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, e);
        }
    }
}

package com.vallenia.photomontage.util;

import android.content.Context;

/**
 * Reports an uncaught exception, then hands it on to the handler that was installed before this
 * one, so the usual crash handling still happens.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;
    private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

    public CrashHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Logger.report(context, "CrashHandler", e);
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, e);
        }
    }
}

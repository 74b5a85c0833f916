/*
 * Checks that the launcher installs a crash reporter that logs an uncaught exception once, under
 * the "CrashHandler" tag, and then hands it on to the handler that was installed before it.
 */
package com.vallenia.photomontage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    /** Job 15: the launcher's CrashHandler reports an uncaught exception once, even after two home screens, and hands it to the earlier handler. */
    @Test
    public void uncaughtExceptionIsReportedAndHandedOn() throws Exception {
        // The default handler is JVM-wide, so it is restored in finally to keep the recorder from
        // leaking into other tests.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // The recorder is installed before any screen starts, so the reporter picks it up as the
        // earlier handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        try {
            Robolectric.buildActivity(SplashActivity.class).setup();
            // A second launcher must not wrap the reporter again; if it did, the log would hold
            // two entries.
            Robolectric.buildActivity(SplashActivity.class).setup();
            RuntimeException crash = new IllegalStateException("crash");
            Thread worker = new Thread(() -> {
                throw crash;
            });
            worker.start();
            // Waiting for the worker thread to end ensures both handlers have run before the
            // assertions.
            worker.join();
            assertEquals(List.of(crash), handedOn);
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CrashHandler");
            assertEquals(1, logs.size());
            assertEquals(Log.ERROR, logs.get(0).type);
            assertSame(crash, logs.get(0).throwable);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}

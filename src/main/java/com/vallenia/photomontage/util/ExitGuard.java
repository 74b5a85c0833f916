package com.vallenia.photomontage.util;

import android.os.SystemClock;

/**
 * The "press back again to exit" window, shared by all screens: arm starts a window of the given
 * length and isArmed is true until it has passed.
 */
public class ExitGuard {
    /**
     * Stays 0 until armed, so isArmed starts false.
     */
    private static long armedUntil;

    public static void arm(long millis) {
        // elapsedRealtime is not affected by wall-clock changes, so the window keeps its length.
        armedUntil = SystemClock.elapsedRealtime() + millis;
    }

    public static boolean isArmed() {
        return SystemClock.elapsedRealtime() < armedUntil;
    }

    public static void startTimer(long millis) {
        arm(millis);
    }

    public static boolean canExit() {
        return isArmed();
    }
}

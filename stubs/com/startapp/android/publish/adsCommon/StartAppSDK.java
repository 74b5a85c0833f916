// Stand-in for the StartApp SDK (not available here): SDK set-up and the fill switch.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

/**
 * There is no ad server, so every load answers "no fill" unless a test sets fill.
 */
public class StartAppSDK {
    /** Set by a test to make loads succeed; false (the default) answers every load with no fill. */
    public static boolean fill = false;
    static String appId;

    public static void init(Context context, String developerId, String applicationId, boolean returnAds) {
        appId = applicationId;
    }
}

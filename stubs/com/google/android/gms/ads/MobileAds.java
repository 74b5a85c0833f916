// Stand-in for the Google Mobile Ads SDK (not available here): SDK set-up and the fill switch.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * SDK entry point. There is no ad server, so every load answers "no fill" unless a test sets fill.
 */
public class MobileAds {
    /** Set by a test to make loads succeed; false (the default) answers every load with no fill. */
    public static boolean fill = false;
    static String appId;

    public static void initialize(Context context, String applicationId) {
        appId = applicationId;
    }
}

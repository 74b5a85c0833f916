// Stand-in for the Facebook Audience Network SDK (not available here): the fill switch.
package com.facebook.ads;

/**
 * There is no ad server, so every load answers "no fill" unless a test sets fill.
 */
public class AdSettings {
    /** Set by a test to make loads succeed; false (the default) answers every load with no fill. */
    public static boolean fill = false;
}

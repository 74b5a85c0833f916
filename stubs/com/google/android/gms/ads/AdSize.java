// Stand-in for the Google Mobile Ads SDK (not available here): banner sizes in dp.
package com.google.android.gms.ads;

/**
 * Width and height in dp; -1 is full width and -2 an automatic height.
 */
public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);
    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}

// Stand-in for the Google Mobile Ads SDK (not available here): ad callbacks, all optional.
package com.google.android.gms.ads;

/**
 * Callbacks of an ad; each is called on the main thread and does nothing unless overridden.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}

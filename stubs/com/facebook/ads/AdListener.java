// Stand-in for the Facebook Audience Network SDK (not available here): ad callbacks.
package com.facebook.ads;

/**
 * Called on the main thread.
 */
public interface AdListener {
    void onError(Ad ad, AdError error);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}

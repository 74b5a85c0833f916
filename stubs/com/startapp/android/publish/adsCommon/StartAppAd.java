// Stand-in for the StartApp SDK (not available here): interstitial and rewarded video ads.
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

/**
 * A load answers on the main thread: onReceiveAd when StartAppSDK.fill is set, else
 * onFailedToReceiveAd. A ready ad can be shown once while the activity is not paused; it then
 * reports adDisplayed, for a rewarded video onVideoCompleted, and adHidden on the main thread.
 */
public class StartAppAd extends Ad {
    public enum AdMode {
        AUTOMATIC, REWARDED_VIDEO
    }

    static boolean splash = true;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdMode mode;
    private VideoListener videoListener;
    private boolean paused;

    public StartAppAd(Context context) {
    }

    public static void disableSplash() {
        splash = false;
    }

    public void setVideoListener(VideoListener videoListener) {
        this.videoListener = videoListener;
    }

    public void loadAd(AdMode mode, final AdEventListener listener) {
        this.mode = mode;
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = StartAppSDK.fill;
                if (ready) {
                    listener.onReceiveAd(StartAppAd.this);
                } else {
                    listener.onFailedToReceiveAd(StartAppAd.this);
                }
            }
        });
    }

    public boolean showAd() {
        return showAd(null);
    }

    public boolean showAd(final AdDisplayListener listener) {
        final boolean shown = ready && !paused;
        if (shown) {
            ready = false;
        }
        // Display and hide come in one post with no click ever reported, unlike the SDK's
        // user-driven display.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!shown) {
                    if (listener != null) {
                        listener.adNotDisplayed(StartAppAd.this);
                    }
                    return;
                }
                if (listener != null) {
                    listener.adDisplayed(StartAppAd.this);
                }
                // The video counts as watched at once; the SDK calls this only after playback
                // ends.
                if (mode == AdMode.REWARDED_VIDEO && videoListener != null) {
                    videoListener.onVideoCompleted();
                }
                if (listener != null) {
                    listener.adHidden(StartAppAd.this);
                }
            }
        });
        return shown;
    }

    public void onResume() {
        paused = false;
    }

    public void onPause() {
        paused = true;
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("startapp_ready", ready);
    }

    public void onRestoreInstanceState(Bundle savedState) {
        ready = savedState.getBoolean("startapp_ready");
    }

    /** Shows the exit ad, when one is ready. */
    public void onBackPressed() {
        showAd();
    }
}

// Stand-in for the Google Mobile Ads SDK (not available here): the view shared by AdView and
// NativeExpressAdView, a plain FrameLayout.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * Answers each load on the main thread: onAdLoaded when MobileAds.fill is set, else
 * onAdFailedToLoad(ERROR_CODE_NO_FILL). A paused view keeps its answer until it is resumed.
 */
public abstract class BaseAdView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private String adUnitId;
    private AdSize adSize;
    private boolean paused, pending;

    private final Runnable answer = new Runnable() {
        @Override
        public void run() {
            if (paused) {
                pending = true;
            } else if (listener != null) {
                if (MobileAds.fill) {
                    listener.onAdLoaded();
                } else {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        }
    };

    BaseAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** The answer is posted, so a listener set right after this call still receives it. */
    public void loadAd(AdRequest request) {
        // The request is ignored and no unset size or unit id is checked, unlike the SDK, which
        // throws.
        handler.post(answer);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        if (pending) {
            pending = false;
            handler.post(answer);
        }
    }

    /** Drops any answer not yet delivered. */
    public void destroy() {
        handler.removeCallbacks(answer);
        pending = false;
        listener = null;
    }
}

// Stand-in for the Facebook Audience Network SDK (not available here): a banner, a plain
// FrameLayout.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * A load answers on the main thread: onAdLoaded when AdSettings.fill is set, else onError with
 * AdError.NO_FILL.
 */
public class AdView extends FrameLayout implements Ad {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private final AdSize adSize;
    private AdListener listener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike the SDK, this sends no request. It answers by AdSettings.fill and ignores the
     * placement id and size.
     */
    @Override
    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (AdSettings.fill) {
                    listener.onAdLoaded(AdView.this);
                } else {
                    listener.onError(AdView.this, AdError.NO_FILL);
                }
            }
        });
    }

    /** Drops any answer not yet delivered. */
    @Override
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }
}

// Stand-in for the Facebook Audience Network SDK (not available here): the view listing a
// manager's native ads, a plain FrameLayout.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeAdScrollView extends FrameLayout {
    public NativeAdScrollView(Context context, NativeAdsManager manager, NativeAdView.Type type) {
        // Shows nothing; the SDK's view lists the manager's ads.
        super(context);
    }
}

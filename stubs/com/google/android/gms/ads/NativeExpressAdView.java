// Stand-in for the Google Mobile Ads SDK (not available here): a native express ad, a plain
// FrameLayout.
package com.google.android.gms.ads;

import android.content.Context;

public class NativeExpressAdView extends BaseAdView {
    public NativeExpressAdView(Context context) {
        super(context);
    }
}

// Stand-in for the Facebook Audience Network SDK (not available here): native ad item heights.
package com.facebook.ads;

public class NativeAdView {
    public enum Type {
        HEIGHT_100
    }
}

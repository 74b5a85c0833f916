// Stand-in for the Facebook Audience Network SDK (not available here): the media cache flag.
package com.facebook.ads;

public class NativeAd {
    public enum MediaCacheFlag {
        ALL
    }
}

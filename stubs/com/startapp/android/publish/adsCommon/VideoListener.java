// Stand-in for the StartApp SDK (not available here): rewarded video callback.
package com.startapp.android.publish.adsCommon;

public interface VideoListener {
    void onVideoCompleted();
}

// Stand-in for the StartApp SDK (not available here): an ad the callbacks name.
package com.startapp.android.publish.adsCommon;

public abstract class Ad {
    boolean ready;

    /** True once a load has received an ad that has not been shown yet. */
    public boolean isReady() {
        return ready;
    }
}

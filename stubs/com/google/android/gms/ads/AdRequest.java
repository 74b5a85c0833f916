// Stand-in for the Google Mobile Ads SDK (not available here): an ad request and its builder.
package com.google.android.gms.ads;

import java.util.HashSet;
import java.util.Set;

/**
 * One ad request; the listed test devices would get test ads.
 */
public class AdRequest {
    /** The error code of a load the server had no ad for. */
    public static final int ERROR_CODE_NO_FILL = 3;
    final Set<String> testDevices;

    AdRequest(Set<String> testDevices) {
        this.testDevices = testDevices;
    }

    public static final class Builder {
        private final Set<String> testDevices = new HashSet<>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(testDevices);
        }
    }
}

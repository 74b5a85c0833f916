// Stand-in for Google Analytics (not available here): a tracker that queues the hits it is sent.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each hit sent is the tracker's parameters ("&tid", "&av", "&an", "&aid", "&cd" screen name,
 * "&aip", "&sf") overlaid with the hit map. Hits stay queued until GoogleAnalytics dispatches them.
 */
public class Tracker {
    private final Map<String, String> params = new HashMap<>();
    private final List<Map<String, String>> queued = new ArrayList<>();
    private final List<Map<String, String>> dispatched = new ArrayList<>();
    private boolean exceptionReporting, advertisingIdCollection, autoActivityTracking;
    private long sessionTimeout;

    Tracker(String trackingId) {
        params.put("&tid", trackingId);
    }

    public void setAppVersion(String version) {
        params.put("&av", version);
    }

    public void setAppName(String name) {
        params.put("&an", name);
    }

    public void setAppId(String id) {
        params.put("&aid", id);
    }

    public void setScreenName(String screenName) {
        params.put("&cd", screenName);
    }

    public void setAnonymizeIp(boolean anonymize) {
        params.put("&aip", anonymize ? "1" : "0");
    }

    public void setSampleRate(double percent) {
        params.put("&sf", String.valueOf(percent));
    }

    public void setSessionTimeout(long seconds) {
        sessionTimeout = seconds;
    }

    /**
     * Only stored here; the SDK's tracker installs an uncaught-exception reporter.
     */
    public void enableExceptionReporting(boolean enable) {
        exceptionReporting = enable;
    }

    public void enableAdvertisingIdCollection(boolean enable) {
        advertisingIdCollection = enable;
    }

    public void enableAutoActivityTracking(boolean enable) {
        autoActivityTracking = enable;
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(params);
        sent.putAll(hit);
        queued.add(sent);
    }

    synchronized void dispatch() {
        dispatched.addAll(queued);
        queued.clear();
    }

    /** Every hit sent to this tracker, dispatched ones first, then those still queued. */
    public synchronized List<Map<String, String>> getSentHits() {
        // The SDK's Tracker has no way to read hits back.
        List<Map<String, String>> hits = new ArrayList<>(dispatched);
        hits.addAll(queued);
        return Collections.unmodifiableList(hits);
    }
}

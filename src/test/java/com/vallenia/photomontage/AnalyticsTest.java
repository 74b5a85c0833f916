/*
 * Checks under Robolectric that analytics hits reach the tracker held by MyApplication, and what
 * each hit carries. The first test runs real screens: it installs the Play Store and Play services
 * packages, starts SplashActivity and ShareImageActivity, clicks home and reads
 * app.tracker.getSentHits(). The second test calls Analytics directly, both before and after init.
 * Both tests search the hit list with assertHit, so the order in which hits were sent does not
 * matter.
 */
package com.vallenia.photomontage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;

import com.google.android.gms.analytics.Tracker;
import com.vallenia.photomontage.analytics.Analytics;
import com.vallenia.photomontage.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import photomontage.pixeleffect.photoeditor.bleedingpixels.R;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * The cast only succeeds if the runner builds MyApplication as the application, and it is how
     * the tests reach its tracker field.
     */
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    /** Job 13: the launcher starts the tracker; sources, screens and events reach it; release dispatches. */
    @Test
    public void screensAndEventsReachTheTracker() throws Exception {
        // With both packages installed, the install source reads "Play Store" and ad events say
        // "Google Play Service Available"; the second test installs neither and gets "Not
        // Available".
        for (String name : new String[]{"com.android.vending", "com.google.android.gms"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        ActivityController<SplashActivity> home = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent intent = new Intent(app, ShareImageActivity.class).putExtra("image_uri", app.getCacheDir() + "/shown.png");
        ShareImageActivity share = Robolectric.buildActivity(ShareImageActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        share.findViewById(R.id.btn_home).performClick();
        // Each hit is a map of Measurement Protocol parameters: &tid tracking id, &an app name, &t
        // hit type, &cd screen name, and &ec, &ea, &el for category, action and label.
        List<Map<String, String>> hits = app.tracker.getSentHits();
        assertEquals("UA-00000000-1", hits.get(0).get("&tid"));
        assertEquals(app.getString(R.string.app_name), hits.get(0).get("&an"));
        assertHit(hits, "&ec", "Install Source", "&ea", "Play Store", "&el", app.getPackageName());
        assertHit(hits, "&t", "screenview", "&cd", "Share");
        // A banner failure comes out rebuilt: the category is the ad event, the action joins
        // network and Play services state, and the label is manufacturer:model followed directly
        // by the stored screen_information, with no separator.
        assertHit(hits, "&ec", "Banner Failed To ReceiveAd", "&ea", "Facebook:Google Play Service Available",
                "&el", Build.MANUFACTURER + ":" + Build.MODEL + Prefs.getString(app, "screen_information", "?"));
        assertHit(hits, "&ec", "Google Play Store", "&ea", "Share", "&el", app.getString(R.string.lbl_home));
        // queued is private, so it is read by reflection; after the launcher is destroyed its
        // string form must be "[]".
        Field queued = Tracker.class.getDeclaredField("queued");
        queued.setAccessible(true);
        home.pause().stop().destroy();
        assertEquals("[]", queued.get(app.tracker).toString());
    }

    /** Job 13: sendEvent rebuilds ad-network events only; calls before init are dropped. */
    @Test
    public void adNetworkEventsAreRebuilt() {
        // This call comes before init, so it never reaches the tracker; the count of 3 below shows
        // it was dropped.
        Analytics.trackEvent(app, "Google Play Store", "Google", "lost");
        Analytics.init(app);
        String device = Build.MANUFACTURER + ":" + Build.MODEL;
        // An ad-event label triggers the rebuild: category becomes "Banner Add Clicked", action
        // "google:Google Play Service Not Available", label the device. "Save" below is no ad
        // event and passes unchanged.
        Analytics.trackEvent(app, "Google Play Store", "google", "Banner Add Clicked");
        Analytics.trackEvent(app, "Google Play Store", "Start App", "Interstitial Add Displayed");
        Analytics.trackEvent(app, "Google Play Store", "Dashboard", "Save");
        List<Map<String, String>> hits = app.tracker.getSentHits();
        assertEquals(3, hits.size());
        assertHit(hits, "&ec", "Banner Add Clicked", "&ea", "google:Google Play Service Not Available", "&el", device);
        assertHit(hits, "&ec", "Interstitial Add Displayed", "&ea", "Start App:Google Play Service Not Available", "&el", device);
        assertHit(hits, "&ec", "Google Play Store", "&ea", "Dashboard", "&el", "Save");
    }

    /**
     * Pairs alternate key and value. A hit matches when every value equals the hit's entry, so a
     * missing key (null) never matches. The first match returns; with none, the error lists the
     * pairs and all hits. An odd number of pairs throws ArrayIndexOutOfBoundsException.
     */
    private static void assertHit(List<Map<String, String>> hits, String... pairs) {
        for (Map<String, String> hit : hits) {
            boolean match = true;
            for (int i = 0; i < pairs.length; i += 2) {
                match &= pairs[i + 1].equals(hit.get(pairs[i]));
            }
            if (match) {
                return;
            }
        }
        throw new AssertionError("no hit " + String.join(",", pairs) + " in " + hits);
    }
}

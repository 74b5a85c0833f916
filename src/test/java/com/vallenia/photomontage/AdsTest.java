/*
 * Robolectric tests of the ad wiring, driven by Prefs values ("add_data", the ad ids and the
 * interstitial and direct counters and positions) and by static fill flags on MobileAds,
 * AdSettings and StartAppSDK that decide here whether a request fills. The tests observe outcomes
 * only through the analytics hits the app's tracker has sent. The events helper keeps a cursor in
 * seen, so each call returns only the hits sent since the previous call. The setup gives every
 * network a non-empty id and initialises analytics, and the teardown turns all three fill flags
 * off again.
 */
package com.vallenia.photomontage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.AdSettings;
import com.facebook.ads.NativeAdScrollView;
import com.google.android.gms.ads.MobileAds;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.vallenia.photomontage.analytics.Analytics;
import com.vallenia.photomontage.util.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import photomontage.pixeleffect.photoeditor.bleedingpixels.R;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Cast to MyApplication so the tests can reach its tracker's sent hits.
     */
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    /**
     * The number of tracker hits that events has already consumed, so later calls skip them.
     */
    private int seen;

    @Before
    public void adIds() {
        // Uses each key name as its own value, so every network has a non-empty id unless a test
        // clears one.
        for (String id : new String[]{"google_banner_id", "google_interstitial_id", "google_native_id",
                "facebook_banner_id", "facebook_interstitial_id", "facebook_native_id"}) {
            Prefs.putString(app, id, id);
        }
        Analytics.init(app);
    }

    @After
    public void noFill() {
        // Turns off every fill flag a test may have set.
        MobileAds.fill = AdSettings.fill = StartAppSDK.fill = false;
    }

    /** Job 12: my work opens through startActivityWithInterstitial; the gallery's banner chain ends hidden. */
    @Test
    public void bannerChainEndsHiddenOnTheGallery() {
        TestSupport.grantStorage();
        SplashActivity home = Robolectric.buildActivity(SplashActivity.class).setup().get();
        home.findViewById(R.id.img_my_work).performClick();
        // "My work" opens the gallery for a result, and the intent is reused to build the gallery.
        Intent next = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MyGallaryActivity.class.getName(), next.getComponent().getClassName());
        Activity gallery = Robolectric.buildActivity(MyGallaryActivity.class, next).setup().get();
        idle();
        ViewGroup ads = (ViewGroup) gallery.findViewById(R.id.adLayout);
        // With nothing filling, the banner chain ends with the layout gone and empty.
        assertEquals(View.GONE, ads.getVisibility());
        assertEquals(0, ads.getChildCount());
        // Facebook and Google each fail, retry once and fail again, and then Start App fails last.
        assertEquals("[Facebook Banner Failed To ReceiveAd, Facebook Banner Add Retry, Facebook Banner Failed To ReceiveAd,"
                + " Google Banner Failed To ReceiveAd, Google Banner Add Retry, Google Banner Failed To ReceiveAd,"
                + " Start App Banner Failed To ReceiveAd]", events("Banner"));
    }

    /** Job 12: each add_data mode's banner order, an empty id skipped, a fill shown. */
    @Test
    public void bannerOrderFollowsAddData() {
        // failures reduces each failure to its network's first letter. Mode 1 gives Google twice
        // (first try and retry), then Facebook twice, then Start App. Mode 2 puts Facebook first,
        // modes 3 and 4 use only one of the two before Start App, and mode 9 goes straight to
        // Start App.
        assertEquals("GGFFS", failures(1));
        assertEquals("FFGGS", failures(2));
        assertEquals("FFS", failures(3));
        assertEquals("GGS", failures(4));
        assertEquals("S", failures(9));
        // An empty Google id drops Google from the chain in both modes that use it.
        Prefs.putString(app, "google_banner_id", "");
        assertEquals("FFS", failures(1));
        assertEquals("S", failures(4));
        // Mode 2 tries Facebook first, so a Facebook fill ends the chain with its AdView shown and
        // no failures logged.
        AdSettings.fill = true;
        ViewGroup ads = (ViewGroup) gallery(2).findViewById(R.id.adLayout);
        idle();
        assertEquals("[Facebook Banner Add Displayed]", events("Banner"));
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertTrue(ads.getChildAt(0) instanceof com.facebook.ads.AdView);
    }

    /** Job 12: the interstitial counter, the fallback chain and the Facebook/Google alternation. */
    @Test
    public void countedInterstitialsFallBackAndAlternate() {
        // After one call the stored count is 2 and nothing is attempted, and the second call runs
        // the chain.
        Prefs.putInt(app, "interstitial_position", 3);
        MyGallaryActivity gallery = gallery(2);
        gallery.showInterstitialAd();
        idle();
        assertEquals(2, Prefs.getInt(app, "interstitial_count", 0));
        assertEquals("[]", events("Interstitial"));
        gallery.showInterstitialAd();
        idle();
        // With nothing filling, the interstitial chain falls from Facebook to Google to Start App
        // and then sets "previous_load_add_data".
        assertEquals("[Facebook Interstitial Failed To ReceiveAd, Google Interstitial Failed To ReceiveAd,"
                + " Start App Interstitial Failed To ReceiveAd]", events("Interstitial"));
        assertTrue(Prefs.getBoolean(app, "previous_load_add_data", false));
        // With both networks filling and position 1, every call shows an ad, alternating Facebook
        // then Google, and the flag flips false and then true.
        MobileAds.fill = AdSettings.fill = true;
        Prefs.putInt(app, "add_data", 1);
        Prefs.putInt(app, "interstitial_position", 1);
        gallery.showInterstitialAd();
        idle();
        assertEquals("[Facebook Interstitial Add Displayed]", events("Interstitial"));
        assertFalse(Prefs.getBoolean(app, "previous_load_add_data", true));
        gallery.showInterstitialAd();
        idle();
        assertEquals("[Google Interstitial Add Displayed]", events("Interstitial"));
        assertTrue(Prefs.getBoolean(app, "previous_load_add_data", false));
    }

    /** Job 12: direct interstitials by "direct_position", shown before the intent; finishWithInterstitial. */
    @Test
    public void directInterstitialsComeBeforeTheIntent() {
        // With direct ads on and "direct_position" 2, the first call starts the intent at once and
        // tries no ad.
        Prefs.putBoolean(app, "direct_add", true);
        Prefs.putInt(app, "direct_position", 2);
        MyGallaryActivity gallery = gallery(2);
        Intent share = new Intent(gallery, ShareImageActivity.class);
        gallery.startActivityWithInterstitial(gallery, share, 666);
        assertSame(share, shadowOf(gallery).getNextStartedActivity());
        AdSettings.fill = true;
        // The second call starts the intent right away, and the Facebook ad shows after the looper
        // runs.
        gallery.startActivityWithInterstitial(gallery, share, 666);
        assertSame(share, shadowOf(gallery).getNextStartedActivity());
        idle();
        assertEquals("[Facebook Interstitial Add Displayed]", events("Interstitial"));
        // On the third call the intent is held back until the looper runs, and "direct_count" is
        // reset to 0.
        gallery.startActivityWithInterstitial(gallery, share, 666);
        assertNull(shadowOf(gallery).getNextStartedActivity());
        assertEquals(0, Prefs.getInt(app, "direct_count", -1));
        idle();
        assertSame(share, shadowOf(gallery).getNextStartedActivity());
        assertEquals("[Facebook Interstitial Add Loaded Displayed, Facebook Interstitial Add Displayed]", events("Interstitial"));
        // The finish waits for the posted interstitial work and then finishes with RESULT_OK.
        gallery.finishWithInterstitial(gallery);
        assertFalse(gallery.isFinishing());
        idle();
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
    }

    /** Job 12: StartApp's day branch on "last_user_update_data", online and offline. */
    @Test
    public void startAppDayBranch() {
        // Builds in mode 9 and calls events("") to move the cursor past the banner hits sent
        // during setup.
        MyGallaryActivity gallery = gallery(9);
        idle();
        events("");
        StartAppSDK.fill = true;
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Offline, preloading sends no ad events.
        shadowOf(cm).setActiveNetworkInfo(null);
        gallery.preloadInterstitial();
        idle();
        assertEquals("[]", events(""));
        shadowOf(cm).setActiveNetworkInfo(online);
        gallery.preloadInterstitial();
        idle();
        // The first online preload of the day shows and clicks a Start App rewarded ad, then
        // stores today's date as "dd-MM-yyyy".
        assertEquals("[Start App Rewarded Add Displayed, Start App Rewarded Add Clicked]", events(""));
        assertEquals(Prefs.formatDate(new Date().getTime(), "dd-MM-yyyy"), Prefs.getString(app, "last_user_update_data", ""));
        shadowOf(cm).setActiveNetworkInfo(null);
        gallery.preloadInterstitial();
        idle();
        assertEquals("[]", events(""));
        shadowOf(cm).setActiveNetworkInfo(online);
        gallery.preloadInterstitial();
        idle();
        // Once today's date is stored, an online preload shows a regular Start App interstitial.
        assertEquals("[Start App Interstitial Add Displayed]", events(""));
    }

    /** Job 12: the home screen starts loadNativeAd, which puts the preferred network's ad into fl_adplaceholder. */
    @Test
    public void nativeAdGoesIntoThePlaceholder() {
        AdSettings.fill = true;
        SplashActivity home = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ViewGroup holder = (ViewGroup) home.findViewById(R.id.fl_adplaceholder);
        idle();
        assertEquals(View.VISIBLE, holder.getVisibility());
        assertEquals(1, holder.getChildCount());
        // The home screen's placeholder becomes visible and holds exactly one Facebook native
        // scroll view.
        assertTrue(holder.getChildAt(0) instanceof NativeAdScrollView);
    }

    private MyGallaryActivity gallery(int addData) {
        // "add_data" is written before the activity is built, so its setup reads the new mode.
        Prefs.putInt(app, "add_data", addData);
        return Robolectric.buildActivity(MyGallaryActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String failures(int addData) {
        gallery(addData);
        idle();
        // The regex keeps the first word character of each event and removes the rest through its
        // comma or closing bracket. For example, "[Google Banner Failed To ReceiveAd, Start App
        // Banner Failed To ReceiveAd]" becomes "[GS", and substring(1) then drops the "[" to leave
        // "GS".
        return events("Banner Failed").replaceAll("(\\w)[^,\\]]*[,\\]] ?", "$1").substring(1);
    }

    private String events(String kind) {
        // Only hits after seen are read, so earlier tests' or calls' hits are not counted again.
        List<Map<String, String>> hits = app.tracker.getSentHits();
        List<String> events = new ArrayList<>();
        for (Map<String, String> hit : hits.subList(seen, hits.size())) {
            String action = String.valueOf(hit.get("&ea"));
            // Keeps hits whose action has the ":Google Play Service" suffix and whose category
            // contains kind, where an empty kind matches every category. String.valueOf turns a
            // missing action into "null", which fails the check.
            if (action.contains(":Google Play Service") && hit.get("&ec").contains(kind)) {
                // For example, the action "Facebook:Google Play Service" with the category "Banner
                // Add Retry" becomes "Facebook Banner Add Retry".
                events.add(action.split(":")[0] + " " + hit.get("&ec"));
            }
        }
        seen = hits.size();
        // The list prints as "[a, b]", or "[]" when no hit matched.
        return events.toString();
    }
}

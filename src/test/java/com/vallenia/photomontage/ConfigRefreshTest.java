/*
 * Drives SplashActivity's daily config refresh against a local ConfigServer that always answers
 * one fixed body, and reads the outcome back through Prefs. The cache is two prefs: the last good
 * answer and the day it was stored, in dd-MM-yyyy form. Tests seed these with cache, start the
 * screen through start or refresh, then check the server's request count and posted body and the
 * keys the answer was applied to. A request counts as finished once the progress dialog has been
 * shown and then hidden. The update-dialog tests point at a closed port, so their dialog can only
 * come from the cache.
 */
package com.vallenia.photomontage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.android.modelsclass.MetaDataCategory;
import com.android.modelsclass.PixelEffectCategory;
import com.android.modelsclass.ResponseApp;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.vallenia.photomontage.util.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.Date;

import configserver.ConfigServer;
import photomontage.pixeleffect.photoeditor.bleedingpixels.R;

/** Job 2: the daily config refresh from SplashActivity against the config server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConfigRefreshTest {

    /**
     * Port 9 on loopback; nothing in these tests listens there, so a screen started with this URL
     * cannot get an answer.
     */
    private static final String NOWHERE = "http://127.0.0.1:9/";
    /**
     * Single quotes keep the literal readable and become double quotes; assertCacheKept expects
     * this exact string and its category "old" to survive a failed refresh.
     */
    private static final String OLD = "{'code':true,'ad_data':1,'category_id':'old'}".replace('\'', '"');

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by refresh or by the test itself; stopServer stops whichever server was stored last
     * after each test.
     */
    private ConfigServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Today plus offset days, in the format the screen stores; day(-1) makes the cache stale. The
     * long literal avoids int overflow: 25 days is 2,160,000,000 ms, above Integer.MAX_VALUE.
     */
    private static String day(int offset) {
        return Prefs.formatDate(new Date().getTime() + offset * 86400000L, "dd-MM-yyyy");
    }

    /**
     * The key names must match, letter for letter, the ones the screen reads, or the seeded cache
     * is ignored.
     */
    private void cache(String json, String date) {
        Prefs.putString(app, "last_responce_data", json);
        Prefs.putString(app, "last_pesponce_update_date", date);
    }

    /** Starts the home screen against a server answering json; waits until its request has come back. */
    private SplashActivity refresh(String json) throws Exception {
        // The server is stored in the field before starting, so stopServer still stops it if an
        // assertion fails.
        server = new ConfigServer(json);
        return start(server.getUrl(), true);
    }

    /**
     * The URL is stored before the activity is built. ShadowDialog is reset so that answered only
     * sees dialogs from this start.
     */
    private SplashActivity start(String url, boolean awaitAnswer) {
        Prefs.putString(app, "config_server_url", url);
        ShadowDialog.reset();
        SplashActivity home = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestSupport.run(1100);
        // The loop runs only when awaitAnswer is true and is capped at 300 rounds, so a dead
        // server cannot hang the test; callers must check the result themselves.
        for (int i = 0; awaitAnswer && i < 300 && !answered(); i++) {
            TestSupport.run(50);
        }
        return home;
    }

    /** The progress view was shown for the request and hidden again when it finished. */
    private static boolean answered() {
        // Relies on the progress view being the first dialog shown after the reset; with no dialog
        // shown yet, the answer is false.
        return !ShadowDialog.getShownDialogs().isEmpty() && !ShadowDialog.getShownDialogs().get(0).isShowing();
    }

    /**
     * The raw answer, yesterday's date and the applied category_id must all be unchanged.
     */
    private void assertCacheKept() {
        assertEquals(OLD, Prefs.getString(app, "last_responce_data", ""));
        assertEquals(day(-1), Prefs.getString(app, "last_pesponce_update_date", ""));
        assertEquals("old", Prefs.getString(app, "category_id", ""));
    }

    /** Shows the update dialog from a cached answer of today offering version 2, and clicks one button. */
    private SplashActivity update(int type, String url, int button) {
        // The cache is dated today, so no request goes out and the dialog comes from the cache.
        // The first case in updateDialogTypes shows that version 1 brings up no dialog, so version
        // 2 counts as newer.
        cache(("{'code':true,'current_app_version':2,'is_update':" + type + ",'update_app_url':'" + url + "'}").replace('\'', '"'), day(0));
        SplashActivity home = start(NOWHERE, false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        // Runs the click handler and the dismissal that were posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        return home;
    }

    /** Job 2: the posted device parameters reach the server and the answer is cached and applied. */
    @Test
    public void refreshPostsDeviceAndAppliesTheAnswer() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        // This installed package, together with the app's own package, is what the more-apps list
        // below must leave out.
        shadowOf(app.getPackageManager()).installPackage(installed);
        // google_interstitial_id is null and google_native_id is absent, to check which ids fall
        // back to the app's defaults.
        String json = ("{'code':true,'ad_data':3,'google_banner_id':'gb','google_interstitial_id':null,"
                + "'facebook_banner_id':'fb','facebook_interstitial_id':'fi','facebook_native_id':'fn',"
                + "'interstitial_position':9,'direct_position':6,'rotate_position':2,'rotate_data':1,"
                + "'show_progress':0,'direct_add':1,'category_id':'7','meta_data':'{}','related':["
                + "{'package_name':'" + app.getPackageName() + "','app_name':'Self'},"
                + "{'package_name':'com.example.installed','app_name':'Installed'},"
                + "{'package_name':'com.example.other','app_name':'Other','app_icon_url':'assets://more_app.png'}]}")
                .replace('\'', '"');

        SplashActivity home = refresh(json);

        // URLEncoder form-encodes spaces as '+', so "Google Play Store" in the body reads
        // "Google+Play+Store"; the name(package) pair is encoded the same way.
        assertEquals(1, server.getRequestCount());
        String body = server.getLastBody();
        assertTrue(body, body.contains(URLEncoder.encode(app.getString(R.string.app_name) + "(" + app.getPackageName() + ")", "UTF-8")));
        assertTrue(body, body.contains(URLEncoder.encode(Prefs.getString(app, "screen_information", "?"), "UTF-8")));
        assertTrue(body, body.contains("Google+Play+Store"));
        // The answer is stored verbatim and dated today, so a restart today makes no request.
        assertEquals(json, Prefs.getString(app, "last_responce_data", ""));
        assertEquals(day(0), Prefs.getString(app, "last_pesponce_update_date", ""));
        // ad_data lands under the key "add_data".
        assertEquals(3, Prefs.getInt(app, "add_data", 0));
        assertEquals("gb", Prefs.getString(app, "google_banner_id", ""));
        // A null id from the answer and an absent one both leave the app's default strings in
        // place.
        assertEquals("ADMOB_INTERSTITIAL_ID_PLACEHOLDER", Prefs.getString(app, "google_interstitial_id", ""));
        assertEquals("ADMOB_NATIVE_ID_PLACEHOLDER", Prefs.getString(app, "google_native_id", ""));
        assertEquals("fn", Prefs.getString(app, "facebook_native_id", ""));
        assertEquals(9, Prefs.getInt(app, "interstitial_position", 0));
        assertEquals(6, Prefs.getInt(app, "direct_position", 0));
        assertEquals(2, Prefs.getInt(app, "rotate_position", 0));
        // Numeric flags become booleans: rotate_data 1 gives true, show_progress 0 gives false.
        assertTrue(Prefs.getBoolean(app, "rotate_data", false));
        assertFalse(Prefs.getBoolean(app, "show_progress", true));
        assertTrue(Prefs.getBoolean(app, "direct_add", false));
        assertEquals("7", Prefs.getString(app, "category_id", ""));
        assertEquals("{}", Prefs.getString(app, "meta_data", ""));

        // Of the three related entries, the app itself and the installed package are dropped,
        // leaving only "Other".
        RecyclerView list = (RecyclerView) home.findViewById(R.id.list_more_apps);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Other", ((TextView) list.getChildAt(0).findViewById(R.id.txt_moreapps)).getText().toString());

        // back from the system settings (222) the cached answer is applied again: each app still shows once
        home.onActivityResult(222, Activity.RESULT_CANCELED, null);
        // Applying the cached answer again must replace the list, not append to it; the count
        // stays at 1.
        TestSupport.run(1100);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /** Rule: a cached answer of today is applied with no request; a stale or empty cache is refreshed. */
    @Test
    public void oneRequestADay() throws Exception {
        // "none" differs from both answers, so the check below shows the cached answer was
        // applied.
        Prefs.putString(app, "category_id", "none");
        server = new ConfigServer(OLD.replace("old", "new"));
        cache(OLD, day(0));
        // The cache is dated today: no request is made and the category comes from the cache.
        start(server.getUrl(), false);
        assertEquals(0, server.getRequestCount());
        assertEquals("old", Prefs.getString(app, "category_id", ""));

        // A cache dated yesterday causes one request; the new answer is applied and the date moves
        // to today.
        cache(OLD, day(-1));
        start(server.getUrl(), true);
        assertEquals(1, server.getRequestCount());
        assertEquals("new", Prefs.getString(app, "category_id", ""));
        assertEquals(day(0), Prefs.getString(app, "last_pesponce_update_date", ""));

        // An empty cache is refreshed even when dated today, which raises the count to 2.
        cache("", day(0));
        start(server.getUrl(), true);
        assertEquals(2, server.getRequestCount());
        assertEquals(OLD.replace("old", "new"), Prefs.getString(app, "last_responce_data", ""));
    }

    /** Rule: an answer with code false, an empty body or an HTTP error keeps the old cache. */
    @Test
    public void badAnswerKeepsTheCache() throws Exception {
        Prefs.putString(app, "category_id", "old");
        cache(OLD, day(-1));
        // An answer with code false is fetched but nothing from it is stored.
        refresh(OLD.replace("true", "false").replace("old", "new"));
        assertEquals(1, server.getRequestCount());
        assertCacheKept();
        // This server is stopped here because refresh overwrites the field, and stopServer only
        // stops the last one.
        server.stop();

        refresh("");
        // The count is kept per server, so the new empty-body server also reads 1.
        assertEquals(1, server.getRequestCount());
        assertCacheKept();

        // Port 0 lets the system pick a free port. The handler answers 500 with length -1, meaning
        // no body.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        try {
            // This server is not kept in the field, so try/finally stops it. answered is asserted
            // because start never fails by itself.
            start("http://127.0.0.1:" + failing.getAddress().getPort() + "/", true);
            assertTrue(answered());
            assertCacheKept();
        } finally {
            failing.stop(0);
        }
    }

    /** Rule: a newer version shows the update dialog; type 2 finishes on both buttons; Update opens the url or the store page. */
    @Test
    public void updateDialogTypes() {
        // A cached version of 1 is not newer, so no dialog appears, whatever is_update says.
        cache("{\"code\":true,\"current_app_version\":1,\"is_update\":2}", day(0));
        start(NOWHERE, false);
        assertNull(ShadowDialog.getLatestDialog());

        // Type 1 Later keeps the screen open; type 1 Update with a URL opens that URL and also
        // stays.
        assertFalse(update(1, "", DialogInterface.BUTTON_NEGATIVE).isFinishing());
        SplashActivity home = update(1, "https://example.com/new.apk", DialogInterface.BUTTON_POSITIVE);
        assertFalse(home.isFinishing());
        assertEquals("https://example.com/new.apk", shadowOf(home).getNextStartedActivity().getDataString());

        // Type 2 finishes the screen on either button; with an empty URL, Update opens the store
        // page for the package.
        assertTrue(update(2, "", DialogInterface.BUTTON_NEGATIVE).isFinishing());
        home = update(2, "", DialogInterface.BUTTON_POSITIVE);
        assertTrue(home.isFinishing());
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
    }

    /** Rule: the parsed answers, their related apps and pixel effects included, serialize whole. */
    @Test
    public void parsedAnswersSerialize() throws Exception {
        String effects = "{\"pixel_effects\":[{\"frame_mode\":\"DST_IN\"}]}";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Writing all three objects fails with NotSerializableException if any nested class is not
        // Serializable; they are read back in the same order they were written.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new Gson().fromJson("{\"related\":[{\"package_name\":\"a.b\"}]}", ResponseApp.class));
            out.writeObject(new Gson().fromJson(effects, MetaDataCategory.class));
            out.writeObject(new Gson().fromJson(effects, PixelEffectCategory.class));
        }
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals("a.b", ((ResponseApp) in.readObject()).moreAppDatas.get(0).package_name);
        assertEquals("DST_IN", ((MetaDataCategory) in.readObject()).pixelEffectDatas.get(0).frame_mode);
        assertEquals("DST_IN", ((PixelEffectCategory) in.readObject()).pixelEffectDatas.get(0).frame_mode);
    }
}

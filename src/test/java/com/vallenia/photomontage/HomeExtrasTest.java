/*
 * Tests the home screen's rate prompt, share and feedback buttons, offline dialog and back-press
 * guard. Each test starts with a cached answer dated today and a closed config URL, so no refresh
 * request is made unless a test clears the cache. Helpers click views by their visible text, click
 * dialog buttons and idle the looper, and cycle the same controller through pause and resume. The
 * rate counter is read straight from the "rateus_count" pref.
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.vallenia.photomontage.util.ExitGuard;
import com.vallenia.photomontage.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

import configserver.ConfigServer;
import photomontage.pixeleffect.photoeditor.bleedingpixels.R;

/** Job 11: the home screen's rate prompt, rate/share/feedback buttons, connection dialog and exit guard. */
@RunWith(RobolectricTestRunner.class)
public class HomeExtrasTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<SplashActivity> controller;

    /**
     * A cached answer dated today means start sends no request; the URL points at a closed
     * loopback port.
     */
    @Before
    public void cacheTodaysConfig() {
        Prefs.putString(app, "config_server_url", "http://127.0.0.1:9/");
        Prefs.putString(app, "last_responce_data", "{\"code\":true}");
        Prefs.putString(app, "last_pesponce_update_date", Prefs.formatDate(new Date().getTime(), "dd-MM-yyyy"));
    }

    /**
     * The controller is kept so that resume can cycle this same screen.
     */
    private SplashActivity start() {
        controller = Robolectric.buildActivity(SplashActivity.class).setup();
        TestSupport.run(1100);
        return controller.get();
    }

    /**
     * Clicks the first view showing this text; if no view shows it, get(0) throws
     * IndexOutOfBoundsException.
     */
    private static void click(Activity home, int text) {
        ArrayList<View> views = new ArrayList<>();
        home.getWindow().getDecorView().findViewsWithText(views, home.getString(text), View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns 0 when the pref is missing; -1 means the user chose to rate.
     */
    private int rateCount() {
        return Prefs.getInt(app, "rateus_count", 0);
    }

    /** Resumes the screen and lets the 3 s rate check run; returns the prompt if one shows. */
    private AlertDialog resume() {
        // Dialogs are reset so the returned one comes from this resume; the result is null when no
        // prompt shows.
        ShadowDialog.reset();
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Job 11: rate us, share app and feedback, online, open the store, the share chooser and the mail intent. */
    @Test
    public void rateShareAndFeedback() {
        SplashActivity home = start();
        ShadowActivity shadow = shadowOf(home);

        click(home, R.string.lbl_rate_us);
        assertEquals(-1, rateCount());
        assertEquals("market://details?id=" + app.getPackageName(), shadow.getNextStartedActivity().getDataString());

        click(home, R.string.lbl_share_app);
        // Share opens a chooser whose EXTRA_INTENT wraps the ACTION_SEND carrying the store link.
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + app.getPackageName()));

        click(home, R.string.lbl_feedback);
        // Feedback starts a mail for result with request code 108, addressed to the support
        // mailbox.
        ShadowActivity.IntentForResult mail = shadow.getNextStartedActivityForResult();
        assertEquals(108, mail.requestCode);
        assertEquals(Intent.ACTION_SEND, mail.intent.getAction());
        assertEquals("support@example.com", mail.intent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Feedback for Android " + home.getString(R.string.app_name) + " downloaded from Google Play Store",
                mail.intent.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** Rule: the fifth resume shows the rate prompt; Rate stores -1 and opens the store, Later and dismiss reset to 0. */
    @Test
    public void ratePromptCount() {
        start();
        // Each resume adds one: start gives 1 and three resumes give 4. The fifth resume shows the
        // prompt and resets the count to 0.
        for (int i = 0; i < 3; i++) {
            assertNull(resume());
        }
        assertEquals(4, rateCount());
        AlertDialog prompt = resume();
        assertTrue(prompt.isShowing());
        assertEquals(0, rateCount());

        // A resume while the prompt is still up counts to 1; Later resets it to 0.
        controller.pause().resume();
        assertEquals(1, rateCount());
        click(prompt, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, rateCount());

        // Setting 4 makes the next resume show the prompt. Dismissing it also resets the count to
        // 0, even after another resume raised it to 1.
        Prefs.putInt(app, "rateus_count", 4);
        prompt = resume();
        controller.pause().resume();
        prompt.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rateCount());

        Prefs.putInt(app, "rateus_count", 4);
        // Rate stores -1 and opens the store; after that, resumes leave -1 and show no prompt.
        click(resume(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(-1, rateCount());
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(controller.get()).getNextStartedActivity().getDataString());
        assertNull(resume());
        assertEquals(-1, rateCount());
    }

    /** Rule: offline, a button shows the connection dialog; Settings opens the system settings (222), after which the refresh runs again. */
    @Test
    public void offlineConnectionDialog() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // No active network makes the screen treat itself as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ConfigServer server = new ConfigServer("{\"code\":true}");
        try {
            Prefs.putString(app, "config_server_url", server.getUrl());
            // With an empty cache a refresh is due, yet the count below stays 0 while offline.
            Prefs.putString(app, "last_responce_data", "");
            SplashActivity home = start();
            click(home, R.string.lbl_feedback);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(home.getString(R.string.msg_connection_not_available),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            click(dialog, DialogInterface.BUTTON_POSITIVE);
            ShadowActivity.IntentForResult settings = shadowOf(home).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_SETTINGS, settings.intent.getAction());
            assertEquals(222, settings.requestCode);
            assertEquals(0, server.getRequestCount());

            // Once the network is back, the result from settings (222) runs the refresh. The loop
            // polls up to 100 times until the answer is cached.
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            shadowOf(home).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            for (int i = 0; i < 100 && Prefs.getString(app, "last_responce_data", "").isEmpty(); i++) {
                TestSupport.run(100);
            }
            assertEquals(1, server.getRequestCount());
            assertEquals("{\"code\":true}", Prefs.getString(app, "last_responce_data", ""));
        } finally {
            server.stop();
        }
    }

    /** Rule: the first back shows the exit message and stays; a second within 3 s finishes with RESULT_OK; after 3 s it re-arms. */
    @Test
    public void exitGuard() {
        // Arming the guard with 0 before start makes the first back press below count as a first
        // press.
        ExitGuard.arm(0);
        SplashActivity home = start();
        home.onBackPressed();
        assertFalse(home.isFinishing());
        assertEquals(home.getString(R.string.exit_msg), ShadowToast.getTextOfLatestToast());

        // After 3001 ms the window has closed, so this press again only shows the message, the
        // second toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3001));
        home.onBackPressed();
        assertFalse(home.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());

        // 2900 ms after the last press is inside 3 s, so the screen finishes with RESULT_OK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        home.onBackPressed();
        assertTrue(home.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(home).getResultCode());
    }
}

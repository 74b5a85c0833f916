/*
 * Boots the app from its manifest and checks what start-up leaves behind: the application class,
 * the seeded preferences, the image loader, the daily alarm and the crash handler. It then opens
 * the launcher activity and checks the home screen's buttons, its more-apps list and its hidden
 * action bar.
 */
package com.vallenia.photomontage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.vallenia.photomontage.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import photomontage.pixeleffect.photoeditor.bleedingpixels.R;

/** Job 1: the app starts through its manifest and the launcher shows the home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheHomeScreen() throws Exception {
        // Robolectric creates the application named in the manifest, so this class check proves
        // the manifest's application entry is the one that ran.
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        assertTrue(Prefs.getString(app, "USER_AGENT", "").length() > 0);
        assertTrue(ImageLoader.getInstance().isInited());

        // Resolved by the package manager from the manifest's launcher filter, so the home screen
        // is opened the way a launcher would open it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        SplashActivity home = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();

        assertTrue(home.findViewById(R.id.img_camera).isShown());
        assertTrue(home.findViewById(R.id.img_gallery).isShown());
        assertTrue(home.findViewById(R.id.img_my_work).isShown());
        assertTrue(home.findViewById(R.id.plus_one_standard_button).isShown());
        assertTrue(((RecyclerView) home.findViewById(R.id.list_more_apps)).getAdapter() != null);
        assertTrue(!home.getSupportActionBar().isShowing());

        // default ad settings seeded
        assertEquals(2, Prefs.getInt(app, "add_data", -1));
        // The reads fall back to 0 here and to -1 above, so only values written at start-up can
        // pass.
        assertEquals(7, Prefs.getInt(app, "interstitial_position", 0));
        assertEquals(5, Prefs.getInt(app, "direct_position", 0));
        assertEquals(4, Prefs.getInt(app, "rotate_position", 0));
        assertEquals("ADMOB_BANNER_ID_PLACEHOLDER", Prefs.getString(app, "google_banner_id", ""));
        assertTrue(Prefs.getString(app, "screen_information", "").startsWith(" ("));
        // the daily notification is armed
        AlarmManager alarms = (AlarmManager) app.getSystemService(Application.ALARM_SERVICE);
        // The AlarmManager shadow records scheduled alarms; any pending one passes.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof com.vallenia.photomontage.util.CrashHandler);
        assertEquals(View.VISIBLE, home.findViewById(R.id.img_camera).getVisibility());
    }
}

/*
 * Drives the local-notification chain under Robolectric: the launcher screen's lifecycle schedules
 * a daily alarm, the alarm receiver re-arms it and hands the work to an intent service under a
 * wake lock, and that service posts a notification that opens the splash screen. The second test
 * enters through the boot receiver instead. It shows that a "send_push" preference set to false
 * cancels the alarm, disables the boot receiver and leaves the service posting nothing. Both tests
 * read the alarm, notification and package managers held in fields, and wait with TestSupport.run
 * before they inspect posted notifications.
 */
package com.vallenia.photomontage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.android.localnotifyservice.AlarmReceiver;
import com.android.localnotifyservice.DeviceBootReceiver;
import com.android.localnotifyservice.NotificationLocalService;
import com.vallenia.photomontage.util.AdUtils;
import com.vallenia.photomontage.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import photomontage.pixeleffect.photoeditor.bleedingpixels.R;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The shadow records alarms instead of firing them, so the tests can peek at what was
     * scheduled and fire it by hand.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final PackageManager pm = app.getPackageManager();
    /**
     * The boot receiver's component, whose enabled state shows whether the chain will survive a
     * reboot.
     */
    private final ComponentName boot = new ComponentName(app, DeviceBootReceiver.class);

    /** Job 14: the launcher arms the alarm; firing it re-arms and posts the notification that opens home. */
    @Test
    public void dailyAlarmPostsTheNotification() {
        // The lifecycle runs all the way to destroy, so the assertions below show that the alarm
        // stays scheduled after the screen is gone.
        Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The trigger must be at least 23 hours ahead, i.e. later than now plus 82,800,000 ms,
        // which holds for a next-day time.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 23 * 3600000L);
        // "N/A" is only the lookup default, so any other value proves the scheduler stored a
        // REPEAT_TIME.
        assertFalse(Prefs.getString(app, "REPEAT_TIME", "N/A").equals("N/A"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(boot));

        // Fires the receiver directly with the intent the alarm's PendingIntent saved, as the
        // system would deliver it.
        new AlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        Intent work = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationLocalService.class.getName(), work.getComponent().getClassName());
        // The receiver takes a wake lock before starting the service, and the service has released
        // it by the check after handleIntent.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Still exactly one alarm, but a different object from the one fired, so the receiver
        // replaced the alarm rather than adding a second one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertNotSame(alarm, alarms.peekNextScheduledAlarm());

        NotificationLocalService service = Robolectric.buildIntentService(NotificationLocalService.class, work)
                .create().handleIntent().get();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Lets the service's delayed post happen before the notification list is read.
        TestSupport.run(5500);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.app_name), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.BigTextStyle.class.getName(), shown.extras.getString(Notification.EXTRA_TEMPLATE));
        // The expected body is passed through AdUtils.formatText, so the test compares against the
        // same transformation the service applies.
        assertEquals(AdUtils.formatText(app.getString(R.string.default_notification_text)),
                shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Intent[] opens = shadowOf(shown.contentIntent).getSavedIntents();
        // The content intent must wrap exactly one intent, the one that opens the splash screen.
        assertEquals(1, opens.length);
        Intent open = opens[0];
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        // Both the extra's key and its value are "notify_open", which tells the splash screen that
        // it was opened from the notification.
        assertEquals("notify_open", open.getStringExtra("notify_open"));
        assertFalse(Prefs.getString(app, "APP_NOTIFY_DATA_GENERATED", "N/A").equals("N/A"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** Job 14: a boot re-arms the alarm; "send_push" false cancels it, disables the boot receiver, posts nothing. */
    @Test
    public void bootRearmsAndSendPushOffEndsTheChain() {
        Intent booted = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // No receiver answers BOOT_COMPLETED until the boot receiver has run once, and exactly one
        // answers afterwards.
        assertEquals(0, pm.queryBroadcastReceivers(booted, 0).size());
        new DeviceBootReceiver().onReceive(app, booted);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(1, pm.queryBroadcastReceivers(booted, 0).size());

        Prefs.putBoolean(app, "send_push", false);
        // A second boot with push turned off must undo the re-arm done by the first boot.
        new DeviceBootReceiver().onReceive(app, booted);
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(boot));
        // A bare intent reaches the service here, as a stale alarm would, and the service must
        // still post nothing.
        NotificationLocalService service = Robolectric.buildIntentService(NotificationLocalService.class,
                new Intent(app, NotificationLocalService.class)).create().handleIntent().get();
        TestSupport.run(200);
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}

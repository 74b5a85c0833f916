/*
 * Keeps a one-shot wake-up alarm going that starts NotificationLocalService. Each time the alarm
 * fires, onReceive starts the service while holding a wake lock, then calls scheduleRepeat.
 * scheduleRepeat cancels the current alarm and, if the "send_push" preference is on (default
 * true), sets the next alarm and enables DeviceBootReceiver. cancelRepeat both clears the alarm
 * and disables that boot receiver, so with the preference off neither is left in place.
 */
package com.android.localnotifyservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.vallenia.photomontage.util.Logger;
import com.vallenia.photomontage.util.Prefs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AlarmReceiver extends WakefulBroadcastReceiver {
    private String tag = getClass().getSimpleName();
    /**
     * Cached per receiver instance; cancelRepeat creates it and pendingIntent when they are null,
     * so it also works on a fresh receiver.
     */
    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent background = new Intent(context, NotificationLocalService.class);
        // startWakefulService holds a wake lock until the service calls completeWakefulIntent.
        startWakefulService(context, background);
        scheduleRepeat(context);
    }

    public void scheduleRepeat(Context context) {
        String repeatTime = Prefs.getString(context, "REPEAT_TIME", "N/A");
        Logger.debug(tag, "notification service previous repeated " + repeatTime);

        // Cancelling first leaves at most one pending alarm; it also disables the boot receiver,
        // which is re-enabled below only when a new alarm is set.
        cancelRepeat(context);
        try {
            if (Prefs.getBoolean(context, "send_push", true)) {
                alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent alertIntent = new Intent(context, AlarmReceiver.class);
                // Request code 0, the same target class and flags 0 match the PendingIntent built
                // in cancelRepeat, so cancel finds this alarm.
                pendingIntent = PendingIntent.getBroadcast(context, 0, alertIntent, 0);

                int timeout = 1;

                long alarmTriggerTime = Prefs.nextTriggerTime(timeout);

                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss.SSS aa", Locale.getDefault());
                String formattedTime = sdf.format(new Date(alarmTriggerTime));
                Logger.debug(tag, "notification service is repeated " + formattedTime);
                Prefs.putString(context, "REPEAT_TIME", formattedTime);

                // set() fires once; repetition comes from onReceive calling scheduleRepeat again.
                alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTriggerTime, pendingIntent);

                ComponentName receiver = new ComponentName(context, DeviceBootReceiver.class);
                PackageManager pm = context.getPackageManager();

                pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            }

        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public void cancelRepeat(Context context) {
        try {
            if (alarmManager == null) {
                alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                Intent alertIntent = new Intent(context, AlarmReceiver.class);
                pendingIntent = PendingIntent.getBroadcast(context, 0, alertIntent, 0);
            }
            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
            }

            ComponentName receiver = new ComponentName(context, DeviceBootReceiver.class);
            PackageManager pm = context.getPackageManager();

            // DONT_KILL_APP keeps the running process alive while the component state changes.
            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);


        } catch (Exception e) {
            Logger.error(e);
        }
    }
}

package com.android.localnotifyservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Re-arms the daily notification alarm after a boot. AlarmReceiver enables this receiver while an
 * alarm is armed and disables it when the chain ends.
 */
public class DeviceBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other broadcasts are ignored; only a completed boot re-arms the alarm, since alarms do
        // not survive a reboot.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            new AlarmReceiver().scheduleRepeat(context);
        }
    }
}

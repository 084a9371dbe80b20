package com.alsavio.fitnessfamily.Managers.Alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms WakefulIntentService schedules and hands each to the listener registered
 * under its name.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        WakefulIntentService.AlarmListener listener = WakefulIntentService.getListener(intent.getStringExtra("AlarmListener"));
        if (listener != null) {
            listener.sendWakefulWork(context);
        }
    }
}

/*
 * Schedules a single workout alarm that fires a fixed delay after this listener is created, and
 * sends the wakeful work to WorkoutTimerService with the given work type.
 */
package com.alsavio.fitnessfamily.Managers.Alarms;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import com.alsavio.fitnessfamily.Helpers.Log;

public class WorkoutListener implements WakefulIntentService.AlarmListener {

    private long timeToAlarm;
    private String typeOfWork;

    public WorkoutListener(String typeOfWork, long timeToAlarm){

        // The delay becomes an absolute elapsed-realtime moment here, so scheduling later still
        // fires at the same moment; 30000 gives now plus 30 seconds.
        this.timeToAlarm=SystemClock.elapsedRealtime()+timeToAlarm;
        this.typeOfWork=typeOfWork;
        // Integer division truncates the logged value, so 90500 logs 90 seconds.
        Log.i(typeOfWork+" will set Alarm to " + timeToAlarm/1000 + " seconds from now");
    }

    @Override
    public long getMaxAge() {
        return(0);
    }

    @Override
    public void sendWakefulWork(Context ctxt) {

        // The work type becomes the intent extra that WorkoutTimerService switches on.
        WakefulIntentService.sendWakefulWork(ctxt, WorkoutTimerService.class, typeOfWork);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void scheduleAlarms(AlarmManager mgr, PendingIntent pi, Context context) {
        // From API 19 on, setExact keeps the alarm from being batched and wakes the device. Older
        // releases use setRepeating with a 0 interval, waking the device too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeToAlarm, pi);
        } else {
            mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeToAlarm, 0, pi);
        }
    }
}

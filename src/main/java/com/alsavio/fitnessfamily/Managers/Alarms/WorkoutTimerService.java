/*
 * Reacts on the wake-locked worker thread that the base class provides, choosing an action from
 * the work type extra that sendWakefulWork put on the intent.
 */
package com.alsavio.fitnessfamily.Managers.Alarms;

import android.content.Intent;

import com.alsavio.fitnessfamily.Helpers.Log;
import com.alsavio.fitnessfamily.Managers.RunningManager;
import com.alsavio.fitnessfamily.Managers.SoundManager;

/**
 * Handles workout alarms: advances the workout, plays the halfway sound
 * or plays a motivational sound.
 */
public class WorkoutTimerService extends WakefulIntentService {

    public WorkoutTimerService() {
        super("WorkoutTimerService");

    }

    @Override
    protected void doWakefulWork(Intent intent) {

        String typeOfWork=intent.getStringExtra(ALARM_WORK_TYPE);

        Log.i("AlarmReceiver_test" + typeOfWork);

        // Type names are compared without regard to case.
        if(ALARM_WORKOUT_TIMER.equalsIgnoreCase(typeOfWork)){
            RunningManager.sharedInstance().skipForward();
        }else if(ALARM_HALF_WAY.equalsIgnoreCase(typeOfWork)){
            SoundManager.sharedInstance().playSoundWithWorkout(null, SoundManager.SoundManagerStandaloneSoundType.SoundManagerStandaloneSoundTypeHalfway);
        }else if(typeOfWork.toLowerCase().contains("feedback")){
            SoundManager.sharedInstance().playMotivationalSound(typeOfWork);
        }

    }

}

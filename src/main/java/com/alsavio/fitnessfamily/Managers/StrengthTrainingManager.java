/*
 * Runs a workout as an ordered walk through its activitiesArray, with one shared instance.
 * setupWorkout must come first: it resets state, stores the workout, picks the first activity and
 * marks the manager as in a workout, and startWorkout then starts that activity. startActivity
 * plays the activity's sound through SoundManager and, for time-based activities, arms a
 * "workoutTimer" alarm through WakefulIntentService. finishedActivity and skipForward advance to
 * the next activity; after the last one the finished cue plays, the delegate is told, and
 * resetManager clears all state. Pausing is allowed only for Stretching and Rest and shifts
 * startDate on resume.
 */
package com.alsavio.fitnessfamily.Managers;

import com.alsavio.fitnessfamily.DataModel.ActivityData;
import com.alsavio.fitnessfamily.DataModel.WorkoutInfo;
import com.alsavio.fitnessfamily.Helpers.FitnessApplication;
import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Helpers.Log;
import com.alsavio.fitnessfamily.Helpers.WorkoutManagerDelegate;
import com.alsavio.fitnessfamily.Managers.Alarms.WakefulIntentService;
import com.alsavio.fitnessfamily.Managers.Alarms.WorkoutListener;

import java.util.Date;

public class StrengthTrainingManager implements WorkoutManager {

    public static final String TAG = "StrengthTrainingManager";

    private static StrengthTrainingManager instance = null;

    private WorkoutInfo currentWorkout;
    private ActivityData currentActivity = null;
    DataManager dataManager;
    SoundManager soundManager;
    /**
     * Set by startActivity and cleared by finishedActivity and resetManager; startWorkout does
     * nothing while it is set.
     */
    private boolean nowActive;
    /**
     * Set by setupWorkout and cleared by resetManager; startActivity and finishedActivity do
     * nothing without it.
     */
    private boolean isInWorkout;
    private boolean isPaused;
    /**
     * Moment the current pause began; resumeWorkout uses it to work out how long the pause lasted.
     */
    private Date pauseDate;
    private WorkoutManagerDelegate delegate;
    /**
     * Start of the current activity, moved forward by each pause's length so that elapsed time
     * leaves out paused time.
     */
    public Date startDate;

    private StrengthTrainingManager() {
        soundManager = SoundManager.sharedInstance();
        dataManager = DataManager.sharedInstance();
    }

    public static StrengthTrainingManager sharedInstance() {
        if (instance == null) {
            instance = new StrengthTrainingManager();
        }
        return instance;
    }

    @Override
    public void setDelegate(WorkoutManagerDelegate workoutDelegate) {
        delegate = workoutDelegate;
    }

    @Override
    public void setupWorkout(WorkoutInfo nextWorkout) {
        // A null workout is ignored and leaves the current state untouched; otherwise the old
        // state is reset before the new workout is stored.
        if (nextWorkout != null) {
            this.resetManager();
            currentWorkout = nextWorkout;
            // Pick the first Activity while setting up so
            // we always have a starting activity to follow
            // Does not mean it should start any execution at this point
            if (currentWorkout.activitiesArray != null && currentWorkout.activitiesArray.size() > 0) {
                currentActivity = currentWorkout.activitiesArray.get(0);
            }
            isInWorkout = true;
            Log.i(TAG, "Workout Manager is ready for action");
        }
    }

    @Override
    public void startWorkout() {
        // Check to see if it is NOT already running activity, and that the workout has one
        if (!nowActive && currentActivity != null) {
            startActivity(currentActivity);
        }
    }

    @Override
    public void skipBack() {
        Log.i(TAG, "Skip Back");
        // previousActivity never goes before the first activity, so skipping back from the first
        // restarts it.
        ActivityData prev = previousActivity();
        if (prev != null) {
            startActivity(prev);
        }
    }

    @Override
    public void skipForward() {
        Log.i(TAG, "Skip Forward");
        ActivityData next = nextActivity();
        // Ending needs both no next activity and the current one being last; if the current
        // activity is not in the array, neither branch runs.
        if (next == null && isLastActivity()) {
            // Played before completeWorkout because its reset sets currentWorkout to null, and the
            // finished cue is resolved from the workout.
            this.playFinishSoundWithActivity(currentActivity);
            this.completeWorkout();
        }
        else if (next != null) {
            startActivity(next);
        }
    }

    @Override
    public void completeWorkout() {
        // The delegate is called before the reset so it receives the workout and not null.
        if (delegate != null) {
            delegate.didCompleteActiveWorkout(currentWorkout);
        }
        this.resetManager();
    }

    /**
     * e.g. with 5 activities and the current one at index 4, 4 + 1 >= 5 gives true. With no
     * current activity the index is -1, which counts as last only for an empty array.
     */
    boolean isLastActivity() {
        int currentActivityIndex = this.currentActivityIndex();
        if (currentActivityIndex + 1 >= currentWorkout.activitiesArray.size()) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Does nothing unless a workout is set up; starting an activity also clears any pause. The old
     * alarm is cancelled first, so only the current activity's timer can fire.
     */
    public void startActivity(ActivityData next) {
        if (currentWorkout != null && isInWorkout) {
            Log.i(TAG, "Starting Activity: " + next.activityID + "  type=" + next.activityType+ " value=" + next.value);
            currentActivity = next;
            // Now active, we are playing an activity
            nowActive = true;
            startDate = new Date();
            if (isPaused) {
                pauseDate = null;
                isPaused = false;
            }
            this.cancelActivityTimer();
            if (dataManager.isTimeBasedActivity(currentActivity)) {
                // value is taken as seconds here; setActivityTimer converts it to milliseconds.
                this.setActivityTimer(currentActivity.value.floatValue());
                this.scheduleNotificationForActivity(currentActivity);
            }
            else if (dataManager.isStrengthActivityType(currentActivity.activityType)) {
                // a count-based activity
            }
            else {
                Log.i(TAG, "#-Activity type not found!-#");
            }
            // Sound and delegate callback run for every started activity, timed or count-based;
            // the callback receives the activity just started.
            soundManager.playSoundWithWorkout(currentWorkout, currentActivity);
            if (delegate != null) {
                delegate.didCompleteCurrentActivity(currentActivity, currentWorkout);
            }
        }
    }

    @Override
    public void stopWorkout() {
        if (delegate != null) {
            delegate.didTerminateActiveWorkout(currentWorkout);
        }
        this.resetManager();
    }

    /**
     * Cancelling the alarm first means no timer outlives the cleared workout.
     */
    public void resetManager() {
        this.cancelActivityTimer();
        currentActivity = null;
        currentWorkout = null;
        isInWorkout = false;
        nowActive = false;
        isPaused = false;
        pauseDate = null;
        startDate = null;
        Log.i(TAG, "Workout manager was reset");
    }

    @Override
    public void pauseWorkout() {
        // Refused when nothing is active, a pause is already running, there is no activity, or the
        // activity is neither Stretching nor Rest.
        if (!nowActive || isPaused || currentActivity == null
                || !(currentActivity.activityType.equals("Stretching") || currentActivity.activityType.equals("Rest"))) {
            Log.i(TAG, "Pause not available");
            return;
        }
        pauseDate = new Date();
        isPaused = true;
        // Without its alarm the activity cannot finish during the pause; resumeWorkout sets a new
        // one for the remaining time.
        this.cancelActivityTimer();
        Log.i(TAG, "Workout Paused");
    }

    @Override
    public void resumeWorkout() {
        if (nowActive && isPaused) {
            Date now = new Date();
            // e.g. started at 0 s, paused at 10 s, resumed at 40 s: diffTime is 30000 ms and
            // startDate moves to 30 s.
            double diffTime = now.getTime() - pauseDate.getTime();
            startDate.setTime((long) (startDate.getTime() + diffTime));
            // Re-arms the timer with what is left of the activity from the shifted startDate, in
            // seconds, e.g. 30 s paused after 10 s gives 20.
            double remainingTime = (startDate.getTime() + currentActivity.value.floatValue() * 1000.0F - now.getTime()) / 1000.0F;
            this.setActivityTimer(remainingTime);
            isPaused = false;
            pauseDate = null;
            Log.i(TAG, "Workout Resumed - remaining time: " + remainingTime);
        } else {
            Log.i(TAG, "Resume not available");
        }
    }

    @Override
    public void finishedActivity() {
        if (isInWorkout && (currentWorkout != null)) {
            // Move on to the next activity
            nowActive = false;
            this.cancelActivityTimer();
            this.skipForward();
        }
    }

    @Override
    public double currentActivityTimeLeft() {
        // -1 means no timed activity is running. Results are in milliseconds, unlike
        // currentActivityDuration, which returns seconds.
        double activityRemainingTime = -1;
        if (startDate != null && nowActive && (currentWorkout != null) && isInWorkout) {
            if (isPaused) {
                // Milliseconds, as in the unpaused branch below: the time left when the pause began.
                activityRemainingTime = currentActivity.value.floatValue() * 1000.0F + (FitnessUtils.timeIntervalSinceNow(startDate) - FitnessUtils.timeIntervalSinceNow(pauseDate));
            }
            else {
                // e.g. value 30 with 12 s elapsed leaves 18000 ms.
                long activityFinishDate  = startDate.getTime() + currentActivity.value.longValue() * 1000L;
                activityRemainingTime = activityFinishDate - System.currentTimeMillis();
            }
        }
        return activityRemainingTime;
    }

    @Override
    public double nextActivityTimeLeft() {
        return 0;
    }

    @Override
    public double timeRemaining() {
        return 0;
    }

    @Override
    public double currentActivityDuration() {
        // Only Stretching and Rest report a duration, in seconds; every other type, or no
        // activity, gives 0.
        if (currentActivity != null && (currentActivity.activityType.equals("Stretching") || currentActivity.activityType.equals("Rest"))) {
            return currentActivity.value.floatValue();
        }
        return 0;
    }

    @Override
    public double timeSinceStart() {
        return 0;
    }

    @Override
    public double totalWorkoutActiveTime() {
        return 0;
    }

    public int currentActivityIndex() {
        if (currentActivity != null) {
            // indexOf matches by equals and returns -1 when the activity is not in the array.
            return currentWorkout.activitiesArray.indexOf(currentActivity);
        }
        else {
            return -1;
        }
    }

    public void scheduleNotificationForActivity(ActivityData activity) {
    }

    public String textForSoundName(String soundName) {
        return "";
    }

    public void cancelActivityTimer() {
        WakefulIntentService.cancelAlarms(FitnessApplication.getContext(), "workoutTimer");
    }

    private void setActivityTimer(double timeInterval) {
        cancelActivityTimer();
        // Seconds to milliseconds, e.g. 20.5 becomes 20500; the cast drops any fraction of a
        // millisecond.
        WakefulIntentService.scheduleAlarms(FitnessApplication.getContext(), new WorkoutListener("workoutTimer", (long) (timeInterval * 1000)),"workoutTimer");
    }

    public void playFinishSoundWithActivity(ActivityData activity) {
        // The cue is chosen from currentWorkout and the standalone finished type alone.
        SoundManager.sharedInstance().playSoundWithWorkout(currentWorkout,
                SoundManager.SoundManagerStandaloneSoundType.SoundManagerStandaloneSoundTypeFinished);
    }

    @Override
    public ActivityData nextActivity() {
        // Returns null at the end of the array, or when there is no current activity or it is not
        // in the array.
        if (currentActivity != null && currentWorkout.activitiesArray != null
                && currentWorkout.activitiesArray.size() > 0) {
            int currentActivityIndex = currentWorkout.activitiesArray.indexOf(currentActivity);
            if (currentActivityIndex != -1) {
                int nextIndex = currentActivityIndex + 1;
                if (currentWorkout.activitiesArray.size() > nextIndex) {
                    return currentWorkout.activitiesArray.get(nextIndex);
                }
            }
        }
        return null;
    }

    @Override
    public ActivityData currentActivity() {
        return currentActivity;
    }

    public ActivityData previousActivity() {
        if (currentActivity != null && currentWorkout.activitiesArray != null
                && currentWorkout.activitiesArray.size() > 0) {
            int currentActivityIndex = currentWorkout.activitiesArray.indexOf(currentActivity);
            if (currentActivityIndex != -1) {
                int prevIndex = currentActivityIndex - 1;
                // From index 0 or 1 this yields the first activity, which is therefore as far back
                // as skipping goes.
                if (prevIndex > 0) {
                    return currentWorkout.activitiesArray.get(prevIndex);
                }
                else {
                    return currentWorkout.activitiesArray.get(0);
                }
            }
        }
        return null;

    }

    @Override
    public ActivityData firstActivity() {
        if (currentWorkout != null && currentWorkout.activitiesArray != null
                && currentWorkout.activitiesArray.size() > 0) {
            return currentWorkout.activitiesArray.get(0);
        }
        return null;
    }

    @Override
    public ActivityData lastActivity() {
        if (currentWorkout != null && currentWorkout.activitiesArray != null
                && currentWorkout.activitiesArray.size() > 0) {
            return currentWorkout.activitiesArray.get(currentWorkout.activitiesArray.size() - 1);
        }
        return null;
    }

    @Override
    public WorkoutInfo currentWorkout() {
        return currentWorkout;
    }

    @Override
    public boolean isResumed() {
        // True whenever no pause is running, including when no workout is set up.
        return !isPaused;
    }

}

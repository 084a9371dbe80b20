/*
 * Runs a timed workout as one shared instance. setupWorkout loads a WorkoutInfo and precomputes
 * the second at which each activity ends. The start, pause, resume and skip calls then move
 * startDate so that time elapsed since it tracks the position in the workout. The current
 * activity's end is marked by a WakefulIntentService alarm tagged "workoutTimer", and halfway and
 * motivational sounds get their own tagged alarms counted from the same start. setupWorkout must
 * run before the other calls, since most of them read currentWorkout without a null check.
 */
package com.alsavio.fitnessfamily.Managers;

import android.util.Log;

import com.alsavio.fitnessfamily.DataModel.ActivityData;
import com.alsavio.fitnessfamily.DataModel.MotivationMessage;
import com.alsavio.fitnessfamily.DataModel.WorkoutInfo;
import com.alsavio.fitnessfamily.Helpers.FitnessApplication;
import com.alsavio.fitnessfamily.Helpers.WorkoutManagerDelegate;
import com.alsavio.fitnessfamily.Managers.Alarms.WakefulIntentService;
import com.alsavio.fitnessfamily.Managers.Alarms.WorkoutListener;

import java.util.ArrayList;
import java.util.Date;

public class RunningManager implements WorkoutManager {

  public final static String TAG = "RunningManager";

  /**
   * Created lazily by sharedInstance and kept for the life of the process, so workout state
   * survives between callers.
   */
  private static RunningManager instance = null;
  /**
   * Effective workout start, moved forward by pauses and reset by skips so that now minus
   * startDate is the elapsed workout time.
   */
  public Date startDate;
  /**
   * Moment the workout was paused, or null when it is not paused.
   */
  public Date pauseDate;
  private WorkoutManagerDelegate delegate;
  private boolean isPaused;
  private boolean nowActive;
  private WorkoutInfo currentWorkout;
  private ActivityData currentActivity;
  /**
   * Seconds left in the current activity when it was paused; resumeWorkout uses it to re-arm the
   * activity timer.
   */
  private Double pausedActivityTimeRemaining;
  private double totalActiveTime;
  /**
   * Entry i is the second, counted from workout start, at which activity i ends.
   */
  private ArrayList<Double> activitySequenceCumulativeDuration = new ArrayList<Double>();


  protected RunningManager() {
    //Exist to defeat instantiation
  }

  public static RunningManager sharedInstance() {
    if (instance == null) {
      instance = new RunningManager();
    }
    return instance;
  }

  public void setDelegate(WorkoutManagerDelegate pDelegate) {
    delegate = pDelegate;
  }

  /**
   * resetManager runs before currentWorkout is replaced, so its alarm cancelling still sees the
   * previous workout's motivational messages, and the cumulative list is emptied before it is
   * rebuilt. With no activities, currentActivity stays null.
   */
  public void setupWorkout(WorkoutInfo workout) {
    resetManager();
    currentWorkout = workout;
    generateActivitySequenceCumulativeDurationArray();
    if (workout.activitiesArray.size() > 0) {
      currentActivity = workout.activitiesArray.get(0);
    }
    this.totalActiveTime = calculateTotalWorkoutActiveTime();
    Log.v(TAG, "\ud83d\udd38\ud83d\udd38\ud83d\udd38\ud83d\udd38\ud83d\udd38\ud83d\udd38\ud83d\udd38\ud83d\udd38\ud83d\udd38\ud83d\udd38\ud83d\udd38\nsetupWorkout\n\ud83d\udd38\ud83d\udd38\ud83d\udd38\ud83d\udd38\ud83d\udd38\ud83d\udd38\ud83d\udd38\ud83d\udd38\ud83d\udd38\ud83d\udd38\ud83d\udd38\ud83d\udd38?");
  }

  public boolean isActivityPaused() {
    return isPaused;
  }

  /**
   * Leaves currentWorkout and delegate in place; only timing state and alarms are cleared.
   */
  public void resetManager() {
    startDate = null;
    pauseDate = null;
    isPaused = false;
    nowActive = false;
    currentActivity = null;
    pausedActivityTimeRemaining = 0.0;
    this.totalActiveTime = 0.0;
    activitySequenceCumulativeDuration = new ArrayList<Double>();
    stopActivityTimer();
    cancelAllNotification();
  }

  public void startWorkout() {
    Log.i(TAG, "\ud83d\udd39\ud83d\udd39\ud83d\udd39\ud83d\udd39\ud83d\udd39Stated Workout\ud83d\udd39\ud83d\udd39\ud83d\udd39\ud83d\udd39\ud83d\udd39");
    nowActive = true;
    if (this.startDate == null) {
      startDate = new Date();
    }
    // Arms the timer for the whole current activity; adjustWorkoutTimersAndMatchingActivity below
    // may replace it with the right activity and remaining time.
    setActivityTimer(currentActivity.value.floatValue());
    addWorkoutNotifications();
    SoundManager.sharedInstance().playSoundWithWorkout(currentWorkout, currentActivity);
    if (pauseDate != null) {
      // Shifts startDate past the time spent paused, then ends the pause, so the same span is not
      // subtracted twice and running time is not taken for a pause later.
      adjustStartDateForPauseDate(pauseDate);
      pauseDate = null;
      isPaused = false;
    }
    // Picks the activity that matches the elapsed time, so starting after a pause or a restart
    // lands mid-workout instead of at the activity's start.
    adjustWorkoutTimersAndMatchingActivity();
    if (delegate != null) {
      delegate.didCompleteCurrentActivity(currentActivity, currentWorkout);
    }
  }

  public void stopWorkout() {
    // The delegate is told before resetManager runs.
    if (this.delegate != null) {
      delegate.didTerminateActiveWorkout(currentWorkout);
    }
    resetManager();
  }

  public void pauseWorkout() {
    if (this.nowActive) {
      pauseDate = new Date();
      // activityEndTime minus now, in milliseconds, converted to seconds. For example, an activity
      // ending 25.5 s from now stores 25.5.
      pausedActivityTimeRemaining = (double) timeIntervalSinceNow(activityEndTime()) / 1000;
      isPaused = true;
      stopActivityTimer();
      cancelAllNotification();
    }
  }

  public void resumeWorkout() {
    if (nowActive && isPaused) {
      // Moves startDate forward by the paused span before re-arming, so elapsed time excludes the
      // pause.
      adjustStartDateForPauseDate(pauseDate);
      setActivityTimer(pausedActivityTimeRemaining);
      isPaused = false;
      pausedActivityTimeRemaining = 0.0;
      addWorkoutNotifications();
    }
  }

  /**
   * Also true before any workout has started, since it only negates isPaused.
   */
  public boolean isResumed() {
    return !isPaused;
  }

  public void skipBack() {
    if (currentActivity != null) {
      double activityDuration = currentActivity.value.floatValue();
      // currentActivityTimeLeft is in milliseconds, so this is seconds into the activity. For a 60
      // s activity with 59 s left, 1 s has passed and the previous activity is chosen; later than
      // 2 s, the current one restarts.
      if (activityDuration - currentActivityTimeLeft() / 1000 < 2) {
        currentActivity = previousActivity();
      }
      int newActivityIndex = currentWorkout.activitiesArray.indexOf(currentActivity);
      // Sets startDate so that elapsed time equals the end of the activity before the new one.
      // With ends [60, 180, 210] and index 2, the start moves 180 s into the past.
      if (newActivityIndex > 0) {
        long cumulativeDuration = activitySequenceCumulativeDuration.get(newActivityIndex - 1).longValue();
        startDate = new Date();
        startDate.setTime(startDate.getTime() - (cumulativeDuration * 1000));
      }
      else {
        startDate = new Date();
      }
      if (currentActivity != null) {
        setActivityTimer(currentActivity.value.floatValue());
        addWorkoutNotifications();
      }
      if (this.delegate != null) {
        delegate.didCompleteCurrentActivity(currentActivity, currentWorkout);
      }
    }
  }

  public void skipForward() {
    int currentActivityIndex = currentActivityIndex();
    if (currentActivityIndex != -1) {
      // Moves startDate so that elapsed time equals the end of the current activity, i.e. the
      // start of the next.
      long cumulativeDuration = activitySequenceCumulativeDuration.get(currentActivityIndex).longValue();
      startDate = new Date();
      startDate.setTime(startDate.getTime() - (cumulativeDuration * 1000));
      currentActivity = nextActivity();
      // When the current activity was the last, skipping forward finishes the workout instead of
      // advancing.
      if ((currentActivityIndex + 1) >= currentWorkout.activitiesArray.size()) {
        SoundManager.sharedInstance().playSoundWithWorkout(currentWorkout, SoundManager.SoundManagerStandaloneSoundType.SoundManagerStandaloneSoundTypeFinished);
        completeWorkout();
      }
      else {
        SoundManager.sharedInstance().playSoundWithWorkout(currentWorkout, currentActivity);
        setActivityTimer(currentActivity.value.floatValue());
        addWorkoutNotifications();
        if (this.delegate != null) {
          delegate.didCompleteCurrentActivity(currentActivity, currentWorkout);
        }
        Log.i(TAG, "didCompleteCurrentActivity");
      }
    }
  }

  public void completeWorkout() {
    nowActive = false;
    if (delegate != null) {
      delegate.didCompleteActiveWorkout(currentWorkout);
    }
    resetManager();
  }

  /**
   * Returns milliseconds until the current activity's end: startDate plus its cumulative end minus
   * now, plus 1. It returns 0 without a start and 1 when the current activity has no index.
   */
  public double currentActivityTimeLeft() {
    double timeLeft = 0;
    if (startDate != null) {
      int curActivityIndex = currentActivityIndex();
      if (curActivityIndex != -1 && curActivityIndex < activitySequenceCumulativeDuration.size()) {
        double cumulativeTime = activitySequenceCumulativeDuration.get(curActivityIndex).doubleValue();
        Date date = new Date();
        date.setTime((long) (date.getTime() - (cumulativeTime * 1000)));
        timeLeft = startDate.getTime() - date.getTime();
      }
      timeLeft++;
    }
    return timeLeft;
  }

  /**
   * Returns the next activity's duration in seconds, or -1 without a current activity. On the last
   * activity nextActivity repeats it, so its own duration is returned.
   */
  public double nextActivityTimeLeft() {
    ActivityData nextActivity = nextActivity();
    double timeLeft = -1.0;
    if (nextActivity != null) {
      timeLeft = nextActivity.value.floatValue();
    }
    return timeLeft;
  }

  /**
   * Total workout length minus whole elapsed seconds. The millisecond interval is divided as a
   * long, so with a 210 s total and 45.7 s elapsed, -45700 / 1000 gives -45 and the result is 165.
   */
  public double timeRemaining() {
    double timeLeft = 0;
    if (startDate != null && this.activitySequenceCumulativeDuration.size() != 0) {
      double cumulativeTime = this.activitySequenceCumulativeDuration.get(this.activitySequenceCumulativeDuration.size() - 1);
      timeLeft += (cumulativeTime + (timeIntervalSinceNow(startDate) / 1000));
    }
    return timeLeft;
  }

  public double currentActivityDuration() {
    return currentActivity != null ? currentActivity.value.floatValue() : 0;
  }

  /**
   * Whole seconds since startDate, truncated by long division, or 0 before start.
   */
  public double timeSinceStart() {
    double timeSinceStart = 0;
    if (startDate != null) {
      timeSinceStart = -(timeIntervalSinceNow(this.startDate) / 1000);
    }
    return timeSinceStart;
  }

  public double totalWorkoutActiveTime() {
    return this.totalActiveTime;
  }

  public void finishedActivity() {


  }

  /**
   * Returns the last activity again when the current one is last, so it is non-null whenever
   * currentActivity is set.
   */
  public ActivityData nextActivity() {
    ActivityData nextActivity = null;
    if (currentActivity != null) {
      int nextActivityIndex = currentWorkout.activitiesArray.indexOf(currentActivity) + 1;
      if (nextActivityIndex < currentWorkout.activitiesArray.size()) {
        nextActivity = currentWorkout.activitiesArray.get(nextActivityIndex);
      }
      else {
        nextActivity = lastActivity();
      }
    }
    return nextActivity;
  }

  public ActivityData currentActivity() {
    return this.currentActivity;
  }

  public ActivityData firstActivity() {
    return currentWorkout.activitiesArray != null && currentWorkout.activitiesArray.size() > 0 ? currentWorkout.activitiesArray.get(0) : null;
  }

  public ActivityData lastActivity() {
    return currentWorkout.activitiesArray != null && currentWorkout.activitiesArray.size() > 0 ? currentWorkout.activitiesArray.get(currentWorkout.activitiesArray.size() - 1) : null;
  }

  public WorkoutInfo currentWorkout() {
    return this.currentWorkout;
  }

  /**
   * Builds running end times: activity values of 60, 120 and 30 seconds give [60, 180, 210]. Entry
   * i is the offset from workout start, in seconds, at which activity i ends. Entries are
   * appended, so the list must be empty first, which resetManager ensures.
   */
  public void generateActivitySequenceCumulativeDurationArray() {
    Double durationSum = new Double(0);
    if (currentWorkout.activitiesArray != null) {
      for (ActivityData activity : currentWorkout.activitiesArray) {
        durationSum += activity.value.doubleValue();
        activitySequenceCumulativeDuration.add(durationSum);
      }
    }
  }

  /**
   * Sums only the activities DataManager reports as active, unlike the cumulative list, which
   * includes every activity.
   */
  public double calculateTotalWorkoutActiveTime() {
    double totalTime = 0;
    if (currentWorkout.activitiesArray != null) {
      for (ActivityData activity : currentWorkout.activitiesArray) {
        if (DataManager.sharedInstance().isActiveActivity(activity)) {
          totalTime += activity.value.doubleValue();
        }
      }
    }
    return totalTime;
  }

  private void stopActivityTimer() {
    WakefulIntentService.cancelAlarms(FitnessApplication.getContext(), "workoutTimer");
  }

  /**
   * Cancelling first keeps a single pending "workoutTimer" alarm; the seconds are converted to
   * milliseconds and truncated.
   */
  private void setActivityTimer(double seconds) {
    WakefulIntentService.cancelAlarms(FitnessApplication.getContext(), "workoutTimer");
    WakefulIntentService.scheduleAlarms(FitnessApplication.getContext(), new WorkoutListener("workoutTimer", (long) (seconds * 1000)), "workoutTimer");
  }

  /**
   * Each alarm is scheduled for its offset from workout start minus elapsed seconds. With halfWay
   * at 105 s and 40 s elapsed, the halfway alarm fires in 65000 ms. Points already passed are
   * skipped.
   */
  private void addWorkoutNotifications() {
    cancelAllNotification();

    boolean setHalfWaySound = false;

    if (this.currentWorkout.halfWay != null && currentWorkout.halfWay.longValue() >= timeSinceStart() && DataManager.sharedInstance().appSettings.isHalfwaySoundEnabled) {
      setHalfWaySound = true;
    }

    if (setHalfWaySound) {
      long halfWaySoundAlertTime = (long) (currentWorkout.halfWay.longValue() - timeSinceStart());
      WakefulIntentService.scheduleAlarms(FitnessApplication.getContext(), new WorkoutListener("halfWayTimer", 1000 * halfWaySoundAlertTime), "halfWayTimer");
    }

    boolean setMotivationSounds = DataManager.sharedInstance().appSettings.isMotivationalSoundsEnabled;
    if (setMotivationSounds) {

      for (MotivationMessage motivation : this.currentWorkout.motivationalMessagesArray) {
        boolean setMotivationalSound = motivation.playTimeFromWorkoutStart != null && motivation.playTimeFromWorkoutStart.longValue() >= timeSinceStart();

        if (setMotivationalSound) {
          long notificationPlayTime = (long) (motivation.playTimeFromWorkoutStart.longValue() - timeSinceStart());
          WakefulIntentService.scheduleAlarms(FitnessApplication.getContext(), new WorkoutListener(motivation.messageIdentifier, 1000 * notificationPlayTime), motivation.messageIdentifier);
        }
      }
    }

  }

  /**
   * The halfway tag is always cancelled; message tags only when a workout is loaded.
   */
  private void cancelAllNotification() {
    WakefulIntentService.cancelAlarms(FitnessApplication.getContext(), "halfWayTimer");
    if (currentWorkout != null) {
      for (MotivationMessage motivation : this.currentWorkout.motivationalMessagesArray) {
        WakefulIntentService.cancelAlarms(FitnessApplication.getContext(), motivation.messageIdentifier);
      }
    }
  }

  /**
   * pDate lies in the past, so diffTime is negative and subtracting it moves startDate later. A
   * pause 30 s ago gives -30000 and shifts the start 30 s forward.
   */
  private void adjustStartDateForPauseDate(Date pDate) {
    double diffTime = timeIntervalSinceNow(pDate);
    startDate.setTime((long) (startDate.getTime() - diffTime));
  }

  /**
   * With ends [60, 180, 210] and 100 s elapsed, i = 0 fails the first check, but 60 ≤ 100 ≤ 180
   * selects activity 1 with 40 s done, arming an 80 s timer. Past 180 s activity 2 is chosen. With
   * a single activity, or past the final end, the loop breaks without jumping.
   */
  private void adjustWorkoutTimersAndMatchingActivity() {
    double totalTimePassed = timeSinceStart();

    if (activitySequenceCumulativeDuration != null) {
      for (int i = 0; i < activitySequenceCumulativeDuration.size(); i++) {
        Double currentDurationSum = activitySequenceCumulativeDuration.get(i);
        Double nextDurationSum = null;
        if (i + 1 < activitySequenceCumulativeDuration.size()) {
          nextDurationSum = activitySequenceCumulativeDuration.get(i + 1);
        }
        if (nextDurationSum == null) {
          Log.i(TAG, "WORKOUT IS FINISHED");
          break;
        }

        if (i == 0 && totalTimePassed < currentDurationSum) {
          jumpToActivity(firstActivity(), totalTimePassed);
          break;
        }

        if (totalTimePassed >= currentDurationSum && totalTimePassed <= nextDurationSum) {
          ActivityData newActivity = currentWorkout.activitiesArray.get(i + 1);
          double timeDiff = totalTimePassed - currentDurationSum;
          jumpToActivity(newActivity, timeDiff);
          break;
        }
      }
    }
  }

  /**
   * time is the seconds already spent in the activity, so the timer is armed for the rest of it.
   */
  private void jumpToActivity(ActivityData activity, double time) {
    if (activity != null) {
      Log.i(TAG, "Jumping to activity" + activity.activityID + "timeInternval:" + time);
      currentActivity = activity;
      stopActivityTimer();
      setActivityTimer(currentActivity.value.floatValue() - time);
    }
    else {
      Log.i(TAG, "CAN'T JUMP TO ACTIVITY");
    }
  }

  /**
   * Absolute end of the current activity, or null when there is none.
   */
  private Date activityEndTime() {
    int curActivityIndex = currentActivityIndex();
    Date date = null;
    if (curActivityIndex != -1) {
      double cumulativeTime = activitySequenceCumulativeDuration.get(curActivityIndex).doubleValue();
      date = new Date();
      date.setTime((long) (startDate.getTime() + (cumulativeTime * 1000)));
      Log.i(TAG, "activityEndTime:" + date);
    }
    return date;
  }

  /**
   * Milliseconds from now until date, negative for past dates, or -1 for null.
   */
  public long timeIntervalSinceNow(Date date) {
    long timeInterval = -1;
    if (date != null) {
      Date today = new Date();
      timeInterval = (int) (date.getTime() - today.getTime());
    }
    return timeInterval;
  }

  /**
   * Uses indexOf, so an activity equal to an earlier entry reports that earlier position.
   */
  public int currentActivityIndex() {
    return currentActivity != null && currentWorkout.activitiesArray != null ? currentWorkout.activitiesArray.indexOf(currentActivity) : -1;
  }

  public ActivityData previousActivity() {
    ActivityData previousActivity;
    if (currentActivity != null && currentWorkout.activitiesArray != null) {
      int prevActivityIndex = currentWorkout.activitiesArray.indexOf(currentActivity) - 1;
      // Index 0 and a current activity at index 0 both fall through to firstActivity, so stepping
      // back from the start stays on the first activity.
      if (prevActivityIndex > 0 && prevActivityIndex < currentWorkout.activitiesArray.size()) {
        previousActivity = currentWorkout.activitiesArray.get(prevActivityIndex);
      }
      else {
        previousActivity = firstActivity();
      }
    }
    else {
      previousActivity = null;
    }
    return previousActivity;
  }

}

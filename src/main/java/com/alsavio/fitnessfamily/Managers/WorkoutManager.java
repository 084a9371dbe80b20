/*
 * Declares the controls and queries for a running workout. A workout is set up, then started,
 * paused, resumed, stopped or completed, and moved between activities with the skip calls. Other
 * methods return the first, last, current and next activity and time figures as doubles.
 */
package com.alsavio.fitnessfamily.Managers;

import com.alsavio.fitnessfamily.DataModel.ActivityData;
import com.alsavio.fitnessfamily.DataModel.WorkoutInfo;
import com.alsavio.fitnessfamily.Helpers.WorkoutManagerDelegate;

public interface WorkoutManager {
    void setupWorkout(WorkoutInfo workout);
    WorkoutInfo currentWorkout();

    /**
     * The delegate is passed as a WorkoutManagerDelegate; what it is notified of depends on the
     * implementation.
     */
    void setDelegate(WorkoutManagerDelegate delegate);
    void startWorkout();
    void stopWorkout();

    void pauseWorkout();
    void resumeWorkout();
    void finishedActivity();

    void skipForward();
    void skipBack();

    void completeWorkout();

    ActivityData lastActivity();
    ActivityData firstActivity();
    ActivityData currentActivity();
    ActivityData nextActivity();



    // Time related methods
    double currentActivityDuration();
    double totalWorkoutActiveTime();

    // Time left in the workout
    double timeRemaining();

    double currentActivityTimeLeft();
    double timeSinceStart();
    double nextActivityTimeLeft();
    boolean isResumed();
}

package com.alsavio.fitnessfamily.Helpers;

import com.alsavio.fitnessfamily.DataModel.ActivityData;
import com.alsavio.fitnessfamily.DataModel.WorkoutInfo;

import java.util.Date;

/**
 * Told by a workout manager as the workout moves on.
 */
public interface WorkoutManagerDelegate {
    void didCompleteCurrentActivity(ActivityData activity, WorkoutInfo workout);

    void didTerminateActiveWorkout(WorkoutInfo workout);

    void didCompleteActiveWorkout(WorkoutInfo workout);

    void didUpdateAdjustedStartDateToDate(Date date);
}

package com.alsavio.fitnessfamily.DataModel;

/**
 * One interval of a workout. value is seconds for time-based types and reps for strength types.
 * equals stays identity: a workout repeats identical intervals, and the managers find the current
 * one with indexOf.
 */
public class ActivityData {
    public Number activityID;
    public String activityType;
    public Number value;
}

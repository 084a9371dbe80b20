/*
 * Plain holder of the current and last bundle, level and workout IDs and the coach and sound
 * preferences, with no behavior of its own.
 */
package com.alsavio.fitnessfamily.DataModel;

public class AppSettings {
    public String currentBundleID;
    public Integer coachGenderType;
    public Integer currentLevelID;
    public Integer currentWorkoutID;
    public String lastBundleID;
    public Integer lastLevelID;
    public Integer lastWorkoutID;
    public Boolean isRemindersEnabled;
    public Boolean isSoundEnabled;
    public Integer coachingSoundType;
    public Boolean isMotivationalSoundsEnabled;
    public Boolean isHalfwaySoundEnabled;
}

package com.alsavio.fitnessfamily.DataModel;

import java.util.ArrayList;

public class WorkoutPlan {
    public enum WorkoutPlanAppType {
        WorkoutPlanAppTypeIsRun,
        WorkoutPlanAppTypeIsStrength,
        WorkoutPlanAppTypeIsGreat
    }
    public String workoutPlanID;
    public String workoutPlanFileName;
    public String workoutPlanName;
    public Number numberOfBadges;
    public Number workoutLevelLimit;
    public String workoutPlanGoal;
    public String workoutActivityType;
    public String upgradeBottomLabelText;
    public String upgradeTopLabelText;
    public String proUpgradeAppID;
    public Boolean isFree;
    public WorkoutPlanAppType appType;
    public ArrayList<LevelData> levelsArray;
}

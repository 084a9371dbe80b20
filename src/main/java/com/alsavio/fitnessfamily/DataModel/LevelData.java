package com.alsavio.fitnessfamily.DataModel;

import java.util.ArrayList;

/**
 * One level of a workout plan; levelID equals the level's index in the plan.
 */
public class LevelData {
    public Integer levelID;
    public String levelName;
    public String levelDifficultyName;
    public ArrayList<WorkoutInfo> workoutsArray;
    public int maxActivityVal;
    public int minActivityVal;
}

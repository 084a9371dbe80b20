/*
 * Holds one workout's badge, level, schedule and texts together with its activities, time
 * breakdowns and motivational messages.
 */
package com.alsavio.fitnessfamily.DataModel;

import com.alsavio.fitnessfamily.Managers.DataManager;

import java.util.ArrayList;

public class WorkoutInfo {

    public String appReferralName;
    public Number badgeID;
    public String badgeName;
    public String motivationSentence;
    public ArrayList<ActivityData> activitiesArray;
    public String ownerAppId;
    public Number workoutID;
    public Number workoutLevelID;
    public String workoutLevelName;
    public String workoutType;
    public String workoutDescription;
    public Number dayNumber;
    public Number weekNumber;
    public Number halfWay;

    public ArrayList<String> timeBreakdownsArray;
    public ArrayList<MotivationMessage> motivationalMessagesArray;

    /**
     * Gives the three lists empty values so callers can add to them; totalWorkoutTime needs a
     * non-null activitiesArray.
     */
    public void init()
    {
        activitiesArray = new ArrayList<>();
        timeBreakdownsArray = new ArrayList<>();
        motivationalMessagesArray = new ArrayList<>();
    }

    /**
     * Adds up the values of the activities DataManager treats as time-based and drops the
     * fraction, so 30.5 and 60.7 give 91.
     */
    public int totalWorkoutTime()
    {
        double totalTime = 0;
        DataManager dm = DataManager.sharedInstance();
        for (ActivityData activity : activitiesArray)
        {
            if (dm.isTimeBasedActivity(activity))
            {
                totalTime = totalTime + activity.value.doubleValue();
            }
        }

        return (int) totalTime;
    }
}

package com.alsavio.fitnessfamily.DataModel;

import com.alsavio.fitnessfamily.Managers.gpsmanager.RunningActivityLocation;

import java.util.ArrayList;
import java.util.Date;

/**
 * One completed workout. Stored as JSON and shared with the other family apps, so the field names
 * are a file format.
 */
public class HistoryData {
    public String historyID;
    public String workoutPlanID;
    public int workoutID;
    public WorkoutInfo workOutInfo;
    public Date completionDate;
    public HealthData healthData;
    public ArrayList<RunningActivityLocation> runLocationPointsArray;

    public HistoryData(WorkoutInfo workoutInfo, HealthData healthData) {
        this(workoutInfo, healthData, new Date());
    }

    public HistoryData(WorkoutInfo workoutInfo, HealthData healthData, Date completionDate) {
        this.workOutInfo = workoutInfo;
        this.workoutID = workoutInfo.workoutID.intValue();
        this.workoutPlanID = workoutInfo.ownerAppId;
        this.healthData = healthData;
        this.completionDate = completionDate;
    }
}

package com.alsavio.fitnessfamily.Managers.gpsmanager;

/**
 * A GPS fix tagged with the type of the workout interval it was recorded in.
 */
public class RunningActivityLocation {
    private String activityType;
    private PointLocation location;

    public String getActivityType() {
        return activityType;
    }

    public void setActivityType(String activityType) {
        this.activityType = activityType;
    }

    public PointLocation getLocation() {
        return location;
    }

    public void setLocation(PointLocation location) {
        this.location = location;
    }
}

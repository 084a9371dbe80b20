package com.alsavio.fitnessfamily.Managers.gpsmanager;

/**
 * A recorded GPS fix: position and its time in milliseconds. Stored inside the history JSON.
 */
public class PointLocation {
    private double latitude;
    private double longitude;
    private long time;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}

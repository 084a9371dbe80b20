package com.alsavio.fitnessfamily.DataModel;

public class HealthData {
    public double kilocaloriesBurnedDuringWorkout;
    public double distanceRunInKilometers;

    public HealthData(double kilocaloriesBurnedDuringWorkout, double distanceRunInKilometers) {
        this.kilocaloriesBurnedDuringWorkout = kilocaloriesBurnedDuringWorkout;
        this.distanceRunInKilometers = distanceRunInKilometers;
    }
}

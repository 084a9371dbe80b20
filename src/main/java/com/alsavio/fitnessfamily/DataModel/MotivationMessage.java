package com.alsavio.fitnessfamily.DataModel;

public class MotivationMessage {
    public String messageIdentifier;
    public String messageText;
    public Number playTimeFromWorkoutStart;
}

package com.alsavio.fitnessfamily.Helpers;

/**
 * The app's logging: info messages, under a fixed tag when none is given.
 */
public class Log {
    private static final String TAG = "Fitness";

    public static void i(String message) {
        i(TAG, message);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, String.valueOf(message));
    }
}

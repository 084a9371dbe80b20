package com.alsavio.fitnessfamily.Helpers;

import android.os.Build;

public class Devices {

    /**
     * The device's maker and model, e.g. "Samsung SM-G900F".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer.substring(0, 1).toUpperCase() + manufacturer.substring(1) + " " + model;
    }
}

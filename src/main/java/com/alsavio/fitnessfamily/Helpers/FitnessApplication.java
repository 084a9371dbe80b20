package com.alsavio.fitnessfamily.Helpers;

import android.app.Application;
import android.content.Context;

import com.alsavio.fitnessfamily.Managers.AnalyticsManager;
import com.alsavio.fitnessfamily.Managers.usermanager.ParseManager;

public class FitnessApplication extends Application {

    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        AnalyticsManager.initConfiguration(this);
        ParseManager.initParse(this);
    }
}

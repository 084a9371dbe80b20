package com.alsavio.fitnessfamily.Helpers;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

/**
 * Started and bound by the workout screen while a workout runs; logs once a minute that it is
 * still running.
 */
public class FitnessService extends Service {

    public class LocalBinder extends Binder {
        public FitnessService getService() {
            return FitnessService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    Handler mHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler();
        mHandler.post(new StillRunningRunnable(this));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}

package com.alsavio.fitnessfamily.Helpers;

import android.text.format.DateUtils;

/**
 * Logs that the service is still running and reschedules itself on the service's handler every minute.
 */
class StillRunningRunnable implements Runnable {

    final FitnessService service;

    StillRunningRunnable(FitnessService service){
        this.service = service;
    }

    @Override
    public void run() {
        Log.i("service still running");
        // Reposts itself, so it keeps running every minute until the handler's callbacks are
        // removed.
        service.mHandler.postDelayed(this, DateUtils.MINUTE_IN_MILLIS);
    }
}

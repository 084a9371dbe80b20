/*
 * Watches a path and broadcasts a FileEventsReceiver intent marking a history change owned by this
 * app's bundle suffix. Nothing is sent while the application context is unavailable.
 */
package com.alsavio.fitnessfamily.Observers;

import android.content.Intent;
import android.os.FileObserver;

import com.alsavio.fitnessfamily.Helpers.FitnessApplication;
import com.alsavio.fitnessfamily.Helpers.FitnessConsts;

public class HistoryObserver extends FileObserver {

    public HistoryObserver(String path) {
        super(path);
    }

    @Override
    public void onEvent(int event, String path) {

        if(FitnessApplication.getContext() != null) {
            // The event must equal CLOSE_WRITE exactly, so only a file closed after writing
            // counts, not writes still in progress.
            if (event == FileObserver.CLOSE_WRITE) {
                Intent i = new Intent(FileEventsReceiver.FILTER);
                i.putExtra(FileEventsReceiver.KEY_FILE_OWNER_APP, FitnessConsts.kBundleIDSuffix);
                i.putExtra(FileEventsReceiver.KEY_FILE_TYPE, FileEventsReceiver.KEY_FILE_TYPE_HISTORY);

                FitnessApplication.getContext().sendBroadcast(i);
            }
        }

    }
}

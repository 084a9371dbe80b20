/*
 * Receives broadcasts announcing that an app changed one of its files. When the sender is another
 * app and the file type is history, it asks the shared DataManager to refresh that app's history
 * array. Broadcasts naming this app's own bundle suffix are ignored, so the intents
 * HistoryObserver sends for local writes never trigger a reload here.
 */
package com.alsavio.fitnessfamily.Observers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alsavio.fitnessfamily.Helpers.FitnessConsts;
import com.alsavio.fitnessfamily.Managers.DataManager;

public class FileEventsReceiver extends BroadcastReceiver {
    public static final String FILTER = "com.alsavio.fitness.FILE_CHANGE_RECEIVER";
    public static final String KEY_FILE_TYPE = "file_type";
    public static final String KEY_FILE_TYPE_HISTORY = "file_type_history";
    public static final String KEY_FILE_OWNER_APP = "bundle_id";

    @Override
    public void onReceive(Context context, Intent intent) {
        String appThatChangedItsFile = intent.getStringExtra(KEY_FILE_OWNER_APP);
        // A missing or empty owner cannot be matched to any app, so the broadcast is dropped.
        if(appThatChangedItsFile == null || appThatChangedItsFile.length() == 0) {
            return;
        }
        if(!appThatChangedItsFile.equalsIgnoreCase(FitnessConsts.kBundleIDSuffix)){
            String fileType = intent.getStringExtra(KEY_FILE_TYPE);
            // The refresh runs only when DataManager.isNull() reports false.
            if(!DataManager.isNull()) {
                if (KEY_FILE_TYPE_HISTORY.equalsIgnoreCase(fileType)) {
                    DataManager.sharedInstance().updateHistoryArrayForBundleID(appThatChangedItsFile);
                }
            }

        }
    }
}

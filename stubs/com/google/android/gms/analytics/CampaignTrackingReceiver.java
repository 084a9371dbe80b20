// Stand-in for Google Analytics' campaign receiver (play-services-analytics): its implementation is
// not served by any registry here. It takes the install referrer and logs it.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("CampaignTracking", "campaign referrer: " + intent.getStringExtra("referrer"));
    }
}

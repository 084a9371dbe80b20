/*
 * Handles install-referrer broadcasts. Outside Amazon-store builds, a non-empty "referrer" extra
 * is saved to preferences and the intent is then passed on to Google Analytics'
 * CampaignTrackingReceiver.
 */
package com.alsavio.fitnessfamily.Observers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alsavio.fitnessfamily.BuildConfig;
import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Handle reception of referral information here.
        if(intent.getExtras() != null) {
            if (!BuildConfig.IS_INSTALLED_FROM_AMAZON_STORE){
                String referrerString = intent.getStringExtra("referrer");
                if(!TextUtils.isEmpty(referrerString)) {
                    FitnessUtils.writeToPreference("referrer", referrerString);
                    // Forwarding happens after the value is stored and only for non-empty
                    // referrers.
                    new CampaignTrackingReceiver().onReceive(context, intent);
                }
            }
        }
    }
}

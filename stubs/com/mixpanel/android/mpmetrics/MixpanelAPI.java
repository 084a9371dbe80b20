// Stand-in for Mixpanel's analytics client: the served library needs an unserved dependency
// (play-services-gcm) and its server can't be had here. It logs each tracked event.
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class MixpanelAPI {

    private final String mToken;

    private MixpanelAPI(String token) {
        mToken = token;
    }

    public static MixpanelAPI getInstance(Context context, String token) {
        return new MixpanelAPI(token);
    }

    public void track(String eventName, JSONObject properties) {
        Log.i("Mixpanel", mToken + " track " + eventName + " " + properties);
    }
}

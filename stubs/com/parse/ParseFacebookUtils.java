// Stand-in for the Parse Android SDK's Facebook utilities (ParseFacebookUtils; the real one needs
// a Parse server and the Facebook SDK with a Facebook app, none of which can be had here). Its
// log-in signs in the Facebook stand-in's one local profile (see com.facebook.FacebookSdk) and
// finds or creates the local ParseUser linked to that profile's id.
package com.parse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;

public final class ParseFacebookUtils {

    private ParseFacebookUtils() {
    }

    public static void initialize(Context context) {
        FacebookSdk.sdkInitialize(context);
    }

    public static void logInWithReadPermissionsInBackground(Activity activity, Collection<String> permissions,
                                                            final LogInCallback callback) {
        AccessToken token = FacebookSdk.logInLocalProfile(permissions);
        ParseUser user = null;
        ParseException error = null;
        try {
            synchronized (Parse.LOCK) {
                JSONObject stored = ParseUser.findStored(ParseUser.KEY_FACEBOOK_ID, token.getUserId(), false);
                if (stored != null) {
                    user = (ParseUser) ParseObject.load("_User", stored.optString("objectId"));
                } else {
                    user = new ParseUser();
                    user.setUsername(ParseObject.randomId());
                    user.mFacebookId = token.getUserId();
                    user.saveNow();
                    user.mIsNew = true;
                }
                ParseUser.logInAs(user, null);
            }
        } catch (ParseException e) {
            user = null;
            error = e;
        }
        final ParseUser resultUser = user;
        final ParseException result = error;
        Parse.post(new Runnable() {
            @Override
            public void run() {
                callback.done(resultUser, result);
            }
        });
    }

    /** Adds the permissions to the current Facebook sign-in and links the user to its profile. */
    public static void linkWithPublishPermissionsInBackground(ParseUser user, Activity activity,
                                                              Collection<String> permissions) {
        ArrayList<String> granted = new ArrayList<String>(permissions);
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (current != null) {
            granted.addAll(current.getPermissions());
        }
        AccessToken token = FacebookSdk.logInLocalProfile(granted);
        if (user != null) {
            synchronized (Parse.LOCK) {
                user.mFacebookId = token.getUserId();
            }
            user.saveEventually();
        }
    }

    /** The stand-in's log-in ends without a Facebook screen, so no activity result is its own. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}

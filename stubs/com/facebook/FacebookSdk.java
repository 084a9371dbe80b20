// Stand-in for the Facebook SDK's setup class (com.facebook.FacebookSdk). No Facebook app exists
// here, so the stand-in's sign-in signs in ONE local profile, kept as its own setting: the
// SharedPreferences file PREFERENCES with the string keys id, name, email, gender and
// token_for_business (a test may set them there; defaults below when a key is unset).
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.internal.Utility;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.UUID;

public final class FacebookSdk {

    public static final String PREFERENCES = "com.facebook.LocalProfile";

    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static volatile Context sContext;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sContext != appContext) {
            sContext = appContext;
            // a new application: the token is read again from its preferences
            AccessToken.forget();
        }
    }

    static SharedPreferences preferences() {
        return sContext == null ? null : sContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** A field of the local profile; "" when the profile has no such field. */
    static String profileValue(String field) {
        SharedPreferences preferences = preferences();
        if (preferences == null) {
            throw new IllegalStateException("FacebookSdk.sdkInitialize(context) was not called");
        }
        String value = preferences.getString(field, null);
        if (value != null) {
            return value;
        } else if (field.equals("id")) {
            return "100000000000001";
        } else if (field.equals("name")) {
            return "Facebook User";
        } else if (field.equals("email")) {
            return "facebook.user@example.com";
        } else if (field.equals("token_for_business")) {
            return Utility.sha1hash("token_for_business:" + profileValue("id"));
        }
        return "";
    }

    /**
     * Signs the local profile in with the permissions (plus those it already granted) and makes
     * the new token current.
     */
    public static AccessToken logInLocalProfile(Collection<String> permissions) {
        String userId = profileValue("id");
        HashSet<String> granted = new HashSet<String>(permissions);
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (current != null && current.getUserId().equals(userId)) {
            granted.addAll(current.getPermissions());
        }
        AccessToken token = new AccessToken(UUID.randomUUID().toString(), userId, granted,
                new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
        AccessToken.setCurrentAccessToken(token);
        return token;
    }
}

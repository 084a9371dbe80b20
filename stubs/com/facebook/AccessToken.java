// Stand-in for the Facebook SDK's AccessToken: the token of the stand-in's local sign-in (see
// FacebookSdk; no Facebook app exists here). The current one is kept in FacebookSdk's preferences,
// so it outlives a restart until logged out.
package com.facebook;

import android.content.SharedPreferences;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

    private static final String KEY_TOKEN = "access_token";
    private static final String KEY_USER_ID = "access_token_user_id";
    private static final String KEY_PERMISSIONS = "access_token_permissions";
    private static final String KEY_EXPIRES = "access_token_expires";

    private static AccessToken sCurrent;
    private static boolean sLoaded;

    private final String mToken;
    private final String mUserId;
    private final Set<String> mPermissions;
    private final Date mExpires;

    /**
     * This stub's constructor takes only token, user id, permissions and expiry; the SDK's public
     * constructor also takes an application id, declined permissions, a token source and a
     * last-refresh date.
     */
    public AccessToken(String token, String userId, Collection<String> permissions, Date expires) {
        mToken = token;
        mUserId = userId;
        mPermissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
        mExpires = expires;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        SharedPreferences preferences = FacebookSdk.preferences();
        if (!sLoaded && preferences != null) {
            sLoaded = true;
            String token = preferences.getString(KEY_TOKEN, null);
            if (token != null) {
                sCurrent = new AccessToken(token, preferences.getString(KEY_USER_ID, null),
                        preferences.getStringSet(KEY_PERMISSIONS, new HashSet<String>()),
                        new Date(preferences.getLong(KEY_EXPIRES, 0)));
            }
        }
        return sCurrent;
    }

    public static synchronized void setCurrentAccessToken(AccessToken token) {
        sCurrent = token;
        SharedPreferences preferences = FacebookSdk.preferences();
        if (preferences == null) {
            return;
        }
        sLoaded = true;
        if (token == null) {
            preferences.edit().remove(KEY_TOKEN).remove(KEY_USER_ID).remove(KEY_PERMISSIONS).remove(KEY_EXPIRES).commit();
        } else {
            preferences.edit().putString(KEY_TOKEN, token.mToken).putString(KEY_USER_ID, token.mUserId)
                    .putStringSet(KEY_PERMISSIONS, token.mPermissions).putLong(KEY_EXPIRES, token.mExpires.getTime()).commit();
        }
    }

    static synchronized void forget() {
        sCurrent = null;
        sLoaded = false;
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }

    public Set<String> getPermissions() {
        return mPermissions;
    }

    public boolean isExpired() {
        return new Date().after(mExpires);
    }
}

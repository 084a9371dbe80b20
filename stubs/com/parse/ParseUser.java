// Stand-in for the Parse Android SDK's ParseUser (the real SDK needs a Parse server and unserved
// packages; see Parse.java). Users are stored like other objects (class "_User") with a salted
// password hash; sessions are "session:<token>" -> objectId in the local store, and the current
// one ("currentSession") survives a restart until logOut.
package com.parse;

import android.content.SharedPreferences;
import android.util.Patterns;

import com.facebook.AccessToken;
import com.facebook.internal.Utility;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps user accounts, password checks and sessions in the local key-value store instead of on a
 * Parse server. Sign-up and log-in set the static current user and the currentSession key, which
 * getCurrentUser reloads after a restart and logOut clears.
 */
@ParseClassName("_User")
public class ParseUser extends ParseObject {

    private static final String CLASS_NAME = "_User";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_SALT = "salt";
    static final String KEY_FACEBOOK_ID = "facebookAuthId";
    private static final String SESSION = "session:";
    private static final String CURRENT_SESSION = "currentSession";

    private static ParseUser sCurrentUser;

    private String mPasswordHash;
    private String mSalt;
    String mFacebookId;
    private String mSessionToken;
    boolean mIsNew;

    public void setUsername(String username) {
        put(KEY_USERNAME, username);
    }

    public void setEmail(String email) {
        put(KEY_EMAIL, email);
    }

    public void setPassword(String password) {
        synchronized (Parse.LOCK) {
            mSalt = randomId();
            mPasswordHash = hash(mSalt, password);
            mUnsavedKeys.add(KEY_PASSWORD);
        }
    }

    public String getSessionToken() {
        synchronized (Parse.LOCK) {
            return mSessionToken;
        }
    }

    /** True for a user made during this run by a sign-up or a first Facebook log-in. */
    public boolean isNew() {
        synchronized (Parse.LOCK) {
            return mIsNew;
        }
    }

    ////////////////// SESSIONS ///////////////////

    /** Null until someone signs up or logs in. */
    public static ParseUser getCurrentUser() {
        synchronized (Parse.LOCK) {
            if (sCurrentUser == null) {
                SharedPreferences store = Parse.store();
                String token = store.getString(CURRENT_SESSION, null);
                ParseUser user = token == null ? null : userForSession(token);
                if (user != null) {
                    user.mSessionToken = token;
                    sCurrentUser = user;
                }
            }
            return sCurrentUser;
        }
    }

    /**
     * Unlike the Parse SDK, which saves on a background thread, this stub saves and logs in on the
     * calling thread and only posts the callback; a failed save leaves the user not current.
     */
    public void signUpInBackground(final SignUpCallback callback) {
        ParseException error = null;
        try {
            synchronized (Parse.LOCK) {
                saveNow();
                mIsNew = true;
                logInAs(this, null);
            }
        } catch (ParseException e) {
            error = e;
        }
        final ParseException result = error;
        Parse.post(new Runnable() {
            @Override
            public void run() {
                callback.done(result);
            }
        });
    }

    /** An unknown user name and a wrong password both answer OBJECT_NOT_FOUND, as the SDK does. */
    public static void logInInBackground(String username, String password, final LogInCallback callback) {
        // In this stub the password is checked on the calling thread against a salted SHA-1 hash
        // in the local store, where the Parse SDK sends the credentials to the server in the
        // background.
        ParseUser user = null;
        synchronized (Parse.LOCK) {
            JSONObject stored = findStored(KEY_USERNAME, username, true);
            if (stored != null && stored.has(KEY_PASSWORD)
                    && stored.optString(KEY_PASSWORD).equals(hash(stored.optString(KEY_SALT), password))) {
                user = (ParseUser) load(CLASS_NAME, stored.optString("objectId"));
                logInAs(user, null);
            }
        }
        final ParseUser result = user;
        Parse.post(new Runnable() {
            @Override
            public void run() {
                callback.done(result, result != null ? null
                        : new ParseException(ParseException.OBJECT_NOT_FOUND, "invalid login parameters"));
            }
        });
    }

    public static void becomeInBackground(String sessionToken, final LogInCallback callback) {
        ParseUser user;
        synchronized (Parse.LOCK) {
            // Only the local session record is checked here, while the Parse SDK asks the server
            // to validate the token.
            user = sessionToken == null ? null : userForSession(sessionToken);
            if (user != null) {
                logInAs(user, sessionToken);
            }
        }
        final ParseUser result = user;
        Parse.post(new Runnable() {
            @Override
            public void run() {
                callback.done(result, result != null ? null
                        : new ParseException(ParseException.INVALID_SESSION_TOKEN, "invalid session token"));
            }
        });
    }

    /** Ends the session (its token no longer works) and the Facebook sign-in with it. */
    public static void logOut() {
        synchronized (Parse.LOCK) {
            SharedPreferences store = Parse.store();
            String token = store.getString(CURRENT_SESSION, null);
            store.edit().remove(CURRENT_SESSION).remove(SESSION + token).commit();
            if (sCurrentUser != null) {
                sCurrentUser.mSessionToken = null;
            }
            sCurrentUser = null;
        }
        AccessToken.setCurrentAccessToken(null);
    }

    /** Makes the user current under the given session, or a new one when the token is null. */
    static void logInAs(ParseUser user, String sessionToken) {
        SharedPreferences.Editor editor = Parse.store().edit();
        if (sessionToken == null) {
            sessionToken = "r:" + UUID.randomUUID().toString().replace("-", "");
            editor.putString(SESSION + sessionToken, user.getObjectId());
        }
        editor.putString(CURRENT_SESSION, sessionToken).commit();
        user.mSessionToken = sessionToken;
        sCurrentUser = user;
    }

    static void forgetCurrentUser() {
        sCurrentUser = null;
    }

    private static ParseUser userForSession(String sessionToken) {
        String objectId = Parse.store().getString(SESSION + sessionToken, null);
        if (objectId == null) {
            return null;
        }
        ParseUser user = (ParseUser) load(CLASS_NAME, objectId);
        return user.isDataAvailable() ? user : null;
    }

    @Override
    void deleteNow() {
        synchronized (Parse.LOCK) {
            super.deleteNow();
            if (this == sCurrentUser) {
                logOut();
            }
        }
    }

    ////////////////// STORED USERS ///////////////////

    /** The stored user whose field (or, when inFields is false, stored extra) equals the value. */
    static JSONObject findStored(String key, String value, boolean inFields) {
        if (value == null) {
            return null;
        }
        for (JSONObject stored : storedUsers()) {
            JSONObject holder = inFields ? stored.optJSONObject("fields") : stored;
            if (value.equals(holder.optString(key, null))) {
                return stored;
            }
        }
        return null;
    }

    private static ArrayList<JSONObject> storedUsers() {
        String prefix = storeKey(CLASS_NAME, "");
        ArrayList<JSONObject> users = new ArrayList<JSONObject>();
        for (Map.Entry<String, ?> entry : Parse.store().getAll().entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                try {
                    users.add(new JSONObject((String) entry.getValue()));
                } catch (JSONException e) {
                    throw new IllegalStateException("broken stored user " + entry.getKey(), e);
                }
            }
        }
        return users;
    }

    @Override
    void checkSave() throws ParseException {
        String username = getString(KEY_USERNAME);
        String email = getString(KEY_EMAIL);
        if (email != null && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            throw new ParseException(ParseException.INVALID_EMAIL_ADDRESS, "invalid email address");
        }
        ArrayList<JSONObject> others = storedUsers();
        for (JSONObject other : others) {
            if (username != null && !other.optString("objectId").equals(getObjectId())
                    && username.equals(other.optJSONObject("fields").optString(KEY_USERNAME, null))) {
                throw new ParseException(ParseException.USERNAME_TAKEN, "username " + username + " already taken");
            }
        }
        for (JSONObject other : others) {
            if (email != null && !other.optString("objectId").equals(getObjectId())
                    && email.equalsIgnoreCase(other.optJSONObject("fields").optString(KEY_EMAIL, null))) {
                throw new ParseException(ParseException.EMAIL_TAKEN, "the email address " + email + " has already been taken");
            }
        }
    }

    @Override
    void writeExtras(JSONObject json) throws JSONException {
        json.put(KEY_PASSWORD, mPasswordHash);
        json.put(KEY_SALT, mSalt);
        json.put(KEY_FACEBOOK_ID, mFacebookId);
    }

    @Override
    void readExtras(JSONObject json) {
        if (!mUnsavedKeys.contains(KEY_PASSWORD)) {
            mPasswordHash = json.optString(KEY_PASSWORD, null);
            mSalt = json.optString(KEY_SALT, null);
        }
        mFacebookId = json.optString(KEY_FACEBOOK_ID, null);
    }

    private static String hash(String salt, String password) {
        return Utility.sha1hash(salt + ":" + password);
    }
}

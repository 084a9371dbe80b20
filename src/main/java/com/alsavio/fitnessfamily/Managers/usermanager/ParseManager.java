/*
 * Wraps the Parse and Facebook SDKs for account handling. initParse registers the four ParseObject
 * subclasses, enables the local datastore and initializes Parse and ParseFacebookUtils, and it has
 * to run before any other call here. Email sign-up and log-in call the SDK in the background and
 * report through a CompletionBlock, with a code from getUMErrorCode on failure. The Facebook path
 * runs connectWithFacebook and then analyzeTokenForBusiness, which turns the Graph
 * token_for_business into username/password credentials. After an email sign-up, health values
 * kept locally are merged into the user's server-side health object, and the Parse session token
 * is mirrored in shared preferences under parseSessionToken until log-out or an invalid session
 * removes it.
 */
package com.alsavio.fitnessfamily.Managers.usermanager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.alsavio.fitnessfamily.Helpers.CompletionBlock;
import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Helpers.Log;
import com.alsavio.fitnessfamily.Parse.model.ParseAppData;
import com.alsavio.fitnessfamily.Parse.model.ParseDeviceData;
import com.alsavio.fitnessfamily.Parse.model.ParseHealthData;
import com.alsavio.fitnessfamily.Parse.model.ParseLocalityData;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.internal.Utility;
import com.parse.DeleteCallback;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.util.ArrayList;

import org.json.JSONException;

public class ParseManager {

    /**
     * Created lazily by sharedInstance on its first call and reused for the rest of the process.
     */
    private static ParseManager INSTANCE = null;

    public static final int linkWithPublishPermissionsInBackgroundRequestCode = 4;

    public static ParseManager sharedInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ParseManager();
        }

        return INSTANCE;
    }

    /**
     * Parse requires subclasses to be registered and the local datastore to be enabled before
     * Parse.initialize, and ParseFacebookUtils.initialize needs Parse already initialized, so this
     * order must be kept.
     */
    public static void initParse(Context context) {
        ParseObject.registerSubclass(ParseLocalityData.class);
        ParseObject.registerSubclass(ParseHealthData.class);
        ParseObject.registerSubclass(ParseAppData.class);
        ParseObject.registerSubclass(ParseDeviceData.class);

        Parse.enableLocalDatastore(context);
        Parse.initialize(context,
                "YOUR_PARSE_APPLICATION_ID",
                "YOUR_PARSE_CLIENT_KEY");

        ParseFacebookUtils.initialize(context);
    }

    /**
     * Requires a logged-in user, because ParseUser.getCurrentUser() is dereferenced directly; a
     * user without a session token leaves the stored preference unchanged.
     */
    public void saveParseSessionToken() {
        if (ParseUser.getCurrentUser().getSessionToken() != null) {
            FitnessUtils.writeToPreference("parseSessionToken", ParseUser.getCurrentUser().getSessionToken());
        }
    }

    public void deleteSessionToken() {
        SharedPreferences settings = FitnessUtils.getSharedPreferences();
        settings.edit().remove("parseSessionToken").apply();
    }

    /**
     * Removes the stored token and then logs out; logOut removes the token again, so the end state
     * is the same in either order.
     */
    public void handleInvalidSessionToken() {
        deleteSessionToken();
        logOut();
    }

    /**
     * Calls refreshParseUser on the object from F22User.get() and returns that same object, so
     * callers get it after it has been synced with the current Parse user.
     */
    public F22User getCurrentUser() {
        F22User.get().refreshParseUser();

        return F22User.get();
    }

    ////////////////// SIGN IN / UP SECTION ///////////////////

    public void signUpUserWithEmail(String email, String password, String username, final CompletionBlock completionBlock) {

        // The email doubles as the Parse username, which is what logInWithEmail later passes as
        // its first argument; the display name goes into the separate "name" field.
        final ParseUser user = new ParseUser();

        user.setUsername(email);
        user.setPassword(password);
        user.setEmail(email);
        user.put("name", username);

        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    //user registered - make the user's data private, the user's own
                    ParseACL userACL = new ParseACL(user);

                    userACL.setPublicWriteAccess(false);
                    userACL.setPublicReadAccess(false);

                    user.setACL(userACL);
                    // Passing true makes the default ACL also grant access to whichever user is
                    // current when later objects are created, so objects saved from now on start
                    // out private to this user.
                    ParseACL.setDefaultACL(userACL, true);

                    // A second save is needed to persist the ACL set after sign-up; only once it
                    // succeeds are local health data transferred, the token stored and success
                    // reported with code 0. The transfer runs in the background and is not awaited
                    // before the callback.
                    user.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                transferLocalHealthDataToNewUser(user);
                                saveParseSessionToken();
                                completionBlock.complete(true, 0);
                            } else {
                                // Codes that getUMErrorCode does not map come back as 0, so a
                                // caller can receive (false, 0).
                                completionBlock.complete(false, getUMErrorCode(e.getCode()));
                            }
                        }
                    });
                } else {
                    completionBlock.complete(false, getUMErrorCode(e.getCode()));
                }
            }
        });
    }

    /**
     * Merges the offline health values into the server object field by field: the server value is
     * kept unless it is empty, "u", zero or false, and the merged value is then written to both
     * objects. For example, server weight 0 with offline 72.5 gives 72.5 on both, while server 80
     * with offline 72.5 gives 80 on both; the metric flags act as a logical OR.
     */
    private void transferDataAndSave(ParseObject parseData) {
        ParseHealthData offlineHealthData = F22User.get().getOfflineHealthData();
        ParseHealthData healthData;

        // instanceof is already false for null, so a null or non-health object falls through to a
        // fresh ParseHealthData.
        if (parseData != null && parseData instanceof ParseHealthData) {
            healthData = (ParseHealthData) parseData;
        } else {
            healthData = new ParseHealthData();
        }

        String gender = healthData.getGender();
        boolean noGenderInHealthData = TextUtils.isEmpty(gender) || gender.equalsIgnoreCase("u");
        if (noGenderInHealthData && !TextUtils.isEmpty(offlineHealthData.getGender())) {
            gender = offlineHealthData.getGender();
        }
        healthData.setGender(gender);
        offlineHealthData.setGender(gender);

        long bdate = healthData.getBirthdate();
        if (bdate == 0 && offlineHealthData.getBirthdate() != 0) {
            bdate = offlineHealthData.getBirthdate();
        }
        healthData.setBirthdate(bdate);
        offlineHealthData.setBirthdate(bdate);

        double weight = healthData.getWeight();
        if (weight == 0 && offlineHealthData.getWeight() != 0) {
            weight = offlineHealthData.getWeight();
        }
        offlineHealthData.setWeight(weight);
        healthData.setWeight(weight);

        double height = healthData.getHeight();
        if (height == 0 && offlineHealthData.getHeight() != 0) {
            height = offlineHealthData.getHeight();
        }
        offlineHealthData.setHeight(height);
        healthData.setHeight(height);

        boolean shouldUseMetricForWeight = healthData.isShouldUseMetricForWeight();
        if (!shouldUseMetricForWeight && offlineHealthData.isShouldUseMetricForWeight()) {
            shouldUseMetricForWeight = offlineHealthData.isShouldUseMetricForWeight();
        }
        offlineHealthData.setShouldUseMetricForWeight(shouldUseMetricForWeight);
        healthData.setShouldUseMetricForWeight(shouldUseMetricForWeight);

        boolean shouldUseMetricForHeight = healthData.isShouldUseMetricForHeight();
        if (!shouldUseMetricForHeight && offlineHealthData.isShouldUseMetricForHeight()) {
            shouldUseMetricForHeight = offlineHealthData.isShouldUseMetricForHeight();
        }
        offlineHealthData.setShouldUseMetricForHeight(shouldUseMetricForHeight);
        healthData.setShouldUseMetricForHeight(shouldUseMetricForHeight);

        //at this point all data should be transferred and we upload it to parse and delete from local storage
        getCurrentUser().setHealthData(healthData);
        // The local copy is cleared only after the merged object is attached to the current user,
        // and the save that follows uploads the merged values.
        F22User.SharedPreferenceHealthData.clear();
        getCurrentUser().save();
    }

    /**
     * A user without a healthData pointer first gets a new object saved, so it has an id before
     * being linked; an existing pointer is fetched first so its fields are loaded before the
     * merge. Any error here ends the chain silently, with no callback.
     */
    public void transferLocalHealthDataToNewUser(final ParseUser parseUser) {
        final ParseHealthData newHealthData;

        if (parseUser.getParseObject("healthData") == null) {
            newHealthData = new ParseHealthData();

            newHealthData.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        parseUser.put("healthData", newHealthData);
                        transferDataAndSave(newHealthData);
                    }
                }
            });
        } else {
            parseUser.getParseObject("healthData").fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    if (e == null) {
                        transferDataAndSave(object);
                    }
                }
            });
        }
    }

    /**
     * Success is judged by a non-null user; the default ACL is taken from that user's own ACL so
     * later objects match it. The caller is notified before the session token is written.
     */
    public void logInWithEmail(String email, String password, final CompletionBlock completionBlock) {
        ParseUser.logInInBackground(email, password, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                if (user != null) {
                    ParseACL.setDefaultACL(user.getACL(), true);
                    completionBlock.complete(true, 0);
                    saveParseSessionToken();
                } else {
                    // A null user is expected to come with a non-null exception, whose code is
                    // mapped for the caller.
                    completionBlock.complete(false, getUMErrorCode(e.getCode()));
                }
            }
        });
    }

    /**
     * Asks Graph "me" for token_for_business and uses it as the Parse username, with its SHA-1
     * hash as the password. The values are stored on the user and saved, then logged in with:
     * OBJECT_NOT_FOUND means no account owns them yet, so they become this user's credentials and
     * the result is reported as a new user (third argument true); a successful log-in means an
     * account already has them, so the session switches to it and the result is reported as an
     * existing user (false).
     */
    public void analyzeTokenForBusiness(final CompletionBlock completionBlock, final ParseUser user) {

        if (AccessToken.getCurrentAccessToken() != null) {
            GraphRequest request = GraphRequest.newGraphPathRequest(
                    AccessToken.getCurrentAccessToken(),
                    "me",
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            if (response.getError() == null) {
                                try {
                                    final String tokenForBusiness = response.getJSONObject().getString("token_for_business");
                                    final String hashedToken = Utility.sha1hash(tokenForBusiness);

                                    user.put("tokenForBusiness", tokenForBusiness);
                                    user.put("hashed", hashedToken);

                                    user.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            // EMAIL_TAKEN on this save does not stop the flow;
                                            // every other save error is reported as a general
                                            // error.
                                            if (e != null && e.getCode() != ParseException.EMAIL_TAKEN) {
                                                completionBlock.complete(false, kUMGeneralError, false);
                                                return;
                                            }
                                            ParseUser.logInInBackground(tokenForBusiness, hashedToken, new LogInCallback() {
                                                @Override
                                                public void done(ParseUser parseUser, ParseException e) {
                                                    if (e != null) {
                                                        //no user is registered with this token for business yet -
                                                        // it becomes the current user's credentials
                                                        if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                                                            ParseACL.setDefaultACL(user.getACL(), true);

                                                            user.setUsername(tokenForBusiness);
                                                            user.setPassword(hashedToken);

                                                            user.saveInBackground(new SaveCallback() {
                                                                @Override
                                                                public void done(ParseException e) {
                                                                    if (e != null) {
                                                                        user.saveEventually();
                                                                        saveParseSessionToken();
                                                                    }
                                                                    // Reported as a new-user success once the credential
                                                                    // save returns.
                                                                    completionBlock.complete(true, 0, true);
                                                                }
                                                            });
                                                        } else {
                                                            completionBlock.complete(false, kUMGeneralError, false);
                                                        }
                                                    } else {
                                                        if (parseUser != null) {
                                                            // Switches the device session to the account that
                                                            // owns these credentials, replacing the
                                                            // Facebook-linked user logged in before this call,
                                                            // and then refreshes the F22User wrapper.
                                                            ParseUser.becomeInBackground(parseUser.getSessionToken(), new LogInCallback() {
                                                                             @Override
                                                                             public void done(ParseUser parseUser, ParseException e) {
                                                                                 if (e != null) {
                                                                                     Log.i("!!!!!!!!!!!!!!!!!!!CHECK HERE WTF!!!!!!!!!!!!!!!!!!!!");
                                                                                     completionBlock.complete(false, kUMGeneralError, false);
                                                                                 } else {
                                                                                     ParseACL.setDefaultACL(parseUser.getACL(), true);
                                                                                     getCurrentUser().refresh();
                                                                                     completionBlock.complete(true, 0, false);
                                                                                 }
                                                                             }
                                                                         }
                                                            );
                                                        } else {
                                                            Log.i("Error - No user returned from log in");
                                                            completionBlock.complete(false, kUMGeneralError, false);
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    completionBlock.complete(false, kUMGeneralError, false);
                                }
                            } else {
                                // When the Graph request fails for a user created in this flow,
                                // the current Parse user is deleted before failing. The deletion
                                // result only matters through getUMErrorCode's side effect, which
                                // logs out on INVALID_SESSION_TOKEN; the caller sees a general
                                // error either way.
                                if (user.isNew()) {
                                    ParseUser.getCurrentUser().deleteInBackground(new DeleteCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            if (e != null) {
                                                getUMErrorCode(e.getCode());
                                            }
                                            completionBlock.complete(false, kUMGeneralError, false);
                                        }
                                    });
                                } else {
                                    completionBlock.complete(false, kUMGeneralError, false);
                                }
                            }
                        }
                    });

            // Limits the Graph response to the one field read in the callback; the parameters must
            // be set before executeAsync.
            Bundle parameters = new Bundle();
            parameters.putString("fields", "token_for_business");
            request.setParameters(parameters);
            request.executeAsync();
        } else {
            if (user.isNew()) {
                ParseUser.getCurrentUser().deleteInBackground(new DeleteCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e != null) {
                            getUMErrorCode(e.getCode());
                        }
                        completionBlock.complete(false, kUMGeneralError, false);
                    }
                });
            } else {
                completionBlock.complete(false, kUMGeneralError, false);
            }
        }
    }

    /**
     * Shows a progress dialog as soon as the SDK responds. An exception maps to kUMGeneralError, a
     * null user with no exception to kUMUserCancelled, and otherwise the user is made private. The
     * ACL save result is not checked: the token is stored and analyzeTokenForBusiness runs either
     * way.
     */
    public void connectWithFacebook(final Activity activity, ArrayList<String> permissionsArray, final CompletionBlock completionBlock) {
        ParseFacebookUtils.logInWithReadPermissionsInBackground(activity, permissionsArray, new LogInCallback() {
            @Override
            public void done(final ParseUser parseUser, ParseException e) {
                FitnessUtils.showProgressDialog(activity);

                if (e != null) {
                    Log.i("Error connecting: " + e.getMessage());

                    completionBlock.complete(false, kUMGeneralError, false);
                } else if (parseUser == null) {
                    Log.i("Baaaa!!! No USER ? ? ? ? ?");

                    completionBlock.complete(false, kUMUserCancelled, false);
                } else {
                    ParseACL facebookUserACL = new ParseACL(parseUser);

                    facebookUserACL.setPublicWriteAccess(false);
                    facebookUserACL.setPublicReadAccess(false);

                    parseUser.setACL(facebookUserACL);

                    parseUser.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            saveParseSessionToken();
                            analyzeTokenForBusiness(completionBlock, parseUser);
                        }
                    });
                }
            }
        });
    }

    /**
     * Requests the public_profile, user_friends and email read permissions, and then runs the
     * shared connectWithFacebook flow.
     */
    public void signUpWithFacebook(Activity activity, CompletionBlock completionBlock) {
        ArrayList<String> permissionsArray = new ArrayList<String>();
        permissionsArray.add("public_profile");
        permissionsArray.add("user_friends");
        permissionsArray.add("email");

        connectWithFacebook(activity, permissionsArray, completionBlock);
    }

    /**
     * Logs out of Parse, drops the stored token, and then calls getCurrentUser only so the F22User
     * wrapper syncs with the logged-out state; its return value is ignored.
     */
    public void logOut() {
        ParseUser.logOut();
        deleteSessionToken();
        getCurrentUser();
    }

    /**
     * Codes passed to CompletionBlock: -1 to 6 are local conditions, and 101, 202, 205 and 1002
     * are the values returned by getUMErrorCode. 0 means success, and it is also what unmapped
     * failures produce.
     */
    public static final int kUMGeneralError = -1;
    public static final int kUMUserCancelled = 1;
    public static final int kUMInvalidEmail = 2;
    public static final int kUMUsedEmail = 3;
    public static final int kUMNameCantBeEmpty = 4;
    public static final int kUMPasswordCantBeEmpty = 5;
    public static final int kUMPasswordTooShort = 6;
    public static final int kUMInvalidSessionToken = 1002;
    public static final int kUMObjectDoesntExist = 101;
    public static final int kUMUsernameTaken = 202;
    public static final int kUMUserWithEmailNotFound = 205;

    /**
     * Translates a ParseException code into the kUM constants, for example USERNAME_TAKEN becomes
     * 202 and EMAIL_TAKEN becomes 3. Any other code returns 0. INVALID_SESSION_TOKEN also clears
     * the token and logs out as a side effect.
     */
    public int getUMErrorCode(int parseErrorCode) {
        int code = 0;

        if (parseErrorCode == ParseException.INVALID_EMAIL_ADDRESS) {
            code = kUMInvalidEmail;
        } else if (parseErrorCode == ParseException.EMAIL_TAKEN) {
            code = kUMUsedEmail;
        } else if (parseErrorCode == ParseException.EMAIL_NOT_FOUND) {
            code = kUMUserWithEmailNotFound;
        } else if (parseErrorCode == ParseException.OBJECT_NOT_FOUND) {
            code = kUMObjectDoesntExist;
        } else if (parseErrorCode == ParseException.USERNAME_TAKEN) {
            code = kUMUsernameTaken;
        } else if (parseErrorCode == ParseException.INVALID_SESSION_TOKEN){
            handleInvalidSessionToken();
            code = kUMInvalidSessionToken;
        }

        return code;
    }
}

/*
 * Keeps the app's current F22User and adds profile setup on top of ParseManager's account calls.
 * Each sign-in method delegates to ParseManager and, on success, re-reads the current user before
 * doing any follow-up work. After an email sign-up it fills locality, health, device and app data.
 * After a Facebook sign-up it either pulls profile fields from the Graph API for a new account or
 * adds device and app data for an existing one. The fill methods write to the cached currentUser
 * field, so it must be refreshed before they run, and results reach the caller's CompletionBlock
 * with the same success flag and error code.
 */
package com.alsavio.fitnessfamily.Managers.usermanager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.alsavio.fitnessfamily.Helpers.CompletionBlock;
import com.alsavio.fitnessfamily.Helpers.DownloadImageTask;
import com.alsavio.fitnessfamily.Parse.model.ParseAppData;
import com.alsavio.fitnessfamily.Parse.model.ParseDeviceData;
import com.alsavio.fitnessfamily.Parse.model.ParseHealthData;
import com.alsavio.fitnessfamily.Parse.model.ParseLocalityData;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.parse.ParseUser;

import org.json.JSONException;
import org.json.JSONObject;

public class UserManager {

    private static UserManager INSTANCE = null;
    /**
     * Set in the constructor and again after each successful sign-up or log-in; logOut does not
     * reassign it.
     */
    private F22User currentUser;

    public static UserManager sharedInstance() {
        if (INSTANCE == null) {
            INSTANCE = new UserManager();
        }

        return INSTANCE;
    }

    /**
     * Takes the user from ParseManager, which also refreshes it from the current Parse user, and
     * fetches it when one is returned.
     */
    private UserManager() {
        currentUser = ParseManager.sharedInstance().getCurrentUser();

        if (currentUser != null) {
            currentUser.fetch();
        }
    }

    public F22User getCurrentUser() {
        return currentUser;
    }

    public boolean shouldAllowOfflineAccess() {
        return false;
    }

    ////////////////// SIGN IN / UP SECTION ///////////////////

    public void signUpUserWithEmail(String email, String password, String username, final CompletionBlock block) {
        // currentUser is refreshed before fillUserData because that method writes to the field;
        // the caller is notified after the fill, with the original success flag and code.
        ParseManager.sharedInstance().signUpUserWithEmail(email, password, username, new CompletionBlock() {
            @Override
            public void complete(boolean success, int errorCode) {
                if (success) {
                    currentUser = ParseManager.sharedInstance().getCurrentUser();
                    fillUserData();
                }
                block.complete(success, errorCode);
            }
        });
    }

    public void signUpWithFacebook(final CompletionBlock block, Activity caller) {
        ParseManager.sharedInstance().signUpWithFacebook(caller, new CompletionBlock() {
            @Override
            public void complete(boolean success, final int errorCode, final boolean isNewUser) {
                if (success) {
                    currentUser = ParseManager.sharedInstance().getCurrentUser();

                    if (isNewUser) {
                        // For a new account the caller waits for the Graph profile fill to finish;
                        // the progress value is ignored.
                        fillFacebookUserData(new CompletionBlock() {
                            @Override
                            public void complete(double progressPercent) {
                                block.complete(true, errorCode, isNewUser);
                            }
                        });
                    } else {
                        // For an existing account only device and app data are added, when needed,
                        // and the user is fetched before success is reported.
                        ParseDeviceData deviceData = getNewDeviceData();
                        currentUser.addDeviceDataIfNeeded(deviceData);

                        ParseAppData appData = getNewAppData();
                        currentUser.addAppDataIfNeeded(appData);

                        currentUser.fetch();
                        block.complete(true, errorCode, false);
                    }
                } else {
                    block.complete(false, errorCode, isNewUser);
                }
            }
        });
    }

    public void logInWithEmail(String email, String password, final CompletionBlock block) {
        ParseManager.sharedInstance().logInWithEmail(email, password, new CompletionBlock() {
            @Override
            public void complete(boolean success, int errorCode) {
                if (success) {
                    currentUser = ParseManager.sharedInstance().getCurrentUser();
                }
                block.complete(success, errorCode);
            }
        });
    }

    ////////////////////////////////////////////////////////////


    ////////////////// PARSE LOGIC SECTION /////////////////////


    public void logOut() {
        // Leaves currentUser unchanged; only ParseManager's session state and stored token are
        // reset.
        ParseManager.sharedInstance().logOut();
    }

    /**
     * Each factory builds a fresh object and calls its fillData; getNewHealthData returns an empty
     * health object.
     */
    public ParseDeviceData getNewDeviceData() {
        ParseDeviceData deviceData = new ParseDeviceData();
        deviceData.fillData();

        return deviceData;
    }

    public ParseAppData getNewAppData() {
        ParseAppData appData = new ParseAppData();
        appData.fillData();

        return appData;
    }

    public ParseLocalityData getNewLocalityData() {
        ParseLocalityData localityData = new ParseLocalityData();
        localityData.fillData();

        return localityData;
    }

    public ParseHealthData getNewHealthData() {
        ParseHealthData healthData = new ParseHealthData();

        return healthData;
    }

    /**
     * Locality data is always replaced, while health data is created only when missing, so
     * existing health values survive. The user is saved before device and app data are added.
     */
    public void fillUserData() {
        ParseLocalityData localityData = getNewLocalityData();
        currentUser.setLocalityData(localityData);

        if (currentUser.healthData() == null) {
            ParseHealthData healthData = getNewHealthData();
            currentUser.setHealthData(healthData);
        }

        currentUser.save();

        ParseDeviceData deviceData = getNewDeviceData();
        currentUser.addDeviceDataIfNeeded(deviceData);

        ParseAppData appData = getNewAppData();
        currentUser.addAppDataIfNeeded(appData);
    }

    /**
     * With an access token, the Graph "me" response is handled in an AsyncTask, which copies the
     * profile picture, email, name and gender onto currentUser. It then runs fillUserData and the
     * local health transfer, and reports 0.0 from onPostExecute. Without a token only fillUserData
     * runs.
     */
    public void fillFacebookUserData(final CompletionBlock completionBlock) {
        if (AccessToken.getCurrentAccessToken() != null) {
            GraphRequest request = GraphRequest.newMeRequest(
                    AccessToken.getCurrentAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(
                                final JSONObject jsonObject,
                                final GraphResponse response) {
                            new AsyncTask<String, String, String>() {
                                @Override
                                protected String doInBackground(String... strings) {
                                    // On a Graph error profile parsing is skipped, but
                                    // fillUserData and the health transfer below still run.
                                    if (response.getError() == null) {
                                        String gender = null;

                                        try {
                                            if (jsonObject.has("id")) {
                                                String facebookId = jsonObject.getString("id");

                                                if (facebookId != null) {
                                                    // The downloaded bitmap is set as the user image
                                                    // only when it is non-null, and the download runs
                                                    // separately from this task.
                                                    DownloadImageTask downloadImageTask = new DownloadImageTask(
                                                            new DownloadImageTask.OnImageDownloaded() {
                                                                @Override
                                                                public void onImageDownloaded(Bitmap bitmap) {
                                                                    if (bitmap != null) {
                                                                        currentUser.setUserImage(bitmap);
                                                                    }
                                                                }
                                                            });

                                                    downloadImageTask.execute("https://graph.facebook.com/picture?type=large&id=" + facebookId);
                                                }
                                            }

                                            if (jsonObject.has("email")) {
                                                String email = jsonObject.getString("email");

                                                // Empty email and name values are skipped, so
                                                // existing values are kept.
                                                if (!TextUtils.isEmpty(email)) {
                                                    currentUser.setEmail(email);
                                                }
                                            }

                                            if (jsonObject.has("name")) {
                                                String fullName = jsonObject.getString("name");

                                                if (!TextUtils.isEmpty(fullName)) {
                                                    currentUser.setName(fullName);
                                                }
                                            }

                                            // Maps Graph gender to the single-letter codes: "Male"
                                            // gives "m", "female" gives "f", and any other
                                            // non-empty value gives "u". A missing field leaves
                                            // gender null, and an empty value stays empty.
                                            if (jsonObject.has("gender")) {
                                                gender = jsonObject.getString("gender");

                                                if (!TextUtils.isEmpty(gender)) {
                                                    if (gender.equalsIgnoreCase("male")) {
                                                        gender = "m";
                                                    } else if (gender.equalsIgnoreCase("female")) {
                                                        gender = "f";
                                                    } else {
                                                        gender = "u";
                                                    }
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        // Creates health data when none exists, so the gender
                                        // always has an object to go on.
                                        if (currentUser.healthData() == null) {
                                            ParseHealthData healthData = new ParseHealthData();
                                            healthData.setGender(gender);

                                            currentUser.setHealthData(healthData);
                                            currentUser.save();
                                        } else {
                                            currentUser.healthData().setGender(gender);
                                            currentUser.save();
                                        }
                                    }

                                    // Runs after the health object is ensured, so fillUserData
                                    // keeps it instead of creating a new one.
                                    fillUserData();

                                    // Merges the offline health values into the server object.
                                    // Because transferDataAndSave keeps server values unless they
                                    // are empty, the Facebook gender set above wins over the
                                    // offline one unless it is empty or "u".
                                    ParseManager.sharedInstance().transferLocalHealthDataToNewUser(ParseUser.getCurrentUser());

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(String s) {
                                    // onPostExecute runs after the background work finishes; the
                                    // 0.0 progress value is ignored by signUpWithFacebook's block.
                                    completionBlock.complete(0.0);
                                }
                            }.execute();
                        }
                    });
            request.executeAsync();
        } else {
            fillUserData();
        }
    }
}

/*
 * Builds JSON analytics properties and forwards events to Mixpanel through one shared instance.
 * initConfiguration must create that instance before sharedInstance is called, or sharedInstance
 * throws. The constructor loads a referral map from shared preferences, and
 * addItemToReferringDictionaryWithBundleId updates the map and writes it back as JSON.
 * userDidActionOnLoginScreenWithType keeps the last login action in memory and counts skips in
 * preferences. getInstalledAppsReportForInstall later combines that action, the stored counters,
 * the install referrer, the installed sibling apps and the workout history into one report.
 */
package com.alsavio.fitnessfamily.Managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.alsavio.fitnessfamily.BuildConfig;
import com.alsavio.fitnessfamily.DataModel.HistoryData;
import com.alsavio.fitnessfamily.DataModel.WorkoutInfo;
import com.alsavio.fitnessfamily.Helpers.FitnessConsts;
import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Helpers.Log;
import com.alsavio.fitnessfamily.Server.ConfigurationFetcher;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.ParseUser;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsManager {

    public static final String kUserLoginAction_Facebook_Sign_In = "Facebook_SignIn";
    public static final String kUserLoginAction_Facebook_Sign_Up = "Facebook_SignUp";
    public static final String kUserLoginAction_Mail_Sign_In = "Mail_SignIn";
    public static final String kUserLoginAction_Mail_Sign_Up = "Mail_SignUp";
    public static final String kUserLoginAction_Skipped = "Skipped";
    /**
     * Used as a report key; its value is the store name, chosen from
     * BuildConfig.IS_INSTALLED_FROM_AMAZON_STORE.
     */
    public static final String INSTALLER = "App Store";

    public static String kReferringComponent_MoreApps = "MoreApps";
    public static String kReferringComponent_TrainingPlans = "TrainingPlans";
    public static String kReferringDictionaryKey = "ReferringDictionaryKey";
    public static String kReferringDataToBundleId = "ReferringDataToBundleId";
    public static String kReferringDataFromBundleId = "Referring Bundle Id";
    public static String kReferringDataComponentName = "Referring Component";
    public static String kReferringDataImageName = "Referring Image";
    public static String kReferringDataDate = "Time Since Last Action";
    public static String kUserLoginAction = "User Login Action";

    private MixpanelAPI mMixPanel;
    private SharedPreferences mPreferences;
    /**
     * Stays null until userDidActionOnLoginScreenWithType runs, and it is never persisted; the
     * report adds its login action and skip count only while this is non-null.
     */
    private JSONObject userLoginDic;
    /**
     * Keyed by target bundle id, with one item per target, and rewritten to preferences after
     * every add.
     */
    private JSONObject referringDic;

    private static AnalyticsManager INSTANCE = null;
    private static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";

    /**
     * Each call builds a new instance, so any in-memory userLoginDic from the previous instance is
     * discarded.
     */
    public static void initConfiguration(Context pContext){
        INSTANCE = new AnalyticsManager(pContext);
    }

    public static AnalyticsManager sharedInstance() {
        if(INSTANCE == null){
            throw new RuntimeException("INSTANCE == null. Must call initConfiguration() before using this method");
        }
        return INSTANCE;
    }

    private AnalyticsManager(Context pContext){

            mMixPanel = MixpanelAPI.getInstance(pContext, MIXPANEL_TOKEN);

        mPreferences = FitnessUtils.getSharedPreferences();

        // referringDic is a dictionary of dictionaries:
        // referringDic keys are bundle ids
        // referringDic objects are dictionaries with keys from all the keys beginning with kReferringData
        if(!TextUtils.isEmpty(mPreferences.getString(kReferringDictionaryKey, ""))){
            // If the stored JSON is malformed, this falls back to an empty map instead of failing
            // construction; the bad string stays in preferences until the next add overwrites it.
            try {
                referringDic = new JSONObject(mPreferences.getString(kReferringDictionaryKey, ""));
            } catch (JSONException e) {
                referringDic = new JSONObject();
            }
        }else {
            referringDic = new JSONObject();
        }

    }

    /**
     * pFirstLaunch consumes any stored install referrer and uses its UTM fields as the base of the
     * report; pForLogin adds the login-screen fields. A JSONException from any put or getString
     * reaches the caller.
     */
    public JSONObject getInstalledAppsReportForInstall(boolean pFirstLaunch,boolean pForLogin) throws JSONException {
        // Adds info about the apps installed on the device

        JSONObject reportDictionary = new JSONObject();
        if (pFirstLaunch){
                String referral = FitnessUtils.getSharedPreferences().getString("referrer", "");
                if (!TextUtils.isEmpty(referral)) {
                    reportDictionary = getInstallReferral(referral);
                    // The referrer is removed once read, so a later first-launch report finds it
                    // empty unless it is stored again.
                    FitnessUtils.getSharedPreferences().edit().remove("referrer").apply();
                }
        }

        reportDictionary.put(INSTALLER, BuildConfig.IS_INSTALLED_FROM_AMAZON_STORE ? "Amazon" : "Google Play");

        //INSTALLED APPS
        ArrayList<String> bundleIDs = DataManager.sharedInstance().getFitnessClubBundleIDs();

        String thisAppBundleID = FitnessConsts.kBundleIDSuffix;
        // The current app's id is skipped using a case-insensitive match; each other id maps to
        // "YES" or "NO".
        for (String bundleID:bundleIDs) {
            if(!bundleID.equalsIgnoreCase(thisAppBundleID)){
                reportDictionary.put(bundleID, FitnessUtils.isAppInstalled(bundleID) ? "YES" : "NO");
            }
        }

        reportDictionary.put("App_ID", FitnessConsts.kBundleIDSuffix);
        // if there is an active workout, add it to the report dictionary
        HistoryData pendingHistory = DataManager.sharedInstance().getPendingHistory();
        if (pendingHistory != null){
            reportDictionary.put("Workout_ID_actual", pendingHistory.workoutID);
            // For example, week 2 and day 3 give "W2/D3".
            reportDictionary.put("Workout_Name_actual", String.format("W%s/D%s", pendingHistory.workOutInfo.weekNumber.intValue(), pendingHistory.workOutInfo.dayNumber.intValue()));
        }

        ArrayList<HistoryData> historyArray = DataManager.sharedInstance().getHistoryArrayThisBundle(true);
        if (historyArray.size() > 0){
            // Takes the last element of the list as the logged workout.
            HistoryData lastWorkoutHistory = historyArray.get(historyArray.size()-1);
            WorkoutInfo lastWorkout = lastWorkoutHistory.workOutInfo;
            reportDictionary.put("Workout_ID_logged", lastWorkout.workoutID.intValue());
            reportDictionary.put("Workout_Name_logged", String.format("W%s/D%s", lastWorkout.weekNumber.intValue(), lastWorkout.dayNumber.intValue()));
        }

        if (pForLogin) {
            if ( userLoginDic != null) {

                if(userLoginDic.has(kUserLoginAction)) {
                    String value = userLoginDic.getString(kUserLoginAction);
                    if (!TextUtils.isEmpty(value))
                        reportDictionary.put(kUserLoginAction, value);
                }

                // A default of -1 tells a key that was never written apart from a stored zero; the
                // skip count is reported only when userLoginDic exists.
                int numberOfSkips = mPreferences.getInt(FitnessConsts.kNumberOfSkips, -1);
                if (numberOfSkips > -1) {
                    reportDictionary.put("Number of skips", numberOfSkips);
                }
            }

            ArrayList<HistoryData> historyArrayList = DataManager.sharedInstance().getHistoryArrayThisBundle(true);

            if (historyArrayList != null && historyArrayList.size() > 0){
                int numberOfHistoryObjects = historyArrayList.size();
                reportDictionary.put("# Workouts in current app", numberOfHistoryObjects);
            }

            // Uses the same -1 sentinel, so the field is left out until the counter has been
            // stored at least once.
            int loginCount = mPreferences.getInt(FitnessConsts.kNumberOfTimesLoginScreenWasShown, -1);
            if (loginCount > -1) {
                reportDictionary.put("# Saw Login", loginCount);
            }

            int appLaunches = mPreferences.getInt(FitnessConsts.kNumberOfAppLaunches, -1);
            if (appLaunches > -1) {
                reportDictionary.put("Number of Launches", appLaunches);
            }

            reportDictionary.put("User must give email", ConfigurationFetcher.getInstance().getUserLoginConfiguration().shouldAskForEmailAfterFacebookLogin ? "YES" : "NO");
            reportDictionary.put("Could skip", ConfigurationFetcher.getInstance().getUserLoginConfiguration().shouldShowSkip ? "YES" : "NO");
            reportDictionary.put("Run counter limit", ConfigurationFetcher.getInstance().getUserLoginConfiguration().numCyclesBeforeShowingLogin);

            // The user is looked up again for each field; fields are added only when a current
            // user exists.
            if (ParseUser.getCurrentUser() != null) {
                reportDictionary.put("User gave email", (ParseUser.getCurrentUser().get("email") != null) ? "YES" : "NO");
                if (ParseUser.getCurrentUser().get("facebookId") != null) {
                    reportDictionary.put("FacebookID", ParseUser.getCurrentUser().get("facebookId"));
                }
            }
        }
        return reportDictionary;
    }

    public void trackEvent(String event, JSONObject properties){
        mMixPanel.track(event, properties);
    }

    /**
     * Passes false for both flags, so it never consumes the stored referrer. If building fails,
     * the empty object created above is returned.
     */
    public JSONObject getRateUsAnalyticsManagerAdditionalVariables() {
            JSONObject json = new JSONObject();

            try {
                json = getInstalledAppsReportForInstall(false,false);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        return json;


        }

    // each element in referringDic is a dictionary of items like bundle id,
    // image, date etc, added with the target bundle id as the key.
    public void addItemToReferringDictionaryWithBundleId(String toBundleId, String fromBundleId, String referringComponent, String imageName) {
        // Nulls become empty strings, so a null target is stored under the empty key.
        toBundleId = toBundleId == null ? "" : toBundleId;
        fromBundleId = fromBundleId == null ? "" : fromBundleId;
        referringComponent = referringComponent == null ? "" : referringComponent;
        imageName = imageName == null ? "" : imageName;
        JSONObject referringItem = new JSONObject();
        try{
            referringItem.put(kReferringDataToBundleId, toBundleId);
            referringItem.put(kReferringDataFromBundleId,fromBundleId);
            referringItem.put(kReferringDataComponentName,referringComponent);
            referringItem.put(kReferringDataImageName,imageName);
            // Stores the wall-clock time in milliseconds at which the item was added, not an
            // elapsed interval.
            referringItem.put(kReferringDataDate,System.currentTimeMillis());

        }catch (JSONException e){
            e.printStackTrace();
        }

        // check first if toBundle id exists, if it did override it
        if(referringDic.has(toBundleId)){
            referringDic.remove(toBundleId);
        }
        try {
            referringDic.put(toBundleId, referringItem);
        }catch (JSONException e){
            e.printStackTrace();
        }

        // The whole map is serialized on each add; apply writes it to disk asynchronously.
        mPreferences.edit().putString(kReferringDictionaryKey, referringDic.toString()).apply();
    }

    public void reportEventMoreAppsResponse(int response, String bundleId, String imageName) {
        // Records this app as the referral source, with the MoreApps component, under the target
        // bundle id.
        addItemToReferringDictionaryWithBundleId(bundleId, FitnessConsts.kBundleIDSuffix, kReferringComponent_MoreApps, imageName);
    }

    public void userDidActionOnLoginScreenWithType(String actionType) {
        // Created even for an empty action, which is enough to make the report include the skip
        // count.
        if(userLoginDic == null){
            userLoginDic = new JSONObject();
        }
        if(!TextUtils.isEmpty(actionType)) {
            try {
                userLoginDic.put(kUserLoginAction, actionType);
            }catch (JSONException e){e.printStackTrace();}
            // if user skipped the login, count that in a counter
            if (actionType.equalsIgnoreCase(kUserLoginAction_Skipped)) {
                // Read-then-write increment that defaults to 0, so the first skip stores 1; the
                // report's -1 default only applies before this runs.
                int skipCounter = mPreferences.getInt(FitnessConsts.kNumberOfSkips, 0);
                mPreferences.edit().putInt(FitnessConsts.kNumberOfSkips, skipCounter + 1).apply();
            }
        }
    }

    public void incrementNumberOfLaunchesCounter(){

        // Same read-then-write pattern as the skip counter: the first launch stores 1.
        int launchesCounter = mPreferences.getInt(FitnessConsts.kNumberOfAppLaunches, 0);
            mPreferences.edit().putInt(FitnessConsts.kNumberOfAppLaunches, launchesCounter + 1).apply();
    }

    public JSONObject getInstallReferral(String referrer){
        JSONObject object;
        try {
            object = new JSONObject();
            // The "?" prefix makes Uri.parse treat the raw referrer as a query string; e.g.
            // "utm_source=x&utm_medium=y" becomes "?utm_source=x&utm_medium=y", and
            // getQueryParameter("utm_source") returns "x".
            String referrerLink = "?" + referrer;
            Uri uri = Uri.parse(referrerLink);
            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("Campaign received: ");

            String utm_source = uri.getQueryParameter("utm_source");
            // utm_source is put even when it is absent; a null value makes JSONObject.put drop the
            // key instead of storing null.
            object.put("utm_source",utm_source);
            logBuilder.append(" utm_source:").append(utm_source);

            String utm_medium = uri.getQueryParameter("utm_medium");
            // The other UTM fields are added only when they are non-empty.
            if (!TextUtils.isEmpty(utm_medium)) {
                object.put("utm_medium",utm_medium);
                logBuilder.append(" utm_medium:").append(utm_medium);
            }
            String utm_term = uri.getQueryParameter("utm_term");
            if (!TextUtils.isEmpty(utm_term)) {
                object.put("utm_term",utm_term);
                logBuilder.append(" utm_term:").append(utm_term);
            }
            String utm_content = uri.getQueryParameter("utm_content");
            if (!TextUtils.isEmpty(utm_content)) {
                object.put("utm_content",utm_content);
                logBuilder.append(" utm_content:").append(utm_content);
            }
            String utm_campaign = uri.getQueryParameter("utm_campaign");
            if (!TextUtils.isEmpty(utm_campaign)) {
                object.put("utm_campaign", utm_campaign);
                logBuilder.append(" utm_campaign:").append(utm_campaign);
            }
            Log.i(logBuilder.toString());

        } catch (Exception e) {
            // Any failure discards the fields gathered so far and returns an empty object.
            object = new JSONObject();
        }
        return object;
    }

}

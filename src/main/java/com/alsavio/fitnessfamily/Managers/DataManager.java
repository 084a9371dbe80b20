/*
 * Central singleton that loads and holds the fitness app's data: the family's app catalogue and
 * workout plans parsed from plist raw resources, the user's settings, per-app workout history and
 * the in-progress ("pending") workout. initialLoadWithDelegate starts a background task that runs
 * loadManagersData (app infos, then the current workout plan, then settings, which read the plan,
 * then installed apps and the history cache) and tells the delegate on the main thread when it is
 * done. Plans and history are stored as Gson JSON files, in a shared folder on external storage
 * when that is writable and in the app's private files folder otherwise; settings always use the
 * private folder. Many query methods read the in-memory caches (cachedHistory, currentWorkoutPlan,
 * appSettings, fitnessClubAppInfos) directly, so they expect the initial load to have finished.
 */
package com.alsavio.fitnessfamily.Managers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.text.TextUtils;
import android.util.Log;

import com.alsavio.fitnessfamily.ActivitiesAndFragments.MainActivity;
import com.alsavio.fitnessfamily.BuildConfig;
import com.alsavio.fitnessfamily.DataModel.ActivityData;
import com.alsavio.fitnessfamily.DataModel.AppSettings;
import com.alsavio.fitnessfamily.DataModel.FitnessClubAppInfo;
import com.alsavio.fitnessfamily.DataModel.HistoryData;
import com.alsavio.fitnessfamily.DataModel.LevelData;
import com.alsavio.fitnessfamily.DataModel.MotivationMessage;
import com.alsavio.fitnessfamily.DataModel.WorkoutInfo;
import com.alsavio.fitnessfamily.DataModel.WorkoutPlan;
import com.alsavio.fitnessfamily.Helpers.FitnessApplication;
import com.alsavio.fitnessfamily.Helpers.FitnessConsts;
import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Helpers.ManagerDelegate;
import com.alsavio.fitnessfamily.Observers.HistoryObserver;
import com.alsavio.fitnessfamily.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import xmlwise.Plist;

public class DataManager {

    public static final String TAG = "DataManager";
    /**
     * Hidden folder name appended under the chosen storage root; getFitnessSharedFilePath builds
     * every shared path from it.
     */
    private static final String folder_name = ".fitness22";
    /**
     * Catalogue of every app listed in the general plist, built by loadFitnessClubAppInfos; it
     * stays null until the initial load runs, which isNull checks.
     */
    public ArrayList<FitnessClubAppInfo> fitnessClubAppInfos;
    public AppSettings appSettings;
    /**
     * Bundle IDs from the catalogue whose apps were found installed, rebuilt by loadInstalledApps.
     */
    public ArrayList<String> installedAppsArray;
    /**
     * Plan for this app, set by loadWorkoutPlan; loadSettings and the level and progress methods
     * dereference it, so it must be loaded before them.
     */
    public WorkoutPlan currentWorkoutPlan;
    /**
     * Receives managerDidFinishLoading once the background load completes; may be null, in which
     * case nobody is told.
     */
    public ManagerDelegate delegate;
    public MainActivity mainActivity;
    /**
     * Static map from bundle ID to plans read back from the saved JSON files, filled by
     * getWorkoutPlanFromSharedDataWithBundleID and shared across instances.
     */
    public static Map<String, WorkoutPlan> cachedWorkoutPlans = new HashMap<>();
    private static DataManager instance;
    /**
     * Bundle ID to that app's history list; saveHistoryArray swaps in a new map rather than
     * editing lists, and getCachedHistory reloads it from the files when it is null or empty.
     */
    private Map<String, ArrayList<HistoryData>> cachedHistory;
    /**
     * File path to the observer watching it, at most one per path; the map is created in
     * loadManagersData, so any method that adds observers needs that to have run first.
     */
    private Map<String, FileObserver> allLocalFileObservers;
    /**
     * In-progress workout, lazily restored from preferences by getPendingHistory and cleared once
     * savePendingHistory has stored it.
     */
    private HistoryData pendingHistory;
    /**
     * Storage root chosen once by getWritableDirectory and reused for every later shared path.
     */
    private String mDirectoryName;
    /**
     * A single Gson instance serialises settings, plans and history lists.
     */
    Gson gson = new GsonBuilder().create();

    // SETTINGS KEYS
    public static final String kSharedDataKeyTypeWorkoutPlans = "FitnessClubWorkoutPlans";
    public static final String kPlistKeyHelpURLPhone = "HelpURLPhone";
    public static final String kPlistKeyMessagePlayTime = "PlayTime";
    public static final String kSettingsFilePathSuffix = ".FitnessClub.Settings.Archive";
    public static final String kAppSettingsFileName = "app_settings.json";
    public static final boolean kSettingsDefaultIsSoundEnabled = true;
    public static final boolean kSettingsDefaultIsMotivationalSoundsEnabled = true;
    public static final boolean kSettingsDefaultIsHalfwaySoundEnabled = true;
    public static final boolean kSettingsDefaultIsRemindersEnabled = true;
    /**
     * Defaults are stored as enum ordinals, so reordering SoundType or CoachGenderType changes
     * what already saved settings mean.
     */
    public static final int kSettingsDefaultCoachingSoundType = FitnessConsts.SoundType.SoundTypeVoicePlusBip.ordinal();
    public static final int kSettingsDefaultCoachGenderType = FitnessConsts.CoachGenderType.CoachGenderTypeFemale.ordinal();
    /**
     * -1 means no level chosen; getCurrentLevelData returns null for it, and a plan with a single
     * level replaces it with 0.
     */
    public static final int kSettingsDefaultCurrentLevelID = -1;
    public static final int kSettingsDefaultCurrentWorkoutID = 0;
    public static final int kSettingsDefaultLastLevelID = -1;
    public static final int kSettingsDefaultLastWorkoutID = 0;

    /**
     * Slack added to the elapsed time in stateForPendingHistoryWithStartDate: a workout within
     * this amount of its total time counts as saveable rather than resumable.
     */
    public static final int kPendingHistoryResumeBuffer = 600;
    //  Shared User Defaults Keys
    public static final String kSharedDataKeyTypeHistory = "FitnessClubHistory";
    public static final String kSharedUserDefaultsHistoryMigrationDictionaryKey = "HistoryMigration";
    /**
     * Preference key for the adjusted start time of the active workout, written by
     * setPendingHistoryAdjustedStartDate and read by adjustedPendingHistoryStartDate.
     */
    public static final String kAdjustedActiveWorkoutStartDate = "adjustedActiveWorkoutStartDate";
    public static final String kUserDefaultsKeyWorkoutPlanLoadedForVersion = "workoutPlanLastLoadedForVersion";
    /**
     * Preference key holding the pending workout as Gson JSON, read by getPendingHistory.
     */
    public static final String kUserDefaultsKeyPendingHistory = "pendingHistory";
    /**
     * Preference flag checked first by pendingHistoryState; when true the state is Crashed
     * whatever else is stored.
     */
    public static final String kRunAppDidCrash = "runAppDidCrash";
    /**
     * Set once the install analytics event has been tracked, so that event goes out on the first
     * launch only.
     */
    public static final String kAppDidLaunchedBeforeKey = "appDidLaunchedBeforeKey";


    // Workout plist Keys
    public static final String kPlistKeyWorkoutAppType = "AppType";
    public static final String kPlistKeyWorkoutPlanName = "WorkoutPlanName";
    public static final String kPlistKeyWorkoutNumBadges = "NumberOfBadges";
    public static final String kPlistKeyWorkoutPlanFileName = "WorkoutPlanFileName";
    public static final String kPlistKeyWorkoutLevelLimit = "WorkoutLevelLimit";
    public static final String kPlistKeyWorkoutPlanGoal = "PlanGoal";
    public static final String kPlistKeyWorkoutActivityType = "ActivityType";
    public static final String kPlistKeyWorkoutIsFree = "IsFree";
    /**
     * Values of the AppType key; they are matched ignoring case when building plans and app infos,
     * and any other value leaves the app type unset.
     */
    public static final String kPlistValueWorkoutIsRun = "IsRun";
    public static final String kPlistValueWorkoutIsStrength = "IsStrength";
    public static final String kPlistValueWorkoutIsGreat = "IsGreat";

    public static final String kPlistKeyWorkoutLevels = "WorkoutLevels";
    public static final String kPlistKeyLevelID = "LevelID";
    public static final String kPlistKeyLevelName = "LevelName";
    public static final String kPlistKeyLevelDifficultyName = "LevelDifficultyName";

    public static final String kPlistKeyWorkouts = "Workouts";
    public static final String kPlistKeyWorkoutID = "WorkoutID";
    public static final String kPlistKeyTimeBreakdowns = "TimeBreakdowns";
    public static final String kPlistKeyDayNumber = "DayNumber";
    public static final String kPlistKeyWeekNumber = "WeekNumber";
    public static final String kPlistKeyHalfWay = "HalfWay";
    public static final String kPlistKeyBadgeName = "BadgeName";
    public static final String kPlistKeyDescription = "Description";
    public static final String kPlistKeyMotivationSentence = "MotivationSentence";
    public static final String kPlistKeyBadgeID = "BadgeID";
    public static final String kPlistKeyWorkoutType = "WorkoutType";

    public static final String kPlistKeyActivitiesArray = "Activities";
    public static final String kPlistKeyActivityID = "ActivityID";
    public static final String kPlistKeyActivityType = "ActivityType";
    public static final String kPlistKeyActivityValue = "Value";

    public static final String kPlistKeyAppReferralName = "AppReferralName";

    public static final String kPlistKeyMotivationalMessagesArray = "MotivationMessages";
    /**
     * The message identifier is read from the FileName key of each motivational message entry.
     */
    public static final String kPlistKeyMessageID = "FileName";
    public static final String kPlistKeyMessageText = "MessageText";

    public static final String kPlistKeyReminders = "Reminders";
    public static final String kPlistKeyStayFit = "StayFit";
    public static final String kPlistKeyCompletionLines = "CompletionLines";
    public static final String kPlistKeyExtraScreensIdentifiers = "extraScreensIdentifiers";
    public static final String kPlistKeyFinishLines = "FinishLines";
    public static final String kPlistKeyWorkoutProUpgradeAppID = "proUpgradeAppID";
    public static final String kPlistKeyWorkoutUpgradeBottomLabelText = "upgradeBottomLabelText";
    public static final String kPlistKeyWorkoutUpgradeTopLabelText = "upgradeTopLabelText";

    /**
     * True when the singleton is missing or the initial load has not yet filled any one of the
     * four caches checked here, so a true result means queries on those fields are not ready.
     */
    public static boolean isNull() {

        return instance == null ||
                instance.cachedHistory == null ||
                instance.fitnessClubAppInfos == null ||
                instance.appSettings == null ||
                instance.installedAppsArray == null;

    }


    /**
     * Lazy creation under the class lock; constructing does no loading, which only starts through
     * initialLoadWithDelegate.
     */
    public static synchronized DataManager sharedInstance() {


        if (instance == null) {
            Log.i(TAG, "🚫🚫🚫🚫🚫🚫🚫🚫sDataManager INIT 🚫🚫🚫🚫🚫");
            instance = new DataManager();
        }
        return instance;
    }

    /**
     * Posts the app-info-updated event before loading, then runs the load on the shared thread
     * pool so it does not wait behind other AsyncTasks on the default serial executor.
     */
    private void initialLoadInBackground() {

        EventBus bus = EventBus.getDefault();
        DataManagerAppInfoUpdatedNotification note = new DataManagerAppInfoUpdatedNotification();
        bus.post(note);


        InitialLoadInBackground initialLoadInBackground = new InitialLoadInBackground();
        initialLoadInBackground.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }

    /**
     * Order matters: the plan must be loaded before loadSettings, which reads its level count, and
     * the observer map must exist before addObservers and any later saveHistoryData call.
     */
    public void loadManagersData() {
        // Fresh observer map for this load; addObserverToHistoryFile uses it to avoid watching the
        // same path twice.
        allLocalFileObservers = new HashMap<>();

        Log.i(TAG, "+-+-+-+-+-+-+-+-+-+-loadFitnessClubAppInfos+-+-+-+-+-+-+-+-+-+-+");
        loadFitnessClubAppInfos();
        Log.i(TAG, "+-+-+-+-+-+-+-+-+-+-DONE+-+-+-+-+-+-+-+-+-+-+");


        Log.i(TAG, "+-+-+-+-+-+-+-+-+-+-loadWorkoutPlan+-+-+-+-+-+-+-+-+-+-+");
        loadWorkoutPlan();
        Log.i(TAG, "+-+-+-+-+-+-+-+-+-+-DONE+-+-+-+-+-+-+-+-+-+-+");

        Log.i(TAG, "+-+-+-+-+-+-+-+-+-+-loadSettings+-+-+-+-+-+-+-+-+-+-+");
        loadSettings();
        Log.i(TAG, "+-+-+-+-+-+-+-+-+-+-DONE+-+-+-+-+-+-+-+-+-+-+");

        Log.i(TAG, "+-+-+-+-+-+-+-+-+-+-loadInstalledApps+-+-+-+-+-+-+-+-+-+-+");
        loadInstalledApps();
        Log.i(TAG, "+-+-+-+-+-+-+-+-+-+-DONE+-+-+-+-+-+-+-+-+-+-+");

        Log.i(TAG, "+-+-+-+-+-+-+-+-+-+-getCachedHistory+-+-+-+-+-+-+-+-+-+-+");
        // The return value is ignored; the call fills cachedHistory from the history files if it
        // is still empty.
        getCachedHistory();
        Log.i(TAG, "+-+-+-+-+-+-+-+-+-+-DONE+-+-+-+-+-+-+-+-+-+-+");

        // Adds a watcher on this app's history file only when the shared folder is usable and the
        // file already exists.
        addObservers();
        // Asks AppearanceManager for both drawer background images during the background load; the
        // results are not kept here.
        loadDrawersImages();

    }

    /**
     * Tracks the install event only on the first launch and the launch event on every run.
     */
    private void sendAnalytics() {

        SharedPreferences settings = FitnessUtils.getSharedPreferences();
        boolean didLaunchBefore = settings.getBoolean(kAppDidLaunchedBeforeKey, false);
        if (!didLaunchBefore) {
            try {
                AnalyticsManager.sharedInstance().trackEvent("App Install", AnalyticsManager.sharedInstance().getInstalledAppsReportForInstall(true, false));
                // Set only after the install event was tracked without a JSONException, so a
                // failure leaves it unset and the install event is tried again on the next launch.
                settings.edit().putBoolean(kAppDidLaunchedBeforeKey, true).apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            AnalyticsManager.sharedInstance().trackEvent("App Launch", AnalyticsManager.sharedInstance().getInstalledAppsReportForInstall(false, false));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * The delegate is stored before the load starts so onPostExecute can notify it.
     */
    public void initialLoadWithDelegate(ManagerDelegate delegate) {

        this.delegate = delegate;

        initialLoadInBackground();
    }

    /**
     * Builds an analytics map: a YES/NO entry for each other family app, counts of other free and
     * paid apps installed, the summed value of every installed app including this one, and
     * free-to-paid upgrade data. For example, when this app is PushupsPro and RunC25K is also
     * installed, Total Apps Value is 2 + 3 = 5 and # Other Paid Apps is 1, since RunC25K is not a
     * key of the free/paid pairs.
     */
    private Map<Object, Object> installedAppsReportForInstall(boolean install) {

        Map<Object, Object> reportDictionary = new HashMap<>();

        ArrayList<String> bundleIDs = getFitnessClubBundleIDs();
        String thisAppBundleID = FitnessConsts.kBundleIDSuffix;
        int otherFreeAppsInstalledCounter = 0;
        int otherPaidAppsInstalledCounter = 0;
        int totalValue = 0;
        // itterate over all fitness apps
        for (String bundleID : bundleIDs) {
            if (!bundleID.equals(thisAppBundleID)) {
                reportDictionary.put(bundleID, FitnessUtils.isAppInstalled(bundleID) ? "YES" : "NO");
            }

            if (FitnessUtils.isAppInstalled(bundleID)) {
                totalValue += getValueForAppBundle(bundleID);

                if (!bundleID.equals(thisAppBundleID)) {

                    if (isFreeAppByBundle(bundleID)) {

                        otherFreeAppsInstalledCounter += 1;

                    } else {
                        otherPaidAppsInstalledCounter += 1;

                    }
                }
            }
        }

        reportDictionary.put("# Other Paid Apps", otherPaidAppsInstalledCounter);
        reportDictionary.put("# Other Free Apps", otherFreeAppsInstalledCounter);
        reportDictionary.put("Total Apps Value", totalValue);
        reportDictionary.put("App_ID", FitnessConsts.kBundleIDSuffix);

        String upgradeFromFreeApp = "NO";
        Integer freeAppLatestWorkout = -1;
        Integer freeAppNumWorkouts = -1;
        // Upgrade data applies only when this app has a free partner that is installed; otherwise
        // the -1 defaults stay and are what the install report carries.
        if (isFreeAppInstalledForBundle(FitnessConsts.kBundleIDSuffix)) {
            String freeAppID = getPairedFreeAppIDForBundleID(FitnessConsts.kBundleIDSuffix);
            upgradeFromFreeApp = "YES";
            freeAppLatestWorkout = getIDOfMostAdvancedHistoryForBundleID(freeAppID);
            freeAppNumWorkouts = getNumberOfUniqueHistoryInBundle(freeAppID);
        }

        reportDictionary.put("Upgrade From Free", upgradeFromFreeApp);
        // The free app's progress fields are added to the install report only.
        if (install) {
            reportDictionary.put("FreeAppLatestWorkout", freeAppLatestWorkout);
            reportDictionary.put("FreeApp#Workouts", freeAppNumWorkouts);
        }

        return reportDictionary;
    }

    /**
     * Rebuilds the whole history cache from the files, then posts the app-info-updated event so
     * subscribers refresh.
     */
    public void reloadData() {

        cachedHistory = getHistoryDictionaryFromSharedData();

        EventBus bus = EventBus.getDefault();
        DataManagerAppInfoUpdatedNotification note = new DataManagerAppInfoUpdatedNotification();
        bus.post(note);

    }

    /**
     * Rest, Cooldown, Warmup and Stretching are the non-active types; everything else, Run
     * included, is active. Matching is case-sensitive, unlike isActiveAvtivity.
     */
    public boolean isActiveActivity(ActivityData activity) {

        return !activity.activityType.equals("Rest") &&
                !activity.activityType.equals("Cooldown") &&
                !activity.activityType.equals("Warmup") &&
                !activity.activityType.equals("Stretching");
    }

    /**
     * Types whose value is a duration; Run is both time-based and active, while a pushup type is
     * active but not time-based.
     */
    public boolean isTimeBasedActivity(ActivityData activity) {
        return activity.activityType.equals("Rest") ||
                activity.activityType.equals("Cooldown") ||
                activity.activityType.equals("Warmup") ||
                activity.activityType.equals("Stretching") ||
                activity.activityType.equals("Run") ||
                activity.activityType.equals("FastRun") ||
                activity.activityType.equals("Walk");
    }

    /**
     * Types whose value is a repetition count, summed by getRepsInActivitiesArray.
     */
    public boolean isStrengthActivityType(String activityType) {

        return activityType.equals("CounterPushups") ||
                activityType.equals("KneePushups") ||
                activityType.equals("FullBodyPushups") ||
                activityType.equals("RegularSitUp") ||
                activityType.equals("RegularPullUp") ||
                activityType.equals("RegularSquat");

    }

    /**
     * Plan IDs are bundle IDs (getWorkoutPlanFromDataSourceWithBundleID sets them that way), so
     * this returns the app type of the catalogue entry with that ID, or null when none matches.
     */
    public FitnessClubAppInfo.AppInfoAppType checkAppTypeByWorkoutPlan(String workoutPlanID) {

        for (FitnessClubAppInfo appInfo : fitnessClubAppInfos) {

            if (appInfo.bundleID.equals(workoutPlanID)) {

                return appInfo.appType;
            }
        }
        return null;
    }

    /**
     * Returns false both for an unknown plan ID and for an app that is not a running app.
     */
    public boolean checkIsRunningAppByWorkoutPlan(String workoutPlanID) {

        for (FitnessClubAppInfo appInfo : fitnessClubAppInfos) {

            if (appInfo.bundleID.equals(workoutPlanID)) {

                return appInfo.isRunningApp;
            }
        }

        return false;


    }


    /**
     * The workout's level ID is used as an index into levelsArray, so level IDs must equal their
     * positions; a null workout yields null.
     */
    public LevelData getLevelByWorkout(WorkoutInfo workout) {

        LevelData level;
        if (workout != null) {
            level = currentWorkoutPlan.levelsArray.get(workout.workoutLevelID.intValue());
        } else {
            Log.i(TAG, "WORKOUT IS NIL");
            return null;
        }

        return level;
    }

    /**
     * Expects a free bundle ID, since the pairs map only free IDs to their paid partners.
     */
    public boolean isProAppInstalledForBundle(String bundle) {

        String paidAppID = getPairedPaidAppIDForBundleID(bundle);
        return FitnessUtils.isAppInstalled(paidAppID);
    }

    /**
     * Keeps input order and drops the four non-active types; the input list itself is not changed.
     */
    public ArrayList<ActivityData> activeActivitiesFromActivityArray(ArrayList<ActivityData> array) {

        ArrayList<ActivityData> activeActivities = new ArrayList<ActivityData>();

        for (ActivityData activity : array) {
            if (isActiveActivity(activity)) {
                activeActivities.add(activity);
            }
        }
        return activeActivities;
    }

    /**
     * Weights summed into Total Apps Value in the install report; an unknown bundle counts 0, the
     * same as the free apps.
     */
    public int getValueForAppBundle(String bundle) {

        switch (bundle) {
            case "PushupsLite":
            case "SitupsLite":
            case "RunC25K-Free":
                return 0;
            case "PushupsPro":
            case "SitupsPro":
            case "PullupsPro":
            case "SquatsPro":
                return 2;
            case "RunC25K":
            case "5KForever":
                return 3;
            case "RunC210K":
            case "10KForever":
                return 4;
            case "Run21K":
                return 6;
        }

        return 0;

    }

    /**
     * A bundle counts as free here only if it is a key of the free/paid pairs map.
     */
    public boolean isFreeAppByBundle(String maybeFree) {


        for (String bundleID : getFreeAndPaidAppIDPairs().keySet()) {

            if (bundleID.equals(maybeFree)) {

                return true;
            }
        }

        return false;
    }


    /**
     * Maps a free bundle ID to its paid partner; paid or unlisted IDs give null.
     */
    public String getPairedPaidAppIDForBundleID(String bundleID) {

        return getFreeAndPaidAppIDPairs().get(bundleID);
    }


    /**
     * Takes a paid bundle ID and checks whether its free partner is installed.
     */
    public boolean isFreeAppInstalledForBundle(String bundle) {

        String freeBundleID = getPairedFreeAppIDForBundleID(bundle);
        return FitnessUtils.isAppInstalled(freeBundleID);
    }

    /**
     * Gives null when no free app is paired with the bundle.
     */
    public String getPairedFreeAppIDForBundleID(String bundle) {
        // The pairs are keyed by the free app, so the paid one is looked up among the values.
        for (Map.Entry<String, String> pair : getFreeAndPaidAppIDPairs().entrySet()) {
            if (pair.getValue().equals(bundle)) {
                return pair.getKey();
            }
        }
        return null;
    }

    /**
     * A new map is built on each call: three pairs, keyed by free ID with the paid ID as value.
     */
    private Map<String, String> getFreeAndPaidAppIDPairs() {

        Map<String, String> pairs = new HashMap<>();
        pairs.put("PushupsLite", "PushupsPro");
        pairs.put("RunC25K-Free", "RunC25K");
        pairs.put("SitupsLite", "SitupsPro");
        return pairs;
    }


    /**
     * Reads this app's entry in the switch plist, a list of bundle IDs, and maps each to its
     * catalogue entry by case-insensitive match, keeping the plist order; returns null when the
     * plist or this app's list is missing or empty.
     */
    public ArrayList<FitnessClubAppInfo> getAppSwitchApps() {


        Map<String, Object> pList = getFitnessAppSwitchInfo();
        if (FitnessUtils.isValidMapAndHasValue(pList)) {

            String thisAppBundleID = FitnessConsts.kBundleIDSuffix;


            ArrayList<String> appSwitchApps = (ArrayList<String>) pList.get(thisAppBundleID);
            if (FitnessUtils.isValidArrayListAndHasValue(appSwitchApps)) {

                ArrayList<FitnessClubAppInfo> list = new ArrayList<>();
                for (String appBundle : appSwitchApps) {


                    for (FitnessClubAppInfo appInfo : fitnessClubAppInfos) {

                        if (appInfo.bundleID.equalsIgnoreCase(appBundle)) {

                            list.add(appInfo);
                        }
                    }
                }

                return list;
            }
        }
        return null;
    }

    /**
     * Re-checks each catalogue bundle for installation and swaps in a new list, so earlier
     * references to installedAppsArray keep the old contents.
     */
    public void loadInstalledApps() {

        ArrayList<String> installedAppsArray = new ArrayList<String>();

        ArrayList<String> bundleIDs = getFitnessClubBundleIDs();
        for (String bundleID : bundleIDs) {

            if (FitnessUtils.isAppInstalled(bundleID)) {
                installedAppsArray.add(bundleID);
            }
        }
        this.installedAppsArray = new ArrayList<>(installedAppsArray);
    }


    /**
     * Settings live only in the private files folder (sharedPath false). After loading, current
     * level and workout are reset to the last saved ones, and a single-level plan with no chosen
     * level is set to level 0; currentWorkoutPlan must already be loaded.
     */
    public void loadSettings() {

        String jsonSettingsStr = readFileAsString(kAppSettingsFileName, false);
        // Gson returns null when the file text is empty, which is what a missing file reads as,
        // leading to the default branch below.
        appSettings = gson.fromJson(jsonSettingsStr, AppSettings.class);


        if (appSettings != null) {
            Log.i(TAG, "🎾AppSettings Loaded🎾");
        } else {
            Log.i(TAG, "loadSettings");
            Log.i(TAG, "Could not load settings from archive, Generating new default file.");
            // Only a newly created object goes through fillInDefaultsIfNeededInSettings; values
            // loaded from the file are used as stored.
            appSettings = new AppSettings();
            appSettings = fillInDefaultsIfNeededInSettings(appSettings);
            saveSettingsToArchive();
        }
        // Here and in saveSettingsToArchive the current IDs are overwritten by the last IDs, so
        // the last IDs are what persists between runs.
        appSettings.currentWorkoutID = appSettings.lastWorkoutID;
        appSettings.currentLevelID = appSettings.lastLevelID;


        // Unboxes currentLevelID, so it must be non-null here. Example: a plan with one level and
        // a saved -1 moves to level 0.
        if (appSettings.currentLevelID == -1 && currentWorkoutPlan.levelsArray.size() == 1) {
            appSettings.currentLevelID = 0;
        }

    }

    /**
     * Fills only null fields and returns the same object. Sound off forces the halfway and
     * motivational sounds off even if they were set, and the currentLevelID default depends on
     * whether the plan has exactly one level.
     */
    private AppSettings fillInDefaultsIfNeededInSettings(AppSettings appSettings) {
        if (appSettings.isSoundEnabled == null) {

            appSettings.isSoundEnabled = kSettingsDefaultIsSoundEnabled;

        }

        // Unboxing is safe here because the check above replaced a null isSoundEnabled.
        if (appSettings.isSoundEnabled == false) {

            appSettings.isHalfwaySoundEnabled = false;
            appSettings.isMotivationalSoundsEnabled = false;

        } else {
            if (appSettings.isHalfwaySoundEnabled == null) {

                appSettings.isHalfwaySoundEnabled = kSettingsDefaultIsHalfwaySoundEnabled;
            }

            if (appSettings.isMotivationalSoundsEnabled == null) {

                appSettings.isMotivationalSoundsEnabled = kSettingsDefaultIsMotivationalSoundsEnabled;
            }


        }

        if (appSettings.coachingSoundType == null) {

            appSettings.coachingSoundType = kSettingsDefaultCoachingSoundType;

        }

        if (appSettings.coachGenderType == null) {

            appSettings.coachGenderType = kSettingsDefaultCoachGenderType;

        }

        if (appSettings.isRemindersEnabled == null) {

            appSettings.isRemindersEnabled = kSettingsDefaultIsRemindersEnabled;

        }

        // Needs currentWorkoutPlan with a levelsArray, since a single-level plan starts at level 0
        // rather than -1.
        if (appSettings.currentLevelID == null) {

            if (currentWorkoutPlan.levelsArray.size() == 1) {

                appSettings.currentLevelID = 0;

            } else {
                appSettings.currentLevelID = kSettingsDefaultCurrentLevelID;
            }

        }

        // Both bundle ID fields default to this app's bundle ID.
        if (appSettings.currentBundleID == null) {

            appSettings.currentBundleID = FitnessConsts.kBundleIDSuffix;

        }

        if (appSettings.lastLevelID == null) {

            appSettings.lastLevelID = kSettingsDefaultLastLevelID;

        }

        if (appSettings.lastWorkoutID == null) {

            appSettings.lastWorkoutID = kSettingsDefaultLastWorkoutID;

        }

        if (appSettings.currentWorkoutID == null) {

            appSettings.currentWorkoutID = kSettingsDefaultCurrentWorkoutID;

        }

        if (appSettings.lastBundleID == null) {

            appSettings.lastBundleID = FitnessConsts.kBundleIDSuffix;

        }

        if (appSettings.isSoundEnabled == null) {

            appSettings.isSoundEnabled = kSettingsDefaultIsSoundEnabled;

        }
        return appSettings;
    }

    /**
     * Before writing, the current level and workout are replaced by the last ones, in appSettings
     * itself as well as in the file, so current values that differ from the last ones do not
     * survive a save.
     */
    public void saveSettingsToArchive() {

        appSettings.currentLevelID = appSettings.lastLevelID;
        appSettings.currentWorkoutID = appSettings.lastWorkoutID;
        String settingsJsonStr = gson.toJson(appSettings);
        // Written to the private files folder only.
        writeStringAsFile(settingsJsonStr, kAppSettingsFileName, false);
        Log.i(TAG, "🎾Settings Saved To File 🎾");

    }

    /**
     * Reads from the shared folder when it is usable and holds the file, else from the private
     * files folder; returns null when the text does not parse into a plan.
     */
    public WorkoutPlan loadWorkPlanFromSharedDataWithFileName(String fileName) {

        String jsonStr = readFileAsString(fileName);
        WorkoutPlan workoutPlan = gson.fromJson(jsonStr, WorkoutPlan.class);

        if (workoutPlan != null) {
            Log.i(TAG, "🎾WORKOUT_PLAN Loaded from shared data🎾");
        } else {
            Log.i(TAG, "Could not load WorkoutPlan from archive, Generating new default file.");
        }
        return workoutPlan;
    }


    /**
     * The TypeToken gives Gson the generic element type, so entries come back as HistoryData
     * objects instead of maps.
     */
    public ArrayList<HistoryData> loadHistoryFromSharedDataWithFileName(String fileName) {

        String jsonStr = readFileAsString(fileName);
        Type listType = new TypeToken<List<HistoryData>>() {
        }.getType();
        ArrayList<HistoryData> historyArray = gson.fromJson(jsonStr, listType);

        if (historyArray != null) {
            Log.i(TAG, "🎾HISTORY Loaded🎾");
        } else {
            Log.i(TAG, "Could not load HISTORY from archive, Generating new default file.");
        }
        return historyArray;
    }

    /**
     * Serialises with Gson and writes through the shared-path variant of writeStringAsFile; the
     * result is that call's success flag.
     */
    public boolean saveObjectToSharedDataSource(Object object, String fileName) {

        String fileAsJsonStr = gson.toJson(object);
        boolean success = writeStringAsFile(fileAsJsonStr, fileName);
        Log.i(TAG, "? Saved To File: " + fileName + "🎾");

        return success;

    }

//-------------------------------------------------------------------------------------
//----------------SharedDataKeys-----------SharedDataKeys-----------SharedDataKeys--------------
//-------------------------------------------------------------------------------------

    public String shareDataKeyForWorkoutPlan(String bundleId) {
        // File name for a saved plan: the plan prefix followed by the bundle ID.
        return kSharedDataKeyTypeWorkoutPlans + bundleId;
    }

    /**
     * A successful load is also stored in the static cachedWorkoutPlans map; a failed one leaves
     * the map unchanged.
     */
    public WorkoutPlan getWorkoutPlanFromSharedDataWithBundleID(String bundleID) {
        WorkoutPlan workoutPlan = loadWorkPlanFromSharedDataWithFileName(shareDataKeyForWorkoutPlan(bundleID));


        if (workoutPlan != null) {
            cachedWorkoutPlans.put(bundleID, workoutPlan);
        } else {
            Log.i(TAG, "Can't get workout plan for bundle ID:" + bundleID);
        }
        return workoutPlan;
    }

    /**
     * Unboxes appSettings.currentLevelID; a level of -1 makes the count method return -1.
     */
    public int getNumberOfUniqueHistoryForCurrentLevelInCurrentWorkoutPlan() {

        int currentLevelID = appSettings.currentLevelID;

        return getNumberOfUniqueHistoryInCurrentWorkoutPlanForLevel(currentLevelID);
    }

    /**
     * For each bundle, keeps history entries that carry a badge name, one per workout ID and level
     * pair, sorted by level then badge ID. It reads cachedHistory directly, so history must
     * already be loaded.
     */
    public Map<String, ArrayList<HistoryData>> getWinsDictionary() {

        Map<String, ArrayList<HistoryData>> historyDictionary = cachedHistory;

        Map<String, ArrayList<HistoryData>> winsDictionary = new HashMap<String, ArrayList<HistoryData>>();


        Set<String> keys = historyDictionary.keySet();
        for (final String bundleID : keys) {


            ArrayList<HistoryData> bundleHistory = historyDictionary.get(bundleID);
            ArrayList<HistoryData> bundleWins = new ArrayList<>();
            for (HistoryData historyData : bundleHistory) {

                int workoutID = historyData.workoutID;
                boolean didFound = false;


                // Only badge-bearing workouts count as wins; a repeat of the same workout and
                // level is skipped, so the first entry in list order is kept.
                if (historyData.workOutInfo.badgeName != null) {
                    for (HistoryData existingBundleWin : bundleWins) {

                        if (existingBundleWin.workoutID == workoutID && existingBundleWin.workOutInfo.workoutLevelID.intValue() == historyData.workOutInfo.workoutLevelID.intValue()) {
                            didFound = true;
                            break;
                        }
                    }
                    if (!didFound) {

                        bundleWins.add(historyData);

                    }
                }
                // Sorts by level ID, then badge ID: (level 1, badge 3) comes before (level 2,
                // badge 1). Every kept workout needs a badgeID, since both IDs are unboxed.
                Collections.sort(bundleWins, new Comparator<HistoryData>() {
                    public int compare(HistoryData h1, HistoryData h2) {
                        WorkoutInfo w1 = h1.workOutInfo;
                        WorkoutInfo w2 = h2.workOutInfo;
                        Integer w1Level = w1.workoutLevelID.intValue();
                        Integer w2Level = w2.workoutLevelID.intValue();
                        Integer badgeID_1 = w1.badgeID.intValue();
                        Integer badgeID_2 = w2.badgeID.intValue();

                        return w1Level.compareTo(w2Level) != 0 ? w1Level.compareTo(w2Level) : badgeID_1.compareTo(badgeID_2);
                    }
                });
            }

            winsDictionary.put(bundleID, bundleWins);
        }


        return winsDictionary;
    }

    /**
     * levelNumber is used as an index into levelsArray; counts the level's workouts whose badgeID
     * is set.
     */
    public int getNumberOfBadgesInLevel(int levelNumber) {

        int sum = 0;
        LevelData currentLevel = currentWorkoutPlan.levelsArray.get(levelNumber);

        for (WorkoutInfo workoutInfo : currentLevel.workoutsArray) {
            if (workoutInfo.badgeID != null) {
                sum++;
            }
        }
        return sum;
    }

    /**
     * Total of wins over all bundles in getWinsDictionary; 0 when there are none.
     */
    public int getWinsNumber() {

        ArrayList<HistoryData> totalBadges = new ArrayList<HistoryData>();

        Map<String, ArrayList<HistoryData>> dictionary = getWinsDictionary();


        for (Map.Entry<String, ArrayList<HistoryData>> entry : dictionary.entrySet()) {

            ArrayList<HistoryData> arrayList = entry.getValue();

            if (arrayList.size() > 0) {
                for (HistoryData historyData : arrayList) {
                    totalBadges.add(historyData);
                }
            }
        }
        return totalBadges.size() != 0 ? totalBadges.size() : 0;
    }

    /**
     * Counts distinct calendar days with at least one completed workout across all bundles;
     * workouts at 09:00 and 18:00 on the same day count once.
     */
    public int getDaysActive() {

        Map<String, ArrayList<HistoryData>> historyDictionary = cachedHistory;
        ArrayList<Calendar> completionDates = new ArrayList<Calendar>();

        for (Map.Entry<String, ArrayList<HistoryData>> entry : historyDictionary.entrySet()) {

            ArrayList<HistoryData> allHistory = entry.getValue();
            for (HistoryData historyData : allHistory) {

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(historyData.completionDate);

                completionDates.add(calendar);
            }

        }

        Set<Date> activeDays = new HashSet<Date>();

        for (Calendar completionDate : completionDates) {
            int year = completionDate.get(Calendar.YEAR);
            int month = completionDate.get(Calendar.MONTH);
            int dayOfMonth = completionDate.get(Calendar.DAY_OF_MONTH);

            // Only year, month and day go into the key, so all times within one local day collapse
            // into one set entry; the Date serves only as that key.
            Date myDate = new Date(year, month, dayOfMonth);

            activeDays.add(myDate);

        }


        return activeDays.size() != 0 ? activeDays.size() : 0;


    }

    /**
     * Shows at most two units. Examples: 3725 gives 1 hour, 2 minutes and 5 seconds, shown as "1hr
     * 2min"; 75 gives "1min 15sec"; 45 gives "45sec"; 0 gives "0sec". Hours are not capped at a
     * day, so 90000 gives "25hr".
     */
    public String formatTimeFromSeconds(int numberOfSeconds) {

        int hours = numberOfSeconds / 3600;
        int minutes = numberOfSeconds % 86400 % 3600 / 60;
        int seconds = numberOfSeconds % 86400 % 3600 % 60;

        if (hours != 0) {

            return minutes > 0 ? (String.valueOf(hours) + "hr " + String.valueOf(minutes) + "min") :
                    (String.valueOf(hours) + "hr");
        } else if (minutes != 0) {

            return seconds > 0 ? (String.valueOf(minutes) + "min " + String.valueOf(seconds) + "sec") :
                    (String.valueOf(minutes) + "min");
        } else {

            return (String.valueOf(seconds) + "sec");
        }


    }

    /**
     * Keeps only the entries whose key appears in installedAppsArray, reusing the same list
     * objects; the order of the installed names does not matter.
     */
    public Map<String, ArrayList<HistoryData>> getWinsForInstalledApps(Map<String, ArrayList<HistoryData>> historyWins, ArrayList<String> installedAppsArray) {

        Map<String, ArrayList<HistoryData>> installedWins = new HashMap<String, ArrayList<HistoryData>>();

        for (Map.Entry<String, ArrayList<HistoryData>> entry : historyWins.entrySet()) {

            String key = entry.getKey();

            for (int i = 0; i < installedAppsArray.size(); i++) {

                String name = installedAppsArray.get(i);
                if (key.equals(name)) {
                    installedWins.put(name, historyWins.get(name));

                }

            }
        }
        return installedWins;
    }

    /**
     * Looks only in this app's history; a negative ID always counts as not completed.
     */
    public boolean isCompletedByWorkoutID(int workoutID) {

        if (workoutID >= 0) {

            ArrayList<HistoryData> historyArray = getHistoryArrayThisBundle(true);
            for (HistoryData historyData : historyArray) {
                if (historyData.workoutID == workoutID) {

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A free app always reports 30 workouts for its level; otherwise it is the current level's
     * workout count, or 0 when no level is chosen.
     */
    public int getNumberOfWorkoutsForCurrentLevel() {

        if (getFitnessClubAppInfoForThisApp().isFreeApp) {
            return 30;
        } else {
            LevelData levelData = getCurrentLevelData();

            return levelData != null ? levelData.workoutsArray.size() : 0;
        }

    }

    /**
     * Percentage for one level. The surplus is minus the number of workouts in all earlier levels,
     * turning the last completed workout ID (in the level's order) into a position within this
     * level. Example: earlier levels hold 10 workouts, this one holds 10 and the ID found is 14,
     * so (14 − 10 + 1) × 100 / 10 = 50.
     */
    public int getProgressForCurrentLevel(int currentLevelID) {


        if (currentWorkoutPlan != null && currentWorkoutPlan.levelsArray != null) {

            if (currentWorkoutPlan.levelsArray.size() != 0) {

                if (currentLevelID >= 0) {

                    int surplus = 0;

                    for (int i = currentLevelID - 1; i >= 0; i--) {

                        LevelData curLevel = currentWorkoutPlan.levelsArray.get(i);
                        surplus -= curLevel.workoutsArray.size();
                    }


                    int advancedWorkoutID = -1;
                    for (WorkoutInfo workoutInfo : currentWorkoutPlan.levelsArray.get(currentLevelID).workoutsArray) {

                        if (isCompletedByWorkoutID(workoutInfo.workoutID.intValue())) {

                            advancedWorkoutID = workoutInfo.workoutID.intValue();
                        }
                    }

                    // A completed workout with ID 0 counts as one done without the surplus being
                    // applied.
                    if (advancedWorkoutID == 0) {

                        advancedWorkoutID = 1;
                    } else {

                        advancedWorkoutID = advancedWorkoutID + surplus + 1;
                    }

                    // Integer arithmetic: 1 done out of 3 gives 33, not 33.3.
                    return advancedWorkoutID * 100 / currentWorkoutPlan.levelsArray.get(currentLevelID).workoutsArray.size();


                }
            }
        }

        return 0;
    }

    /**
     * Adds the per-level percentages rather than averaging them, so two levels at 50 and 100 give
     * 150.
     */
    public int getProgressForCurrentApp() {


        int progress = 0;

        for (int i = 0; i < currentWorkoutPlan.levelsArray.size(); i++) {

            progress += getProgressForCurrentLevel(i);
        }
        return progress;
    }

    /**
     * Progress over the whole plan, ignoring Rest workouts. First it finds, per level, the highest
     * completed non-Rest workout ID in this app's history; then, walking from the last level back,
     * the highest level with any progress counts up to that workout's position, lower levels with
     * progress count as fully done, and levels above it add only to the total.
     */
    public int reloadProgress() {

        ArrayList<Integer> highestCompletedWorkoutIDInLevelsArray = new ArrayList<>();
        int sumCounterDoneProgress = 0;
        int sumTotalWorkouts = 0;
        boolean foundHighestLevel = false;

        for (int i = 0; i < currentWorkoutPlan.levelsArray.size(); i++) {

            LevelData levelData = currentWorkoutPlan.levelsArray.get(i);

            int maxCompletedIDForLevel = -1;

            // The same history is used for every level; only entries whose level ID matches this
            // level are considered.
            ArrayList<HistoryData> historyArray = getHistoryArrayThisBundle(true);

            for (HistoryData historyData : historyArray) {

                WorkoutInfo workoutInfo = historyData.workOutInfo;
                if (!workoutInfo.workoutType.equals("Rest")) {

                    if (workoutInfo.workoutID.intValue() > maxCompletedIDForLevel) {

                        if (workoutInfo.workoutLevelID.intValue() == levelData.levelID.intValue()) {

                            maxCompletedIDForLevel = workoutInfo.workoutID.intValue();
                        }
                    }
                }
            }

            highestCompletedWorkoutIDInLevelsArray.add(Integer.valueOf(maxCompletedIDForLevel));


        }

        // Example with three levels of 5 non-Rest workouts and progress in levels 0 and 1 only:
        // level 2 adds 5 to the total; level 1 becomes the highest level, adds 5 to the total and
        // its position, say 3, to done; level 0 adds 5 to both. Result 8 / 15 × 100 = 53.
        for (int i = currentWorkoutPlan.levelsArray.size() - 1; i >= 0; i--) {

            LevelData levelData = currentWorkoutPlan.levelsArray.get(i);

            int totalNumbersOfNonRestWorkoutsInLevel = 0;
            for (WorkoutInfo workoutInfo : levelData.workoutsArray) {

                if (!workoutInfo.workoutType.equals("Rest")) {

                    totalNumbersOfNonRestWorkoutsInLevel += 1;
                }
            }

            int counter = 0;
            // A level below the highest one that shows no completed workout adds nothing to either
            // sum.
            if (highestCompletedWorkoutIDInLevelsArray.get(i) > -1 && !foundHighestLevel) {

                foundHighestLevel = true;
                sumTotalWorkouts += totalNumbersOfNonRestWorkoutsInLevel;

                for (WorkoutInfo workoutInfo : levelData.workoutsArray) {

                    if (!workoutInfo.workoutType.equals("Rest")) {

                        counter += 1;
                        // The position counts only non-Rest workouts, up to and including the
                        // highest completed one.
                        if (workoutInfo.workoutID.intValue() == highestCompletedWorkoutIDInLevelsArray.get(i).intValue()) {

                            sumCounterDoneProgress += counter;
                            break;
                        }
                    }
                }
            } else if (foundHighestLevel && highestCompletedWorkoutIDInLevelsArray.get(i) > -1) {

                sumCounterDoneProgress += totalNumbersOfNonRestWorkoutsInLevel;
                sumTotalWorkouts += totalNumbersOfNonRestWorkoutsInLevel;
            } else if (!foundHighestLevel && highestCompletedWorkoutIDInLevelsArray.get(i) == -1) {

                sumTotalWorkouts += totalNumbersOfNonRestWorkoutsInLevel;
            }
        }

        // Prevents division by zero when no counted level has a non-Rest workout; done is then 0,
        // so the result is 0.
        if (sumTotalWorkouts == 0) {

            sumTotalWorkouts = 1;
        }

        double progress = 0;
        progress = (double) sumCounterDoneProgress / sumTotalWorkouts * 100;

        // Casting truncates toward zero: 53.33 becomes 53.
        return (int) progress;


    }

    /**
     * Counts entries whose workout type is Run, ignoring case; each such entry adds one.
     */
    public int getRepsInHistoryArray(ArrayList<HistoryData> historyArray) {

        int reps = 0;
        for (HistoryData historyData : historyArray) {

            if (historyData.workOutInfo.workoutType.equalsIgnoreCase("Run") == true) {

                reps += 1;
            }
        }
        return reps;
    }

    /**
     * Sums values of strength activities only: CounterPushups 10, Rest 30 and KneePushups 8 give
     * 18.
     */
    public int getRepsInActivitiesArray(ArrayList<ActivityData> activities) {

        int reps = 0;
        for (ActivityData activityData : activities) {

            if (isStrengthActivityType(activityData.activityType)) {

                reps += activityData.value.intValue();
            }
        }

        return reps;
    }

    /**
     * Name of the current level, or null when no level is chosen.
     */
    public String getNameOfWorkoutsForCurrentLevel() {

        LevelData levelData = getCurrentLevelData();

        return levelData != null ? levelData.levelName : null;
    }

    /**
     * Uses appSettings.currentLevelID as an index into levelsArray; -1, a missing plan or an empty
     * level list give null.
     */
    public LevelData getCurrentLevelData() {

        int currentLevelID = appSettings.currentLevelID;

        if (currentWorkoutPlan != null && currentWorkoutPlan.levelsArray != null) {

            if (currentWorkoutPlan.levelsArray.size() != 0) {

                if (currentLevelID >= 0) {

                    return currentWorkoutPlan.levelsArray.get(currentLevelID);
                } else {

                    return null;
                }
            } else {

                return null;
            }
        } else {

            return null;
        }
    }


    /**
     * Sum of the distinct workouts done in each level of the bundle.
     */
    public int getNumberOfUniqueHistoryInBundle(String bundleID) {

        int uniqueHistory = 0;

        Map<Integer, ArrayList<HistoryData>> uniqueHistoryByLevel = getUniqueHistoryByLevelForBundle(bundleID);

        for (final int levelID : uniqueHistoryByLevel.keySet()) {

            uniqueHistory += uniqueHistoryByLevel.get(levelID).size();
        }

        return uniqueHistory;
    }

    /**
     * Parses the bundle's plan from the raw resources on each call and takes the first result, so
     * the bundle must have a plan there; every level becomes a key, with an empty list when
     * nothing was done in it.
     */
    public Map<Integer, ArrayList<HistoryData>> getUniqueHistoryByLevelForBundle(String bundleID) {

        Map<Integer, ArrayList<HistoryData>> uniqueHistoryPerLevel = new HashMap<Integer, ArrayList<HistoryData>>();

        ArrayList<String> bundleArr = new ArrayList<>();
        bundleArr.add(bundleID);
        ArrayList<LevelData> levelsArray = getWorkoutPlansForBundleIDs(bundleArr).get(0).levelsArray;

        for (LevelData level : levelsArray) {

            ArrayList<HistoryData> uniqueLevelHistory = getUniqueHistoryInLevel(level.levelID.intValue(), bundleID);

            if (uniqueLevelHistory == null) {

                uniqueLevelHistory = new ArrayList<HistoryData>();
            }
            uniqueHistoryPerLevel.put(level.levelID.intValue(), uniqueLevelHistory);

        }

        return uniqueHistoryPerLevel;
    }

    /**
     * Highest workout ID in the bundle's cached history, or -1 when it is empty; the bundle needs
     * a cache entry, which getHistoryDictionaryFromSharedData gives every catalogue bundle.
     */
    public Integer getIDOfMostAdvancedHistoryForBundleID(String bundleID) {

        Integer mostAdvanced = -1;

        ArrayList<HistoryData> historyArray = cachedHistory.get(bundleID);

        for (HistoryData historyData : historyArray) {

            Integer workoutID = historyData.workoutID;
            mostAdvanced = Math.max(mostAdvanced, workoutID);
        }

        return mostAdvanced;
    }

    /**
     * Keeps the first entry per workout in the given level of the bundle's cached history. The
     * duplicate check compares a kept entry's workoutID field with the candidate's
     * workOutInfo.workoutID.
     */
    public ArrayList<HistoryData> getUniqueHistoryInLevel(int levelID, String bundleID) {

        ArrayList<HistoryData> uniqueHistory = new ArrayList<HistoryData>();

        ArrayList<HistoryData> historyArray = cachedHistory.get(bundleID);

        for (HistoryData historyData : historyArray) {

            if (historyData.workOutInfo.workoutLevelID.intValue() == levelID) {

                int workoutID = historyData.workOutInfo.workoutID.intValue();
                boolean didFound = false;

                for (HistoryData workout : uniqueHistory) {

                    if (workout.workoutID == workoutID) {

                        didFound = true;
                        break;
                    }
                }
                if (!didFound) {

                    uniqueHistory.add(historyData);
                }
            }
        }

        return uniqueHistory;
    }

    /**
     * Number of distinct workout IDs completed in the given level of the current plan, or -1 for a
     * negative level; entries for workouts 3, 3 and 5 in that level give 2.
     */
    public int getNumberOfUniqueHistoryInCurrentWorkoutPlanForLevel(int level) {

        int count = -1;
        if (level >= 0) {
            Map<String, ArrayList<HistoryData>> historyDictionary = cachedHistory;
            ArrayList<Integer> winIdentifiers = new ArrayList<Integer>();
            ArrayList<HistoryData> bundleHistory = historyDictionary.get(currentWorkoutPlan.workoutPlanID);
            for (HistoryData historyData : bundleHistory) {
                if (historyData.workOutInfo.workoutLevelID.intValue() == level) {
                    int workoutID = historyData.workOutInfo.workoutID.intValue();
                    boolean didFound = false;
                    for (Integer winIdentifier : winIdentifiers) {
                        // Comparing Integer with int unboxes, so this is a value comparison, not a
                        // reference one.
                        if (winIdentifier == workoutID) {
                            didFound = true;
                            break;
                        }
                    }
                    if (!didFound) {
                        winIdentifiers.add(workoutID);
                    }
                }
            }
            count = winIdentifiers.size();
        }

        return count;
    }

    /**
     * Highest workout ID completed in the level of the current plan, as a float; 0 when there is
     * none or the level is negative.
     */
    public float getLastWorkoutIDForLevel(int level) {

        float lastWorkoutID = 0;
        if (level >= 0) {
            Map<String, ArrayList<HistoryData>> historyDictionary = cachedHistory;

            ArrayList<HistoryData> bundleHistory = historyDictionary.get(currentWorkoutPlan.workoutPlanID);
            for (HistoryData historyEntity : bundleHistory) {

                if (historyEntity.workOutInfo.workoutLevelID.intValue() == level && historyEntity.workOutInfo.workoutID.intValue() > lastWorkoutID) {

                    lastWorkoutID = historyEntity.workOutInfo.workoutID.intValue();
                }
            }

        }
        return lastWorkoutID;
    }

//-------------------------------------------------------------------------------------
//----------------FileObservers------------FileObservers------FileObservers--------------
//-------------------------------------------------------------------------------------


    private void addObservers() {

        // tryToAddHistoryObserver repeats this check, so the outer one only skips a call.
        if (isExternalDirectoryAvailable()) {
            tryToAddHistoryObserver();
        }
    }


    private void tryToAddHistoryObserver() {

        if (isExternalDirectoryAvailable()) {
            // The path is null while the history file is not yet in the shared folder;
            // addObserverToHistoryFile ignores an empty path, which is why saveHistoryData calls
            // this again after writing.
            String historyFilePath = getFullFilePathByName(sharedDataKeyForHistory(FitnessConsts.kBundleIDSuffix));
            addObserverToHistoryFile(historyFilePath);
        }
    }

    private void addObserverToHistoryFile(String filePath) {

        if (!TextUtils.isEmpty(filePath)) {

            File file = new File(filePath);

            // Keyed by path, so the repeated calls after each save never create a second observer
            // for one file.
            if (!allLocalFileObservers.containsKey(filePath)) {

                // The file must already exist, so an observer appears only once a history file has
                // been written.
                if (file.exists() && file.isFile()) {

                    HistoryObserver observer = new HistoryObserver(filePath);
                    observer.startWatching();
                    allLocalFileObservers.put(filePath, observer);
                }
            }
        }
    }

    /**
     * Stops the observer before dropping it from the map; an unknown path is ignored.
     */
    private void removeFileObserver(String filePath) {

        if (allLocalFileObservers.containsKey(filePath)) {
            allLocalFileObservers.get(filePath).stopWatching();
            allLocalFileObservers.remove(filePath);
        }
    }


//-------------------------------------------------------------------------------------
//----------------History-----------History----------History-------------------
//-------------------------------------------------------------------------------------


    public Map<String, ArrayList<HistoryData>> getCachedHistory() {

        // An empty map is treated like a missing one and reloaded, so a load that found nothing is
        // retried from the files on each call.
        if (cachedHistory == null || cachedHistory.size() == 0) {

            cachedHistory = getHistoryDictionaryFromSharedData();

        }

        return cachedHistory;
    }

    /**
     * Replaces an entry by removing it and then adding it back at the front; when no equal entry
     * exists nothing is saved and false is returned.
     */
    public boolean updateHistoryData(HistoryData historyDataToUpdate) {
        boolean removeHistoryDataResult = removeHistoryData(historyDataToUpdate);
        if (!removeHistoryDataResult) {
            return false;

        }
        return saveHistoryData(historyDataToUpdate);
    }

    /**
     * Puts the entry first in a copy of this app's date-sorted history, writes the whole list and
     * refreshes the cache; readers resort by date, so the insert position only affects the order
     * in the saved file. Returns false only for null input.
     */
    public boolean saveHistoryData(HistoryData historyDataToSave) {

        boolean result = false;

        if (historyDataToSave != null) {

            ArrayList<HistoryData> thisBundleArray;

            ArrayList<HistoryData> fetchedHistoryArray = getHistoryArrayThisBundle(true);


            if (fetchedHistoryArray != null) {
                thisBundleArray = new ArrayList<>(fetchedHistoryArray);
            } else {
                thisBundleArray = new ArrayList<>();
            }

            thisBundleArray.add(0, historyDataToSave);

            saveHistoryArray(thisBundleArray);

            tryToAddHistoryObserver();

            result = true;
        }


        return result;
    }

    /**
     * A null bundle ID merges the lists of all bundles. The result is a new list sorted by
     * completion date, earliest first, so the cached lists keep their own order.
     */
    public ArrayList<HistoryData> getHistoryArrayForBundleID(String bundleID) {

        ArrayList<HistoryData> historyArray = new ArrayList<>();
        Map<String, ArrayList<HistoryData>> historyDictionary = cachedHistory;

        if (bundleID == null) {

            Set<String> keys = historyDictionary.keySet(); //get all keys
            for (String key : keys) {

                ArrayList<HistoryData> bundleArray = historyDictionary.get(key);

                if (bundleArray != null) {

                    if (bundleArray.size() > 0) {

                        historyArray.addAll(bundleArray);
                    }
                }
            }
        } else {

            if (historyDictionary != null) {

                if (historyDictionary.containsKey(bundleID)) {

                    historyArray.addAll(historyDictionary.get(bundleID));
                }
            }
        }

        historyArray = dateSortedHistoryArray(historyArray);
        return historyArray;
    }

    /**
     * Works on this app's history only and matches with HistoryData.equals; each match removes one
     * equal element from the copy, so duplicates are all dropped.
     */
    public boolean removeHistoryData(HistoryData historyDataToRemove) {

        ArrayList<HistoryData> historyArray = getHistoryArrayForBundleID(FitnessConsts.kBundleIDSuffix);
        if (historyArray == null) {

            return false;
        }
        ArrayList<HistoryData> newHistoryArray = new ArrayList<HistoryData>(historyArray);

        boolean isRemoved = false;
        for (HistoryData historyData : historyArray) {
            if (historyData.equals(historyDataToRemove)) {
                newHistoryArray.remove(historyData);
                isRemoved = true;
            }
        }


        // Only persist when something was actually removed
        if (newHistoryArray.size() != historyArray.size()) {

            saveHistoryArray(newHistoryArray);
        }


        return isRemoved;
    }

    /**
     * Two workouts are the same when level and workout IDs match and the owner app IDs match
     * ignoring case.
     */
    private boolean isSameWorkoutObject(WorkoutInfo wi1, WorkoutInfo wi2) {

        return wi1.workoutLevelID.intValue() == wi2.workoutLevelID.intValue() &&
                wi1.workoutID.intValue() == wi2.workoutID.intValue() &&
                wi1.ownerAppId.equalsIgnoreCase(wi2.ownerAppId);
    }


    /**
     * Writes the file first, then swaps in a new cache map in which only this app's list has
     * changed.
     */
    private void saveHistoryArray(ArrayList<HistoryData> historyArray) {

        saveToSharedDefaultsWithHistoryArray(historyArray);
        cachedHistory = newHistoryDictionaryToCacheWithUpdatedHistoryArray(historyArray);
    }

    /**
     * Shallow copy of the cache with this app's entry replaced; the other bundles' lists are
     * shared with the old map.
     */
    public Map<String, ArrayList<HistoryData>> newHistoryDictionaryToCacheWithUpdatedHistoryArray(ArrayList<HistoryData> updatedHistoryArray) {

        Map<String, ArrayList<HistoryData>> currentHistory = getCachedHistory();
        Map<String, ArrayList<HistoryData>> newCachedHistory = new HashMap<String, ArrayList<HistoryData>>(currentHistory);

        newCachedHistory.put(FitnessConsts.kBundleIDSuffix, updatedHistoryArray);
        return newCachedHistory;

    }

    /**
     * History is always written under this app's bundle ID; other apps' history files are only
     * read.
     */
    public void saveToSharedDefaultsWithHistoryArray(ArrayList<HistoryData> historyArray) {

        saveObjectToSharedDataSource(historyArray, sharedDataKeyForHistory(FitnessConsts.kBundleIDSuffix));
    }


    /**
     * Every catalogue bundle gets an entry, an empty list when its file is missing, because
     * getHistoryArrayFromSharedDataForBundleID never returns null.
     */
    public Map<String, ArrayList<HistoryData>> getHistoryDictionaryFromSharedData() {

        Map<String, ArrayList<HistoryData>> historyDictionary = new HashMap<String, ArrayList<HistoryData>>();

        ArrayList<String> bundleIDs = getFitnessClubBundleIDs();
        for (String bundleID : bundleIDs) {

            ArrayList<HistoryData> historyArray = getHistoryArrayFromSharedDataForBundleID(bundleID);

            if (historyArray != null) {

                historyDictionary.put(bundleID, historyArray);
            }
        }

        if (historyDictionary.size() == 0) {

            Log.i(TAG, "🐞 Can't load history dictionary from shared user defaults.");
        }
        return historyDictionary;
    }

    /**
     * Sorts the given list in place, earliest completion first, and returns that same list; every
     * entry needs a completionDate.
     */
    public ArrayList<HistoryData> dateSortedHistoryArray(ArrayList<HistoryData> historyArray) {

        Collections.sort(historyArray, new Comparator<HistoryData>() {
            public int compare(HistoryData h1, HistoryData h2) {

                return h1.completionDate.compareTo(h2.completionDate);
            }
        });


        return historyArray;
    }

    /**
     * Never returns null: a missing or unparsable file becomes an empty list.
     */
    public ArrayList<HistoryData> getHistoryArrayFromSharedDataForBundleID(String bundleID) {

        ArrayList<HistoryData> historyArray = loadHistoryFromSharedDataWithFileName(sharedDataKeyForHistory(bundleID));
        if (historyArray == null) {
            Log.i(TAG, "Can't load history array from shared user defaults for bundle ID:" + bundleID);
            historyArray = new ArrayList<>();
        }


        return historyArray;
    }


    /**
     * Reloads one bundle's history from its file into the existing cache map; cachedHistory must
     * already exist.
     */
    public void updateHistoryArrayForBundleID(String bundleId) {

        ArrayList<HistoryData> historyArray = getHistoryArrayFromSharedDataForBundleID(bundleId);
        if (historyArray != null) {

            cachedHistory.put(bundleId, historyArray);
        }
    }

    /**
     * File name for history: the history prefix followed by the bundle ID, for example
     * FitnessClubHistorySitupsPro.
     */
    private String sharedDataKeyForHistory(String bundleID) {
        return kSharedDataKeyTypeHistory + bundleID;
    }

    /**
     * Searches this app's history, earliest first, so the earliest completion of the workout is
     * returned.
     */
    public HistoryData getHistoryDataForWorkoutID(int workoutID) {

        if (workoutID >= 0) {

            ArrayList<HistoryData> historyArray = getHistoryArrayThisBundle(true);

            for (HistoryData historyData : historyArray) {

                if (historyData.workoutID == workoutID) {

                    return historyData;
                }
            }

            Log.i(TAG, "History NOT FOUND for this Workout ID");
        } else {

            Log.i(TAG, "WorkoutID is NIL");
        }

        return null;
    }

    /**
     * Without an owner bundle the search covers this app's history.
     */
    public HistoryData getHistoryDataForHistoryID(String historyID) {
        return getHistoryDataForHistoryID(historyID, null);
    }

    /**
     * History IDs match ignoring case; with an owner bundle ID the search covers that bundle's
     * cached history instead of this app's.
     */
    public HistoryData getHistoryDataForHistoryID(String historyID, String ownerBundleId) {

        if (!TextUtils.isEmpty(historyID)) {

            ArrayList<HistoryData> historyArray;
            if (!TextUtils.isEmpty(ownerBundleId)) {

                historyArray = getHistoryArrayForBundleID(ownerBundleId);
            } else {

                historyArray = getHistoryArrayThisBundle(true);
            }

            for (HistoryData historyData : historyArray) {

                if (historyID.equalsIgnoreCase(historyData.historyID)) {

                    return historyData;
                }
            }

            Log.i(TAG, "History NOT FOUND for this Workout ID");
        } else {

            Log.i(TAG, "WorkoutID is NIL");
        }

        return null;
    }

    /**
     * true gives this app's history and false merges every bundle; both come sorted by date.
     */
    public ArrayList<HistoryData> getHistoryArrayThisBundle(boolean thisBundle) {

        ArrayList<HistoryData> historyArray;
        if (thisBundle) {
            historyArray = getHistoryArrayForBundleID(FitnessConsts.kBundleIDSuffix);

        } else {
            historyArray = getHistoryArrayForBundleID(null);

        }

        return historyArray;

    }

//-------------------------------------------------------------------------------------
//----------------Drawer images -----------------Drawer images-----------Drawer images-----
//-------------------------------------------------------------------------------------

    private void loadDrawersImages() {

        AppearanceManager.sharedInstance().getAppSwitchBGImage();
        AppearanceManager.sharedInstance().getSideMenuBGImage();
    }


//-------------------------------------------------------------------------------------
//----------------Workout Plan-----------Workout Plan----------Workout Plan------------
//-------------------------------------------------------------------------------------

    public WorkoutInfo getWorkoutInfoByWorkoutID(int workoutID, String bundleID) {


        // Reads the plan from its saved JSON file, not the raw resources, and adds it to
        // cachedWorkoutPlans; the first workout with the ID in any level is returned.
        WorkoutPlan workoutPlan = getWorkoutPlanFromSharedDataWithBundleID(bundleID);

        if (workoutPlan != null) {

            for (LevelData levelData : workoutPlan.levelsArray) {

                for (WorkoutInfo workout : levelData.workoutsArray) {


                    if (workout.workoutID.intValue() == workoutID) {

                        return workout;
                    }
                }
            }
        }

        Log.e(TAG, "🐞 Error getWorkoutInfoByWorkoutID");

        return null;

    }


    /**
     * Builds a plan from the bundle's entry in the general plist plus a per-plan plist resource
     * named wp_ followed by the lower-cased WorkoutPlanFileName, so a file name of Squats means
     * resource wp_squats. Returns null if the entry, the file name or the plan resource is missing
     * or empty.
     */
    public WorkoutPlan getWorkoutPlanFromDataSourceWithBundleID(String bundleID) {

        Map<String, Object> generalInfoPlistData = getGeneralFitnessAppInfo();
        if (generalInfoPlistData != null) {

            Map thisAppWorkoutPlanData = (Map<String, Object>) generalInfoPlistData.get(bundleID);
            if (FitnessUtils.isValidMapAndHasValue(thisAppWorkoutPlanData)) {

                String thisAppWorkoutPlanFileName = FitnessUtils.parseStringWithKey(kPlistKeyWorkoutPlanFileName, thisAppWorkoutPlanData, true);
                if (thisAppWorkoutPlanFileName != null) {

                    WorkoutPlan plan = new WorkoutPlan();

                    plan.workoutPlanID = bundleID;
                    plan.workoutPlanFileName = thisAppWorkoutPlanFileName;
                    plan.workoutPlanName = FitnessUtils.parseStringWithKey(kPlistKeyWorkoutPlanName, thisAppWorkoutPlanData, true);
                    plan.numberOfBadges = FitnessUtils.parseNumberWithKey(kPlistKeyWorkoutNumBadges, thisAppWorkoutPlanData, true);
                    plan.workoutLevelLimit = FitnessUtils.parseNumberWithKey(kPlistKeyWorkoutLevelLimit, thisAppWorkoutPlanData, true);
                    plan.workoutPlanGoal = FitnessUtils.parseStringWithKey(kPlistKeyWorkoutPlanGoal, thisAppWorkoutPlanData, true);
                    plan.workoutActivityType = FitnessUtils.parseStringWithKey(kPlistKeyWorkoutActivityType, thisAppWorkoutPlanData, true);
                    plan.upgradeBottomLabelText = FitnessUtils.parseStringWithKey(kPlistKeyWorkoutUpgradeBottomLabelText, thisAppWorkoutPlanData, false);
                    plan.upgradeTopLabelText = FitnessUtils.parseStringWithKey(kPlistKeyWorkoutUpgradeTopLabelText, thisAppWorkoutPlanData, false);
                    plan.proUpgradeAppID = FitnessUtils.parseStringWithKey(kPlistKeyWorkoutProUpgradeAppID, thisAppWorkoutPlanData, false);
                    // IsFree is cast directly, so a non-Boolean value throws, while a missing key
                    // leaves isFree null.
                    plan.isFree = (Boolean) thisAppWorkoutPlanData.get(kPlistKeyWorkoutIsFree);

                    String appType = FitnessUtils.parseStringWithKey(kPlistKeyWorkoutAppType, thisAppWorkoutPlanData, true);


                    // Matched ignoring case; any other AppType value leaves appType unset.
                    if (appType != null && appType.equalsIgnoreCase(kPlistValueWorkoutIsRun)) {

                        plan.appType = WorkoutPlan.WorkoutPlanAppType.WorkoutPlanAppTypeIsRun;
                    } else if (appType != null && appType.equalsIgnoreCase(kPlistValueWorkoutIsStrength)) {

                        plan.appType = WorkoutPlan.WorkoutPlanAppType.WorkoutPlanAppTypeIsStrength;
                    } else if (appType != null && appType.equalsIgnoreCase(kPlistValueWorkoutIsGreat)) {

                        plan.appType = WorkoutPlan.WorkoutPlanAppType.WorkoutPlanAppTypeIsGreat;
                    }

                    int workoutPlanFileID = FitnessUtils.resourceIdForFileName("wp_" + plan.workoutPlanFileName.toLowerCase());


                    Map<String, Object> workoutPlanPlistData = getMapFromResourceID(workoutPlanFileID);
                    if (FitnessUtils.isValidMapAndHasValue(workoutPlanPlistData)) {

                        // levelsArray is null when the plan resource lacks a WorkoutLevels list.
                        plan.levelsArray = parseLevelsArray(workoutPlanPlistData, plan);

                        return plan;
                    }
                }
            }
        }
        Log.e(TAG, "🐞 Error getWorkoutPlanFromDataSourceWithBundleID");
        return null;
    }

    /**
     * Parses each level map in order and skips empty ones; returns null and logs when the list is
     * missing or empty.
     */
    public ArrayList parseLevelsArray(Map workoutPlanPlistData, WorkoutPlan workoutPlan) {

        ArrayList workoutLevelsData = (ArrayList<Map>) workoutPlanPlistData.get(kPlistKeyWorkoutLevels);

        if (FitnessUtils.isValidArrayListAndHasValue(workoutLevelsData)) {

            ArrayList levelsList = new ArrayList<LevelData>();

            for (Map workoutLevelData : (ArrayList<Map>) workoutLevelsData) {

                LevelData workoutLevel = parseLevelFromMap(workoutLevelData, workoutPlan);

                if (workoutLevel != null) {

                    levelsList.add(workoutLevel);
                }
            }
            return levelsList;
        } else {

            logMissingValueOfKey(kPlistKeyWorkoutLevels);
            return null;
        }
    }

    /**
     * Besides the fields, records the largest and smallest value over the level's active
     * activities; with no active activity max stays 0 and min stays 999999.
     */
    public LevelData parseLevelFromMap(Map workoutLevelData, WorkoutPlan workoutPlan) {

        if (FitnessUtils.isValidMapAndHasValue(workoutLevelData)) {

            LevelData workoutLevel = new LevelData();
            workoutLevel.levelID = (Integer) FitnessUtils.parseNumberWithKey(kPlistKeyLevelID, workoutLevelData, true);
            workoutLevel.levelName = FitnessUtils.parseStringWithKey(kPlistKeyLevelName, workoutLevelData, false);
            workoutLevel.levelDifficultyName = FitnessUtils.parseStringWithKey(kPlistKeyLevelDifficultyName, workoutLevelData, false);
            workoutLevel.workoutsArray = parseWorkoutsArrayFromLevelMap(workoutLevelData, workoutLevel, workoutPlan);

            int maxActivityValue = 0;
            int minActivityValue = 999999;

            for (WorkoutInfo workout : workoutLevel.workoutsArray) {

                for (ActivityData activity : workout.activitiesArray) {

                    if (isActiveActivity(activity)) {

                        // Cast to Integer, so every active activity must have an integer value in
                        // the plist.
                        maxActivityValue = Math.max(maxActivityValue, ((Integer) activity.value).intValue());
                        minActivityValue = Math.min(minActivityValue, ((Integer) activity.value).intValue());
                    }
                }
            }

            workoutLevel.maxActivityVal = maxActivityValue;
            workoutLevel.minActivityVal = minActivityValue;

            return workoutLevel;
        } else {

            return null;
        }
    }

    /**
     * workoutLevelLimit caps how many workout entries are read: with a limit of 3 only the first
     * three maps are parsed, and entries that parse to null still count toward it.
     */
    public ArrayList parseWorkoutsArrayFromLevelMap(Map workoutLevelData, LevelData workoutLevel, WorkoutPlan workoutPlan) {

        ArrayList workoutsArray = (ArrayList<Map>) workoutLevelData.get(kPlistKeyWorkouts);
        if (FitnessUtils.isValidArrayListAndHasValue(workoutsArray)) {

            ArrayList workoutsList = new ArrayList<WorkoutInfo>();
            int index = 0;
            for (Map workoutData : (ArrayList<Map>) workoutsArray) {
                if (workoutPlan.workoutLevelLimit != null && index == workoutPlan.workoutLevelLimit.intValue()) {

                    return workoutsList;
                }
                WorkoutInfo workout = parseWorkoutInfoFromMap(workoutData, workoutLevel, workoutPlan);

                if (workout != null) {

                    workoutsList.add(workout);
                }

                index++;
            }
            return workoutsList;
        } else {

            logMissingValueOfKey(kPlistKeyWorkouts);
            return null;
        }
    }

    /**
     * Each workout records its owner plan ID and its level's ID and name, which later history
     * lookups compare against.
     */
    public WorkoutInfo parseWorkoutInfoFromMap(Map workoutData, LevelData workoutLevel, WorkoutPlan workoutPlan) {

        if (FitnessUtils.isValidMapAndHasValue(workoutData)) {

            WorkoutInfo workout = new WorkoutInfo();

            workout.workoutID = FitnessUtils.parseNumberWithKey(kPlistKeyWorkoutID, workoutData, true);
            workout.timeBreakdownsArray = FitnessUtils.parseArrayWithKey(kPlistKeyTimeBreakdowns, workoutData, true);
            workout.badgeID = FitnessUtils.parseNumberWithKey(kPlistKeyBadgeID, workoutData, false);
            workout.dayNumber = FitnessUtils.parseNumberWithKey(kPlistKeyDayNumber, workoutData, true);
            workout.weekNumber = FitnessUtils.parseNumberWithKey(kPlistKeyWeekNumber, workoutData, true);
            workout.halfWay = FitnessUtils.parseNumberWithKey(kPlistKeyHalfWay, workoutData, false);
            workout.badgeName = FitnessUtils.parseStringWithKey(kPlistKeyBadgeName, workoutData, false);
            workout.workoutDescription = FitnessUtils.parseStringWithKey(kPlistKeyDescription, workoutData, false);
            workout.motivationSentence = FitnessUtils.parseStringWithKey(kPlistKeyMotivationSentence, workoutData, true);
            workout.workoutType = FitnessUtils.parseStringWithKey(kPlistKeyWorkoutType, workoutData, true);
            workout.ownerAppId = workoutPlan.workoutPlanID;
            workout.workoutLevelID = workoutLevel.levelID;
            workout.workoutLevelName = workoutLevel.levelName;
            workout.activitiesArray = parseActivitiesArrayFromWorkoutData(workoutData);
            workout.appReferralName = FitnessUtils.parseStringWithKey(kPlistKeyAppReferralName, workoutData, false);
            workout.motivationalMessagesArray = parseMotivationalMessagesArrayFromWorkoutMap(workoutData);
            return workout;
        } else {

            return null;
        }
    }

    /**
     * Keeps activities in plist order; returns null and logs when the list is missing or empty.
     */
    public ArrayList<ActivityData> parseActivitiesArrayFromWorkoutData(Map workoutData) {

        ArrayList activitiesArray = (ArrayList<Map>) workoutData.get(kPlistKeyActivitiesArray);

        if (FitnessUtils.isValidArrayListAndHasValue(activitiesArray)) {

            ArrayList activitiesList = new ArrayList<ActivityData>();

            for (Map activityData : (ArrayList<Map>) activitiesArray) {

                ActivityData activity = parseActivityFromMap(activityData);
                if (activity != null) {
                    activitiesList.add(activity);
                }
            }
            return activitiesList;
        } else {
            logMissingValueOfKey(kPlistKeyActivitiesArray);
            return null;
        }
    }

    /**
     * Returns null when the list is missing, and additionally logs when the list exists but every
     * entry was empty.
     */
    public ArrayList parseMotivationalMessagesArrayFromWorkoutMap(Map workoutData) {

        ArrayList motivationalMessagesArray = (ArrayList<Map>) workoutData.get(kPlistKeyMotivationalMessagesArray);
        if (FitnessUtils.isValidArrayListAndHasValue(motivationalMessagesArray)) {

            ArrayList messagesList = new ArrayList<MotivationMessage>();

            for (Map messageData : (ArrayList<Map>) motivationalMessagesArray) {
                MotivationMessage message = parseMotivationalMessageFromMap(messageData);

                if (message != null) {
                    messagesList.add(message);
                }
            }
            if (FitnessUtils.isValidArrayListAndHasValue(messagesList)) {

                return messagesList;
            } else {

                logMissingValueOfKey(kPlistKeyMotivationalMessagesArray);
            }
        }
        return null;
    }

    /**
     * playTimeFromWorkoutStart is later added onto the previous message's time by
     * getSoundTimingsForMotivationalMessages.
     */
    public MotivationMessage parseMotivationalMessageFromMap(Map messageData) {

        if (FitnessUtils.isValidMapAndHasValue(messageData)) {

            MotivationMessage message = new MotivationMessage();
            message.messageIdentifier = FitnessUtils.parseStringWithKey(kPlistKeyMessageID, messageData, true);
            message.messageText = FitnessUtils.parseStringWithKey(kPlistKeyMessageText, messageData, true);
            message.playTimeFromWorkoutStart = FitnessUtils.parseNumberWithKey(kPlistKeyMessagePlayTime, messageData, true);
            return message;
        } else {

            return null;
        }
    }

    public ActivityData parseActivityFromMap(Map activityData) {

        if (FitnessUtils.isValidMapAndHasValue(activityData)) {

            ActivityData activity = new ActivityData();
            activity.activityID = FitnessUtils.parseNumberWithKey(kPlistKeyActivityID, activityData, true);
            activity.activityType = FitnessUtils.parseStringWithKey(kPlistKeyActivityType, activityData, true);
            activity.value = FitnessUtils.parseNumberWithKey(kPlistKeyActivityValue, activityData, true);
            return activity;
        } else {

            return null;
        }
    }

    public void logMissingValueOfKey(String key) {

        Log.e(TAG, "Error: Missing " + key.toString());
    }


    /**
     * Parses each bundle's plan from the raw resources on every call; bundles without a plan are
     * skipped, so the result can be shorter than the input.
     */
    public ArrayList<WorkoutPlan> getWorkoutPlansForBundleIDs(ArrayList<String> bundleIDs) {

        ArrayList<WorkoutPlan> workoutPlans = new ArrayList<>();

        for (String bundleID : bundleIDs) {

            WorkoutPlan plan = getWorkoutPlanFromDataSourceWithBundleID(bundleID);
            if (plan != null) {

                workoutPlans.add(plan);
            }
        }
        return workoutPlans;
    }

    /**
     * One entry per plan name, covering only running apps; each value maps workout IDs to sorted
     * sound times.
     */
    public Map<String, Map<Integer, ArrayList<Double>>> getSoundTimingMasterDictionary() {

        Map<String, Map<Integer, ArrayList<Double>>> soundTimingMasterDictionary = new HashMap<>();

        ArrayList<WorkoutPlan> workoutPlans = getWorkoutPlansForBundleIDs(getRunnerBundleIDs());

        for (WorkoutPlan workoutPlan : workoutPlans) {

            soundTimingMasterDictionary.put(workoutPlan.workoutPlanName, getSoundTimingDictionaryForWorkoutPlan(workoutPlan));
        }

        return soundTimingMasterDictionary;
    }

    public ArrayList<String> getRunnerBundleIDs() {

        ArrayList<String> runnerBundleIDs = new ArrayList<>();

        for (FitnessClubAppInfo appInfo : fitnessClubAppInfos) {

            if (appInfo.isRunningApp) {

                runnerBundleIDs.add(appInfo.bundleID);
            }
        }
        return runnerBundleIDs;
    }

    /**
     * Only the first level's workouts are included, keyed by workout ID.
     */
    public Map<Integer, ArrayList<Double>> getSoundTimingDictionaryForWorkoutPlan(WorkoutPlan workoutPlan) {

        Map<Integer, ArrayList<Double>> workoutTimings = new HashMap<>();

        for (WorkoutInfo workoutInfo : workoutPlan.levelsArray.get(0).workoutsArray) {

            workoutTimings.put(workoutInfo.workoutID.intValue(), getSoundTimingsForWorkoutInfo(workoutInfo));
        }
        return workoutTimings;
    }

    /**
     * Merges the halfway point, the running totals of activity values and the message times into
     * one ascending list; halfWay and both lists must be present.
     */
    public ArrayList<Double> getSoundTimingsForWorkoutInfo(WorkoutInfo workoutInfo) {

        ArrayList<Double> workoutTimingsArray = new ArrayList<>();

        workoutTimingsArray.add(Double.valueOf(workoutInfo.halfWay.doubleValue()));
        workoutTimingsArray.addAll(getSoundTimingsForActivities(workoutInfo.activitiesArray));
        workoutTimingsArray.addAll(getSoundTimingsForMotivationalMessages(workoutInfo.motivationalMessagesArray));

        Collections.sort(workoutTimingsArray);

        return workoutTimingsArray;
    }

    /**
     * Running total: play times 30 and 60 give 30 and 90, so each time counts from the previous
     * message.
     */
    public ArrayList<Double> getSoundTimingsForMotivationalMessages(ArrayList<MotivationMessage> motivationalMessages) {

        ArrayList<Double> soundTimings = new ArrayList<>();

        double cumulativeTimings = 0;

        for (MotivationMessage motivationalMessage : motivationalMessages) {

            cumulativeTimings += motivationalMessage.playTimeFromWorkoutStart.doubleValue();
            soundTimings.add(Double.valueOf(cumulativeTimings));

        }
        return soundTimings;
    }

    /**
     * Running total of activity values, truncated to an int after each step: 60, 90.5 and 30 give
     * 60, 150 and 180.
     */
    public ArrayList<Double> getSoundTimingsForActivities(ArrayList<ActivityData> activities) {

        ArrayList<Double> soundTimings = new ArrayList<>();

        int cumulativeTimings = 0;

        for (ActivityData activity : activities) {

            cumulativeTimings = (int) (cumulativeTimings + activity.value.floatValue());

            soundTimings.add(Double.valueOf(cumulativeTimings));

        }
        return soundTimings;
    }

    /**
     * null when this app's bundle ID is not in the catalogue.
     */
    public FitnessClubAppInfo getFitnessClubAppInfoForThisApp() {

        return getFitnessClubAppInfoForBundle(FitnessConsts.kBundleIDSuffix);
    }


    public FitnessClubAppInfo getFitnessClubAppInfoForBundle(String appBundle) {

        for (FitnessClubAppInfo info : fitnessClubAppInfos) {

            if (info.bundleID.equals(appBundle)) {

                return info;
            }
        }
        Log.i(TAG, "Fitness club App info NOT FOUND for this app");
        return null;
    }


    /**
     * appName is appended to the family package prefix; returns false when the package manager has
     * no launch intent for it, as when the app is not installed.
     */
    public boolean openApp(Context context, String appName) {
        PackageManager manager = context.getPackageManager();

        Intent i = manager.getLaunchIntentForPackage("com.alsavio.fitnessfamily." + appName);
        if (i == null) {
            return false;
        }
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        context.startActivity(i);
        return true;
    }

    /**
     * Upper-cased display name from the catalogue, or null for an unknown bundle.
     */
    public String getAppName(String bundleID) {

        ArrayList<FitnessClubAppInfo> fitnessClubAppInfo = sharedInstance().fitnessClubAppInfos;

        for (int i = 0; i < fitnessClubAppInfo.size(); i++) {

            if (bundleID.equals(fitnessClubAppInfo.get(i).bundleID)) {
                return fitnessClubAppInfo.get(i).appName.toUpperCase();
            }
        }
        return null;
    }


    /**
     * The build flag picks the alternate store's web page; otherwise it opens the store app
     * through a market URI and falls back to the web store page when no activity handles that URI.
     * The referral goes into URL-encoded referrer parameters added to both of those links.
     */
    public void openGooglePlayOrAmazonForApp(Context context, String appBundleId, String referral) {

        String linkReferral = "&referrer=utm_source%3D" + referral + "%26anid%3Dadmob";
        String appID = "com.alsavio.fitnessfamily." + appBundleId;

        PackageManager pm = context.getPackageManager();
        pm.getInstallerPackageName(context.getPackageName());
        if (BuildConfig.IS_INSTALLED_FROM_AMAZON_STORE) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + appID)));
        } else {
            try {


                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appID + linkReferral)));
            } catch (ActivityNotFoundException anfe) {

                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appID + linkReferral)));
            }
        }
    }


    /**
     * Uses the saved plan JSON when it was written for the current versionCode; otherwise parses
     * the plist resources and saves the result, recording the version only when the save succeeds,
     * so a new app version rebuilds the saved plan once.
     */
    public void loadWorkoutPlan() {

        String thisAppVersion = "";

        try {
            thisAppVersion = Integer.toString(FitnessApplication.getContext().getPackageManager().getPackageInfo(FitnessApplication.getContext().getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String thisAppBundleID = FitnessConsts.kBundleIDSuffix;

        SharedPreferences settings = FitnessApplication.getContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // The preference key is the literal constant name, not the value of
        // kUserDefaultsKeyWorkoutPlanLoadedForVersion; the read here and the write below use the
        // same literal.
        String lastVersionWorkoutLoadedFor = settings.getString("kUserDefaultsKeyWorkoutPlanLoadedForVersion", "");

        if (FitnessUtils.isValidStringAndHasValue(lastVersionWorkoutLoadedFor) && lastVersionWorkoutLoadedFor.equalsIgnoreCase(thisAppVersion)) {
            currentWorkoutPlan = getWorkoutPlanFromSharedDataWithBundleID(thisAppBundleID);

            if (currentWorkoutPlan != null) {

                Log.i(TAG, "WorkoutPlan loaded from shared info");
            }
        }
        if (currentWorkoutPlan == null) {

            currentWorkoutPlan = getWorkoutPlanFromDataSourceWithBundleID(thisAppBundleID);


            if (currentWorkoutPlan != null) {

                boolean success = saveObjectToSharedDataSource(currentWorkoutPlan, shareDataKeyForWorkoutPlan(thisAppBundleID));

                if (success) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("kUserDefaultsKeyWorkoutPlanLoadedForVersion", thisAppVersion);
                    // commit writes synchronously; this runs inside the background load started by
                    // InitialLoadInBackground.
                    editor.commit();
                    Log.i(TAG, "WorkoutPlan loaded from pList");


                } else {

                    Log.e(TAG, "Couldn't save WorkoutPlan");
                }
            } else {

                Log.e(TAG, "Error: Can't load WorkoutPlan");
            }
        }
    }


    /**
     * One catalogue entry per key of the general plist. IsFree and HelpURLPhone are read without
     * checks, so every bundle entry must contain them; when the plist cannot be read the list ends
     * up empty rather than null.
     */
    public void loadFitnessClubAppInfos() {

        ArrayList<String> fitnessClubBundleIDs = getFitnessClubBundleIDs();
        Map<String, Object> generalFitnessAppInfo = getGeneralFitnessAppInfo();

        ArrayList<FitnessClubAppInfo> fitnessClubInfos = new ArrayList<>();

        if ((FitnessUtils.isValidMapAndHasValue(generalFitnessAppInfo) == true) && (FitnessUtils.isValidArrayListAndHasValue(fitnessClubBundleIDs) == true)) {


            for (String bundleID : fitnessClubBundleIDs) {
                Map appInfoMap = (Map<String, Object>) generalFitnessAppInfo.get(bundleID);
                FitnessClubAppInfo appInfo = new FitnessClubAppInfo();
                appInfo.bundleID = bundleID;
                appInfo.isInstalled = FitnessUtils.isAppInstalled(bundleID);
                appInfo.appName = FitnessUtils.parseStringWithKey(kPlistKeyWorkoutPlanName, appInfoMap, true);
                appInfo.isFreeApp = (boolean) appInfoMap.get(kPlistKeyWorkoutIsFree);
                appInfo.numberOfBadges = FitnessUtils.parseNumberWithKey(kPlistKeyWorkoutNumBadges, appInfoMap, true);

                String appType = FitnessUtils.parseStringWithKey(kPlistKeyWorkoutAppType, appInfoMap, true);

                if (appType != null && appType.equalsIgnoreCase(kPlistValueWorkoutIsRun)) {

                    appInfo.appType = FitnessClubAppInfo.AppInfoAppType.AppInfoAppTypeIsRun;
                } else if (appType != null && appType.equalsIgnoreCase(kPlistValueWorkoutIsStrength)) {

                    appInfo.appType = FitnessClubAppInfo.AppInfoAppType.AppInfoAppTypeIsStrength;

                } else if (appType != null && appType.equalsIgnoreCase(kPlistValueWorkoutIsGreat)) {

                    appInfo.appType = FitnessClubAppInfo.AppInfoAppType.AppInfoAppTypeIsGreat;
                }

                appInfo.planGoal = FitnessUtils.parseStringWithKey(kPlistKeyWorkoutPlanGoal, appInfoMap, true);
                appInfo.reminders = FitnessUtils.parseArrayWithKey(kPlistKeyReminders, appInfoMap, true);
                appInfo.completionLines = FitnessUtils.parseArrayWithKey(kPlistKeyCompletionLines, appInfoMap, false);
                appInfo.extraScreensIdentifiers = FitnessUtils.parseArrayWithKey(kPlistKeyExtraScreensIdentifiers, appInfoMap, false);
                appInfo.helpURLPhone = appInfoMap.get(kPlistKeyHelpURLPhone).toString();
                appInfo.stayFit = (Map) appInfoMap.get(kPlistKeyStayFit);
                appInfo.finishLines = FitnessUtils.parseArrayWithKey(kPlistKeyFinishLines, appInfoMap, false);
                fitnessClubInfos.add(appInfo);

            }
        }

        this.fitnessClubAppInfos = fitnessClubInfos;
    }

    /**
     * Parsed again from the resource on every call; nothing is cached.
     */
    public Map<String, Object> getGeneralFitnessAppInfo() {

        return getMapFromResourceID(R.raw.fitness_apps_general_information);
    }

    /**
     * Parsed again from the resource on every call; nothing is cached.
     */
    public Map<String, Object> getFitnessAppSwitchInfo() {

        return getMapFromResourceID(R.raw.fitness_apps_switch_information);
    }

    /**
     * Reads the raw resource line by line, joins the lines without separators and parses the
     * result as plist XML; returns null for an empty or unparsable document.
     */
    public Map<String, Object> getMapFromResourceID(int resourceID) {

        try {
            InputStream inputStream = FitnessApplication.getContext().getResources().openRawResource(resourceID);
            BufferedReader br = null;
            try {

                br = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                StringBuilder sb = new StringBuilder();

                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                String inputPlistXmlStr = sb.toString();
                Map<String, Object> properties = Plist.fromXml(inputPlistXmlStr);

                if (properties != null) {
                    if (properties.keySet().size() > 0) {

                        return properties;
                    }
                }
            } catch (Exception e) {

                e.printStackTrace();
            } finally {

                try {

                    br.close();
                } catch (Exception ex) {

                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {

            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Bundle IDs are the general plist's top-level keys, in the map's key order; null when the
     * plist cannot be read or has no keys.
     */
    public ArrayList<String> getFitnessClubBundleIDs() {

        Map<String, Object> generalInfoPlistData = getGeneralFitnessAppInfo();

        if (generalInfoPlistData != null) {
            if (generalInfoPlistData.keySet().size() > 0) {
                return new ArrayList<String>(generalInfoPlistData.keySet());
            }
        }

        return null;
    }

    /**
     * Same check as isActiveActivity but ignoring case.
     */
    public boolean isActiveAvtivity(ActivityData activity) {

        return !activity.activityType.equalsIgnoreCase("Rest") &&
                !activity.activityType.equalsIgnoreCase("Cooldown") &&
                !activity.activityType.equalsIgnoreCase("Warmup") &&
                !activity.activityType.equalsIgnoreCase("Stretching");
    }

    /**
     * Workout start time as stored by setWorkoutStartDate, or -1 when none is recorded.
     */
    private long getWorkoutStartDate() {
       return FitnessUtils.getSharedPreferences().getLong("key_for_workout_start_time_in_milliseconds", -1);
    }

    public void setWorkoutStartDate(long timeInMillis) {
        FitnessUtils.writeToPreference("key_for_workout_start_time_in_milliseconds", timeInMillis);
    }

    public void setPendingHistoryPauseDate(long time) {
        FitnessUtils.writeToPreference("CurrentActiveWorkoutPauseDateKey", time);
    }

    public void setPendingHistoryAdjustedStartDate(long time) {
        FitnessUtils.writeToPreference(kAdjustedActiveWorkoutStartDate, time);
    }

    /**
     * Loaded from preferences once and then kept; later calls return the in-memory object until
     * savePendingHistory clears it or setPendingHistory replaces it.
     */
    public HistoryData getPendingHistory() {
        if (pendingHistory == null) {
            Context context = FitnessApplication.getContext();
            String historyJson = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString(kUserDefaultsKeyPendingHistory, null);
            if (!TextUtils.isEmpty(historyJson)) {
                pendingHistory = new Gson().fromJson(historyJson, HistoryData.class);
            }
        }
        return pendingHistory;
    }

    public void setPendingHistory(HistoryData historyData) {
        this.pendingHistory = historyData;
    }

    /**
     * The crash flag wins over everything; with no pending workout the state is Undefined;
     * otherwise the time elapsed since the adjusted start decides between Resumable and Saveable.
     */
    public DataManagerPendingHistoryState pendingHistoryState() {

        HistoryData pendingHistory = getPendingHistory();

        Context context = FitnessApplication.getContext();
        boolean didCrash = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getBoolean(kRunAppDidCrash, false);


        if (didCrash) {
            return DataManagerPendingHistoryState.DataManagerPendingHistoryStateCrashed;
        } else if (pendingHistory == null) {
            return DataManagerPendingHistoryState.DataManagerPendingHistoryStateUndefined;
        }
        return this.stateForPendingHistoryWithStartDate(adjustedPendingHistoryStartDate(), pendingHistory.workOutInfo.totalWorkoutTime());
    }

    /**
     * Stamps the completion time, saves to history and sends the End Workout event when
     * currentTimeMillis exceeds the recorded start by more than 300, which an unset start of -1
     * always does. The pending object is cleared only when saving succeeded, while the start time
     * is reset to -1 in every case.
     */
    public boolean savePendingHistory() {

        boolean saved = false;

        if (pendingHistory != null) {

            pendingHistory.completionDate = new Date(System.currentTimeMillis());

            saved = saveHistoryData(pendingHistory);

            if (saved) {
                if (System.currentTimeMillis() - getWorkoutStartDate() > 300) {
                    try {
                        JSONObject analytics = AnalyticsManager.sharedInstance().getInstalledAppsReportForInstall(false, false);
                        AnalyticsManager.sharedInstance().trackEvent("End Workout", analytics);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                pendingHistory = null;
            }
        }

        setWorkoutStartDate(-1);

        return saved;
    }

    /**
     * With no adjusted start stored, now is returned, so the elapsed time comes out close to zero.
     */
    public long adjustedPendingHistoryStartDate() {
        Context context = FitnessApplication.getContext();
        SharedPreferences settings = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        return settings.getLong(kAdjustedActiveWorkoutStartDate, System.currentTimeMillis());
    }

    /**
     * Saveable when elapsed time plus the 600 buffer reaches the workout time: a start 1000 before
     * now and a workout time of 1500 give 1600 ≥ 1500, so Saveable; with 2000 it is Resumable.
     * startDate must be in milliseconds, as it is compared with currentTimeMillis.
     */
    public DataManagerPendingHistoryState stateForPendingHistoryWithStartDate(long startDate, long workoutTime) {

        long now = System.currentTimeMillis();
        long timeElapsedSinceStartDate = now - startDate;

        return (timeElapsedSinceStartDate + kPendingHistoryResumeBuffer >= workoutTime) ? DataManagerPendingHistoryState.DataManagerPendingHistoryStateSaveable : DataManagerPendingHistoryState.DataManagerPendingHistoryStateResumable;
    }

    /**
     * Crashed comes from the preference flag and Undefined from having no pending workout; the
     * other two come from stateForPendingHistoryWithStartDate.
     */
    public enum DataManagerPendingHistoryState {

        DataManagerPendingHistoryStateUndefined,

        DataManagerPendingHistoryStateResumable,

        DataManagerPendingHistoryStateSaveable,

        DataManagerPendingHistoryStateCrashed,
    }

    /**
     * Inner class bound to this DataManager: doInBackground runs the whole load on a pool thread
     * and always returns null, and onPostExecute, on the main thread, notifies the delegate when
     * one is set.
     */
    class InitialLoadInBackground extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {

            // Raises this pool thread's priority for the heavy load.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            loadManagersData();
            sendAnalytics();
            return null;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            if (delegate != null) {
                delegate.managerDidFinishLoading();
            }
        }
    }


    /**
     * Empty event type posted on EventBus when app data is loaded or reloaded; subscribers match
     * on the type alone.
     */
    public class DataManagerAppInfoUpdatedNotification {
    }

    /**
     * Targets the shared folder whenever it is usable.
     */
    private boolean writeStringAsFile(String fileContents, String fileName) {

        return writeStringAsFile(fileContents, fileName, true);

    }

    /**
     * Writes to the shared folder when it is usable and sharedPath is true, otherwise to the
     * private files folder. Only the shared branch can return false; the private branch logs
     * errors inside writeStringAsLocalFile and reports true.
     */
    private boolean writeStringAsFile(String fileContents, String fileName, boolean sharedPath) {

        boolean success = true;

        // isExternalDirectoryAvailable also creates the shared folder and, on first use, picks the
        // storage root.
        if (isExternalDirectoryAvailable() && sharedPath) {


            String fullPath = getFitnessSharedFilePath();

            try {
                File file = new File(fullPath, fileName);
                FileOutputStream fileOutputStream = new FileOutputStream(file);

                OutputStreamWriter writer = new OutputStreamWriter(fileOutputStream);
                writer.write(fileContents);

                writer.close();
            } catch (Exception e) {
                com.alsavio.fitnessfamily.Helpers.Log.i("App", "Exception" + e.getMessage());
                success = false;
            }


        } else {

            writeStringAsLocalFile(fileContents, fileName);
        }

        return success;

    }

    /**
     * Scans the shared folder for an exact name match and returns the folder path plus that name,
     * or null when the folder or the file is missing.
     */
    private String getFullFilePathByName(String fileName) {
        String fullPath = getFitnessSharedFilePath();
        File dir = new File(fullPath);

        if (!dir.exists()) {

            return null;
        } else {

            String foundFileName = "";
            File files[] = dir.listFiles();
            String fileNames[] = new String[files.length];
            if (files.length > 0) {
                int i = 0;
                for (File file : files) {
                    fileNames[i] = file.getName();
                    if (file.getName().equals(fileName)) {
                        foundFileName = file.getName();
                        com.alsavio.fitnessfamily.Helpers.Log.i("DataManager", "read file - is equal");
                        com.alsavio.fitnessfamily.Helpers.Log.i("DataManager", "fileNames " + file.getName());
                    } else {
                        com.alsavio.fitnessfamily.Helpers.Log.i("DataManager", "fileNames " + file.getName());
                    }
                    i++;
                }
            } else {
                com.alsavio.fitnessfamily.Helpers.Log.i("DataManager", "folder is empty");
            }
            // No such file in the shared folder: null, so the local copy is read.
            return foundFileName.isEmpty() ? null : fullPath + foundFileName;
        }
    }

    private String readFileAsString(String fileName) {

        return readFileAsString(fileName, true);
    }

    /**
     * Prefers the shared copy and falls back to the private files folder when the shared folder is
     * unusable, sharedPath is false or the file is not there. The shared read keeps line breaks
     * while the private read drops them.
     */
    private String readFileAsString(String fileName, boolean sharedPath) {

        String contents;

        if (isExternalDirectoryAvailable() && sharedPath) {

            String fullFilePath = getFullFilePathByName(fileName);

            if (fullFilePath == null) {
                contents = readLocalFileAsString(fileName);

            } else {


                File file = new File(fullFilePath);
                com.alsavio.fitnessfamily.Helpers.Log.i("DataManager", "file_cov " + file.getName());
                //Read text from file
                StringBuilder readJson = new StringBuilder();

                try {
                    BufferedReader br = new BufferedReader(new FileReader(file));
                    String line;

                    while ((line = br.readLine()) != null) {
                        readJson.append(line);
                        readJson.append('\n');
                    }
                    // On an IOException the text read so far is still returned.
                    br.close();
                } catch (IOException e) {
                }
                com.alsavio.fitnessfamily.Helpers.Log.i("DataManager", "readJson " + readJson.toString());
                contents = readJson.toString();
            }
        } else {
            contents = readLocalFileAsString(fileName);
        }

        return contents;
    }

    /**
     * True only when storage is mounted writable and the shared folder exists after mkdirs;
     * read-only media gives false.
     */
    private boolean isExternalDirectoryAvailable() {

        boolean externalStorageAvailable = false;
        boolean externalStorageWriteable = false;
        String state = Environment.getExternalStorageState();

        if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            externalStorageAvailable = externalStorageWriteable = true;
        } else if (android.os.Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            externalStorageAvailable = true;
            externalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need to know in this case is if we can read the media
            externalStorageAvailable = externalStorageWriteable = false;
        }


        boolean didCreate = false;
        if (externalStorageAvailable && externalStorageWriteable) {

            String externalDirectoryPath = getFitnessSharedFilePath();
            // Get the directory for the app's private shared directory.
            File directory = new File(externalDirectoryPath);
            // mkdirs creates missing parents but returns false when the folder already exists, so
            // existence is checked separately.
            directory.mkdirs();
            didCreate = directory.exists();
        }

        return didCreate;
    }

    public String getDirectoryName() {
        // Without external storage there is no shared folder: the app's own files folder, as in
        // getWritableDirectory (a null name put the share image in the process's working folder).
        return mDirectoryName != null ? mDirectoryName : FitnessApplication.getContext().getFilesDir().getPath();
    }

    /**
     * Picks the storage root on the first call, then appends the hidden folder: a root of
     * /storage/emulated/0 gives /storage/emulated/0/.fitness22/.
     */
    private String getFitnessSharedFilePath() {
        String fullPath;

        if (mDirectoryName == null) {

            mDirectoryName = getWritableDirectory();

            fullPath = mDirectoryName + "/" + folder_name + "/";

        } else {

            fullPath = mDirectoryName + "/" + folder_name + "/";
        }

        return fullPath;
    }

    /**
     * Failures are only logged, so callers cannot tell that the write failed.
     */
    private void writeStringAsLocalFile(String fileContents, String fileName) {

        Context context = FitnessApplication.getContext();
        try {
            FileWriter out = new FileWriter(new File(context.getFilesDir(), fileName));
            out.write(fileContents);
            out.close();
        } catch (IOException e) {

            com.alsavio.fitnessfamily.Helpers.Log.i("FILE WRITE", e.getMessage());
        }
    }


    /**
     * Returns an empty string when the file is missing or unreadable; lines are joined without
     * line breaks.
     */
    private String readLocalFileAsString(String fileName) {

        Context context = FitnessApplication.getContext();
        StringBuilder stringBuilder = new StringBuilder();

        try {
            BufferedReader in = new BufferedReader(new FileReader(new File(context.getFilesDir(), fileName)));
            String line;

            while ((line = in.readLine()) != null) {
                stringBuilder.append(line);
            }
            in.close();
        } catch (IOException e) {

            com.alsavio.fitnessfamily.Helpers.Log.i("FILE Read", e.getMessage());
        }
        return stringBuilder.toString();
    }

    /**
     * Collects candidate storage roots from the EXTERNAL_STORAGE, EMULATED_STORAGE_TARGET and
     * SECONDARY_STORAGE environment variables; the set removes duplicates, so the returned order
     * is not defined.
     */
    private String[] getAllStorageDirectories() {

        Pattern dirSeparator = Pattern.compile("/");

        // Final set of paths
        Set<String> directories = new HashSet<>();

        // Primary physical SD-CARD (not emulated)
        final String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");


        // All Secondary SD-CARDs (all exclude primary) separated by ":"
        final String rawSecondaryStorageStr = System.getenv("SECONDARY_STORAGE");


        // Primary emulated SD-CARD
        final String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
        if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {

            // Device has physical external storage; use plain paths.
            if (TextUtils.isEmpty(rawExternalStorage)) {

                // Fallback used when the EXTERNAL_STORAGE variable is empty.
                directories.add("/storage/sdcard0");
            } else {

                directories.add(rawExternalStorage);
            }
        } else {




            // On 4.2+ devices the userId is the last folder of the external storage path
            final String rawUserId;
            // Below API 17 no user ID is appended.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {

                rawUserId = "";
            } else {

                final String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                // Example: /storage/emulated/0 ends in 0, a number, so 0 is the user ID and the
                // emulated target plus /0 is added.
                final String[] folders = dirSeparator.split(path);
                final String lastFolder = folders[folders.length - 1];
                boolean isDigit = false;

                try {
                    Integer.valueOf(lastFolder);
                    isDigit = true;
                } catch (NumberFormatException ignored) {
                }
                rawUserId = isDigit ? lastFolder : "";
            }



            // /storage/emulated/0[1,2,...]
            if (TextUtils.isEmpty(rawUserId)) {

                directories.add(rawEmulatedStorageTarget);
            } else {

                directories.add(rawEmulatedStorageTarget + File.separator + rawUserId);
            }
        }



        // Add all secondary storages
        if (!TextUtils.isEmpty(rawSecondaryStorageStr)) {

            // All Secondary SD-CARDs splited into array
            final String[] rawSecondaryStorages = rawSecondaryStorageStr.split(File.pathSeparator);
            // Split on the platform path separator, which is ':' on Android.
            Collections.addAll(directories, rawSecondaryStorages);
        }
        return directories.toArray(new String[directories.size()]);
    }

    /**
     * Probes each candidate by writing a test file. The primary external directory is returned as
     * soon as it passes, any other passing directory ends the loop and is kept, and a failing one
     * sets the private files folder, which a later pass can replace. Since the candidates come
     * from a set, which passing directory is found first depends on its order.
     */
    private String getWritableDirectory() {

        String directory = "";
        long startTime = System.currentTimeMillis();


        String[] deviceDirectories = getAllStorageDirectories();
        for (String deviceDirectory : deviceDirectories) {

            File checkDirectory = new File(deviceDirectory + "/fitnessTest");
            if (!checkDirectory.exists()) {
                checkDirectory.mkdirs();
            }
            File file = new File(checkDirectory, "testFile.txt");
            file.canWrite();
            FileWriter writer = null;
            try {
                writer = new FileWriter(file);
                writer.append("TEST");
                writer.flush();
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The test file and folder are deleted before a directory is chosen, so probing leaves
            // nothing behind when it succeeds.
            if (deviceDirectory.equals(Environment.getExternalStorageDirectory().getPath()) && file.exists() && file.isFile()) {
                file.delete();
                checkDirectory.delete();
                return deviceDirectory;
            } else if (file.exists() && file.isFile()) {
                file.delete();
                checkDirectory.delete();
                directory = deviceDirectory;
                break;
            } else {

                directory = FitnessApplication.getContext().getFilesDir().getPath();
            }
        }

        long finishTime = System.currentTimeMillis();
        com.alsavio.fitnessfamily.Helpers.Log.i("MY_TAG", "Time: " + (finishTime - startTime));

        return directory;
    }
}

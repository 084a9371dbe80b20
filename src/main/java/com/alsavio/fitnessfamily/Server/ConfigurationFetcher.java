/*
 * Keeps one shared configuration map, filled from a plist downloaded over HTTP, saved with Java
 * serialization to a private app file, and turned into three typed views for rating prompts, login
 * and a Facebook page. getInstance creates the object and reads the saved file once.
 * loadConfiguration then runs a background task that downloads only when no timestamp is held or
 * the last one is over a day old; it stamps and saves the new map, rebuilds the views, and finally
 * calls the caller's delegate on the main thread. The getters build each view lazily from
 * whichever map is held, using defaults for missing keys.
 */
package com.alsavio.fitnessfamily.Server;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.alsavio.fitnessfamily.Helpers.FitnessApplication;
import com.alsavio.fitnessfamily.Helpers.FitnessConsts;
import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Helpers.Log;
import com.alsavio.fitnessfamily.Helpers.ManagerDelegate;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import xmlwise.Plist;
import xmlwise.XmlParseException;

public class ConfigurationFetcher {

    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static ConfigurationFetcher INSTANCE;
    /**
     * Whole configuration: the section taken from the downloaded plist, or the map read back from
     * the file, plus the timestamp entry. It stays null until one of these succeeds, which leaves
     * every view on its defaults.
     */
    private Map<String, Object> mConfiguration;
    /**
     * Delegate from the most recent loadConfiguration call; each call replaces it, and
     * onPostExecute calls it without a null check, so it must not be null.
     */
    private ManagerDelegate mFinishLoadingCallback;
    /**
     * Name of the file in the app's private storage that holds the serialized map between
     * launches.
     */
    private String CONFIGURATION_FILE_NAME = "app_configuration.txt";
    /**
     * Fallback address, used only when shared preferences hold no value under
     * FitnessConsts.kConfigurationDownloadURL.
     */
    private final String DATA_DOWNLOAD_URL = "https://www.config-host.example/apps/CSInfrastructure/Android/Live/CSInfrastructureSettings.plist";
    private static final long DAY_INTERVAL = 86400000;
    /**
     * Map key under which the download time is stored, so the timestamp is saved and restored
     * together with the configuration.
     */
    private static final String keyLastDataUpdatedDate = "LastDateConfigurationDataUpdatedAt";
    /**
     * Milliseconds since the epoch of the last successful download; it stays 0 when none is known,
     * which forces a fetch.
     */
    private long lastDataUpdateDate;

    /**
     * Top-level keys of the configuration map; the login, Facebook and rate-us keys each name a
     * nested map read by a builder below.
     */
    private static final String kConfigurationUserLoginConfigurationDataKey = "UserLogin";
    private static final String kConfigurationFacebookAppIDConfigurationDataKey = "FacebookAppID";
    private static final String kConfigurationUpgradeDialogConfigurationDataKey = "UpgradeDialog";
    private static final String kConfigurationRateUsConfigurationDataKey = "RateUs";

    /**
     * Cached views, built lazily by the getters or all at once by loadDataFromHashMap. A rebuild
     * replaces the object, so references already held by callers keep the old values.
     */
    private RateUsConfiguration rateUsConfiguration;
    private UserLoginConfigurationData userLoginConfigurationData;
    private FacebookAppPageData facebookAppPageData;

    /**
     * The first call also reads the saved file, so the cached map and timestamp are available
     * before any download.
     */
    public static ConfigurationFetcher getInstance() {

        if(INSTANCE == null) {
            INSTANCE = new ConfigurationFetcher();
            // Runs on whatever thread first calls getInstance; a missing or unreadable file only
            // prints a stack trace and leaves the map null.
            INSTANCE.loadFileIfPossible();
        }

        return INSTANCE;
    }

    /**
     * Returns at once; the check and any download run on a background thread, and the callback
     * fires afterwards whether or not new data arrived.
     */
    public void loadConfiguration(ManagerDelegate callback) {
        mFinishLoadingCallback = callback;
        Loader task = new Loader();
        task.execute();
    }

    /**
     * Does nothing when the held data is under a day old, so the getters keep using the map read
     * from the file.
     */
    private void loadData() {
        if (isDataNeedsServerUpdate()) {
            Log.i("Determined need data update from server - updating");
            if (!canUpdateDataFromServer()) {
                loadDataFromHashMap();
            }
        }
    }

    private void loadFileIfPossible() {
        try {
            FileInputStream fis = FitnessApplication.getContext().openFileInput(CONFIGURATION_FILE_NAME);
            ObjectInputStream ois = new ObjectInputStream(fis);
            // The unchecked cast expects the file to hold the HashMap written by
            // saveConfigurationFile.
            mConfiguration = (HashMap<String, Object>)ois.readObject();
            ois.close();
            fis.close();

            if (mConfiguration.containsKey(keyLastDataUpdatedDate)) {
                // Unboxes the stored Long; a file without the key leaves the timestamp at 0, so
                // the next load downloads.
                lastDataUpdateDate = (long)mConfiguration.get(keyLastDataUpdatedDate);
            }
        } catch (IOException | ClassNotFoundException e) {
            // A missing file on first launch lands here too; the map stays null and the views fall
            // back to their defaults.
            e.printStackTrace();
        }
    }

    /**
     * Builds the view on first use from the current map; later calls return the same object until
     * loadDataFromHashMap replaces it.
     */
    public RateUsConfiguration getRateUsConfiguration() {
        if (rateUsConfiguration == null) {
            buildRateUsConfiguration();
        }

        return rateUsConfiguration;
    }

    /**
     * Same lazy pattern as getRateUsConfiguration; with no map loaded, the view holds its
     * defaults.
     */
    public UserLoginConfigurationData getUserLoginConfiguration() {

        if (userLoginConfigurationData == null) {
            buildLoginConfiguration();
        }

        return userLoginConfigurationData;
    }

    public FacebookAppPageData getFacebookAppPageData() {

        if (facebookAppPageData == null) {
            buildFacebookAppData();
        }

        return facebookAppPageData;
    }

    private boolean isDataNeedsServerUpdate() {
        // A zero timestamp means no download was made and no cached file was read, or it lacked
        // the key, so a fresh install always fetches. Otherwise the fetch happens only after more
        // than DAY_INTERVAL ms (86,400,000, one day); an update 23 hours ago is skipped.
        return lastDataUpdateDate == 0 || (System.currentTimeMillis() - lastDataUpdateDate) > DAY_INTERVAL;
    }

    private boolean canUpdateDataFromServer() {
        return updateDataFromServerForBundleId();
    }

    private boolean updateDataFromServerForBundleId() {
        // Reads the download address from shared preferences, falling back to DATA_DOWNLOAD_URL.
        return updateDataFromServerWithURL(FitnessUtils.getSharedPreferences().getString(FitnessConsts.kConfigurationDownloadURL, DATA_DOWNLOAD_URL));
    }

    private boolean updateDataFromServerWithURL(String dataURL) {

        // Without a connection no request is made and the map and timestamp stay as they were, so
        // the next load tries again.
        if (!FitnessUtils.isNetworkAvailable()) {
            Log.i("Tried to update configuration file from server but no internet connection was available.");

        } else {
            // Get data from server
            Map<String, Object> configuration = getDataFromServer(dataURL);

            // A null result (HTTP error, empty body, bad XML or missing section) keeps the old map
            // and timestamp.
            if (configuration != null) {

                // Set configuration
                mConfiguration = configuration;

                // Set last updated at current time
                lastDataUpdateDate = System.currentTimeMillis();
                // Storing the time inside the map makes the saved file carry it, and
                // loadFileIfPossible reads it back on the next launch.
                mConfiguration.put(keyLastDataUpdatedDate, lastDataUpdateDate);

                // Save whole configuration to file, then use configuration to set data
                saveConfigurationFile();
                // Rebuilds all three views right away so they reflect the new map rather than any
                // earlier lazy build.
                loadDataFromHashMap();
            }
        }


        return false;
    }

    /**
     * Downloads the plist and returns only the nested map stored under
     * FitnessConsts.kBundleIDSuffix, or null on any handled failure.
     */
    private Map<String, Object> getDataFromServer(String dataUrl) {

        HttpURLConnection conn = null;

        try {
            URL url = new URL(dataUrl);
            conn = (HttpURLConnection)url.openConnection();
            // 60,000 ms, that is 60 seconds, allowed for establishing the connection.
            conn.setConnectTimeout(60000);
            conn.connect();

            int responseCode = conn.getResponseCode();

            // Any status other than 200 yields null.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.i("Server returned HTTP " + conn.getResponseCode()
                        + " " + conn.getResponseMessage());
                return null;
            }

            // get the input stream
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            // read the response
            StringBuilder total = new StringBuilder();

            String line;

            // readLine strips line terminators, so the lines are joined without newlines before
            // parsing.
            while ((line = in.readLine()) != null) {
                total.append(line);
            }

            in.close();

            String fileAsString = total.toString();

            if (TextUtils.isEmpty(fileAsString)) {
                return null;
            }

            // Parses the whole body into the top-level dictionary, of which only one section is
            // kept.
            Map<String, Object> objects = Plist.fromXml(total.toString());

            if (!objects.containsKey(FitnessConsts.kBundleIDSuffix)) {
                return null;
            }

            // The section must be a dictionary; any other type raises ClassCastException, which is
            // not among the caught exceptions.
            return (Map<String, Object>)objects.get(FitnessConsts.kBundleIDSuffix);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (XmlParseException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return null;
    }

    /**
     * Overwrites the whole file with the current map; a write error is only printed, and the
     * in-memory map is still used.
     */
    private void saveConfigurationFile() {

        if (mConfiguration != null) {
            try {
                FileOutputStream fos = FitnessApplication.getContext().openFileOutput(CONFIGURATION_FILE_NAME, Context.MODE_PRIVATE);
                ObjectOutputStream os = new ObjectOutputStream(fos);
                os.writeObject(mConfiguration);
                os.close();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces all three views from the current map; each builder sets only its own field, so
     * their order does not matter.
     */
    private void loadDataFromHashMap() {
        buildRateUsConfiguration();
        buildLoginConfiguration();
        buildFacebookAppData();
    }

    /**
     * Falls back to an empty map when there is no configuration or no section, so init receives a
     * non-null map and applies its defaults.
     */
    private void buildRateUsConfiguration() {
        Map rateUsMap;

        if (mConfiguration != null && mConfiguration.containsKey(kConfigurationRateUsConfigurationDataKey)) {
            rateUsMap = (Map)mConfiguration.get(kConfigurationRateUsConfigurationDataKey);
        } else {
            rateUsMap = new HashMap<String, Object>();
        }

        rateUsConfiguration = new RateUsConfiguration();
        rateUsConfiguration.init(rateUsMap);
    }

    /**
     * Same fallback as buildRateUsConfiguration, for the UserLogin section.
     */
    private void buildLoginConfiguration() {
        Map loginMap;

        if (mConfiguration != null && mConfiguration.containsKey(kConfigurationUserLoginConfigurationDataKey)) {
            loginMap = (Map)mConfiguration.get(kConfigurationUserLoginConfigurationDataKey);
        } else {
            loginMap = new HashMap<String, Object>();
        }

        userLoginConfigurationData = new UserLoginConfigurationData();
        userLoginConfigurationData.init(loginMap);
    }

    /**
     * Same fallback, for the section under kConfigurationFacebookAppIDConfigurationDataKey.
     */
    private void buildFacebookAppData() {
        Map facebookMap;

        if (mConfiguration != null && mConfiguration.containsKey(kConfigurationFacebookAppIDConfigurationDataKey)) {
            facebookMap = (Map)mConfiguration.get(kConfigurationFacebookAppIDConfigurationDataKey);
        } else {
            facebookMap = new HashMap<String, Object>();
        }

        facebookAppPageData = new FacebookAppPageData();
        facebookAppPageData.init(facebookMap);
    }



    private class Loader extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strings) {
            // Raises the priority of the AsyncTask worker thread that runs the load.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            loadData();
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the main thread after doInBackground, whatever loadData did.
            mFinishLoadingCallback.managerDidFinishLoading();
        }
    }


    /**
     * Inner, not static, so each instance is tied to a ConfigurationFetcher; the public fields are
     * filled only by init.
     */
    public class RateUsConfiguration {

        public String activationIdentifier;
        public Number numCyclesBeforeAskingForRatingNewCustomers;
        public Number numCyclesBeforeAskingForRatingExistingCustomers;
        public Number numCyclesRampUpForNewUsers;
        public Number dontShowDaysLimit;
        public Number dontShowCounter;

        private final String kRateUsActivationIdentifierKey = "ACTIVATION_IDENTIFIER";
        private final String kRateUsNumCyclesBeforeAskingForRatingNewCustomersKey = "NUM_CYCLES_BEFORE_ASKING_FOR_RATING_NEW_CUSTOMERS";
        private final String kRateUsNumCyclesBeforeAskingForRatingExistingCustomersKey = "NUM_CYCLES_BEFORE_ASKING_FOR_RATING_EXISTING_CUSTOMERS";
        private final String kRateUsNumCyclesRampUpForNewUsersKey = "NUM_CYCLES_RAMP_UP_FOR_NEW_USERS";
        private final String kRateUsDontShowDaysLimitKey = "DONT_SHOW_DAYS_LIMIT";
        private final String kRateUsDontShowCounterKey = "DONT_SHOW_COUNTER";

        public RateUsConfiguration() {

        }

        /**
         * Each value comes from the map when its key is present, and otherwise from a default. An
         * empty map gives identifier "", 5 cycles for new customers, 3 for existing ones, 7
         * ramp-up, a 30-day limit and a counter of 2. A present key holding a non-Number value
         * throws ClassCastException.
         */
        public void init(Map rateUsMap) {
            activationIdentifier = rateUsMap.containsKey(kRateUsActivationIdentifierKey) ? (String)rateUsMap.get(kRateUsActivationIdentifierKey) : "";
            numCyclesBeforeAskingForRatingNewCustomers = rateUsMap.containsKey(kRateUsNumCyclesBeforeAskingForRatingNewCustomersKey) ? (Number)rateUsMap.get(kRateUsNumCyclesBeforeAskingForRatingNewCustomersKey) : Integer.valueOf(5);
            numCyclesBeforeAskingForRatingExistingCustomers = rateUsMap.containsKey(kRateUsNumCyclesBeforeAskingForRatingExistingCustomersKey) ? (Number)rateUsMap.get(kRateUsNumCyclesBeforeAskingForRatingExistingCustomersKey) : Integer.valueOf(3);
            numCyclesRampUpForNewUsers = rateUsMap.containsKey(kRateUsNumCyclesRampUpForNewUsersKey) ? (Number)rateUsMap.get(kRateUsNumCyclesRampUpForNewUsersKey) : Integer.valueOf(7);
            dontShowDaysLimit = rateUsMap.containsKey(kRateUsDontShowDaysLimitKey) ? (Number)rateUsMap.get(kRateUsDontShowDaysLimitKey) : Integer.valueOf(30);
            dontShowCounter = rateUsMap.containsKey(kRateUsDontShowCounterKey) ? (Number)rateUsMap.get(kRateUsDontShowCounterKey) : Integer.valueOf(2);
        }

    }

    public class UserLoginConfigurationData {

        public boolean shouldAskForEmailAfterFacebookLogin;
        public boolean shouldShowSkip;
        /**
         * Default of 1, kept when the map lacks the key because init then assigns the field to
         * itself.
         */
        public int numCyclesBeforeShowingLogin = 1;

        private final String kUserLoginConfigurationDataShouldAskForEmailKey = "SHOULD_ASK_FOR_EMAIL";
        private final String kUserLoginConfigurationDataShouldShowSkip = "SHOULD_SHOW_SKIP_BUTTON";
        private final String kUserLoginConfigurationDataCyclesBeforeShowingLoginKey = "CYCLES_BEFORE_SHOWING_LOGIN";

        public UserLoginConfigurationData() {}

        public void init(Map loginMap) {
            // A missing key means false here but true for shouldShowSkip; an empty map gives
            // ask-for-email false, skip shown and 1 cycle. A present key must hold a Boolean, and
            // a null value throws NullPointerException on unboxing.
            shouldAskForEmailAfterFacebookLogin = loginMap != null && loginMap.containsKey(kUserLoginConfigurationDataShouldAskForEmailKey) && (Boolean)loginMap.get(kUserLoginConfigurationDataShouldAskForEmailKey);
            shouldShowSkip = loginMap == null || !loginMap.containsKey(kUserLoginConfigurationDataShouldShowSkip) || (Boolean)loginMap.get(kUserLoginConfigurationDataShouldShowSkip);
            // The cast unboxes through Integer, so the value must be an Integer; a Long or Double
            // stored under the key throws ClassCastException.
            numCyclesBeforeShowingLogin = loginMap != null && loginMap.containsKey(kUserLoginConfigurationDataCyclesBeforeShowingLoginKey) ? (int)loginMap.get(kUserLoginConfigurationDataCyclesBeforeShowingLoginKey) : numCyclesBeforeShowingLogin;
        }
    }

    /**
     * Facebook app ID and web page suffix, each defaulting to an empty string.
     */
    public class FacebookAppPageData {

        public String appID;
        public String webPageSuffix;

        private final String FACEBOOK_APP_PAGE_DATA_ID_KEY = "appIdKey";
        private final String FACEBOOK_APP_PAGE_DATA_WEB_SUFFIX_KEY = "WebPageSuffix";

        public FacebookAppPageData() {

        }

        /**
         * A key present with a null value yields null rather than "".
         */
        public void init(Map facebookMap) {
            appID = facebookMap.containsKey(FACEBOOK_APP_PAGE_DATA_ID_KEY) ? (String)facebookMap.get(FACEBOOK_APP_PAGE_DATA_ID_KEY) : "";
            webPageSuffix = facebookMap.containsKey(FACEBOOK_APP_PAGE_DATA_WEB_SUFFIX_KEY) ? (String)facebookMap.get(FACEBOOK_APP_PAGE_DATA_WEB_SUFFIX_KEY) : "";
        }
    }
}

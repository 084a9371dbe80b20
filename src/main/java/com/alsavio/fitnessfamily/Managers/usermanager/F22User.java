/*
 * Wraps the Parse current user as one lazily built instance that reads and writes profile fields
 * on whichever user ParseUser.getCurrentUser returns at each call. Reads go through
 * getObjectNamed, which hands back a linked record only once its data is loaded, and otherwise
 * starts a network fetch or a local-datastore read and returns null for now. When the stored
 * health value is not a ParseObject, it returns a health record loaded from SharedPreferences
 * instead. Setters only change the user in memory, and save decides where changes go: preferences
 * when logged out, a background save when online, or saveEventually when offline. fetch and
 * refresh reload the user and its linked records, and refresh pins them locally so offline reads
 * can find them.
 */
package com.alsavio.fitnessfamily.Managers.usermanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Parse.model.ParseAppData;
import com.alsavio.fitnessfamily.Parse.model.ParseDeviceData;
import com.alsavio.fitnessfamily.Parse.model.ParseHealthData;
import com.alsavio.fitnessfamily.Parse.model.ParseLocalityData;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class F22User {

    /**
     * Keys on the Parse user object; each one is used both for reading through getObjectNamed and
     * for writing through put.
     */
    private static final String kName = "name";
    private static final String kEmail = "email";
    private static final String kHealthData = "healthData";
    private static final String kLocalityData = "localityData";
    private static final String kAppsDataArray = "appsArray";
    private static final String kDevicesDataArray = "devicesArray";
    private static final String kUserImage = "userImage";
    private static final String kTokenForBusiness = "tokenForBusiness";

    /**
     * Built on the first call to get() and kept for the life of the process, together with its
     * cached photo and preference data.
     */
    private static F22User INSTANCE = null;
    /**
     * Last photo decoded or set, so userImage can answer at once before any download finishes; it
     * is cleared only by refreshParseUser while logged out.
     */
    private Bitmap userImage;
    /**
     * Read from SharedPreferences once, when the instance is built; save writes it back while no
     * one is logged in.
     */
    private ParseHealthData sharedPreferenceHealthData = SharedPreferenceHealthData.load();

    /**
     * Looked up on every call rather than stored, so the wrapper follows log-ins and log-outs; it
     * returns null when no one is logged in.
     */
    private ParseUser getUser() {
        return ParseUser.getCurrentUser();
    }

    public static F22User get() {
        if(INSTANCE == null)
            INSTANCE = new F22User() ;
        return INSTANCE ;
    }

    private F22User() { }

    /**
     * With no user logged in, this forgets the photo kept of the one before.
     */
    public void refreshParseUser() {
        if (getUser() != null) {
            fetch();
        } else {
            userImage = null;
        }
    }

    public boolean isAvailable() {
        return getUser() != null;
    }

    public String name() {
        return (String)getObjectNamed(kName);
    }

    /**
     * Only changes the user in memory until save() runs; a logged-in user is required because
     * getUser() is dereferenced directly, as in the other setters.
     */
    public void setName(String name) {
        getUser().put(kName, name);
    }

    public String email() {
        return (String)getObjectNamed(kEmail);
    }

    public void setEmail(String email) {
        getUser().put(kEmail, email);
    }
    
    public String tokenForBusiness() {
        return (String)getObjectNamed(kTokenForBusiness);
    }

    /**
     * One token, as tokenForBusiness reads it and ParseManager stores it.
     */
    public void setTokenForBusiness(String tokenForBusiness) {
        getUser().put(kTokenForBusiness, tokenForBusiness);
    }

    /**
     * Returns true if an image is or will be delivered. A cached Bitmap is passed to the getter at
     * once, and a stored photo file is also downloaded and decoded in the background, so the
     * getter can be called zero, one or two times. A failed download gives no callback.
     */
    public boolean userImage(final ImageGetter getter) {
        boolean canGetImage = false;
        if (this.userImage != null) {
            if (getter != null) {
                getter.hasImage(this.userImage);
            }
            canGetImage = true;
        }

        // Needs a logged-in user; the file is looked up even when a cached image was already
        // handed over, so the cache is refreshed from the server.
        ParseFile imageFile = getUser().getParseFile(kUserImage);
        if (imageFile != null) {
            imageFile.getDataInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] data, ParseException e) {
                    if (e == null) {
                        // Replaces the cache so later calls can answer without waiting.
                        F22User.this.userImage = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (getter != null) {
                            getter.hasImage(F22User.this.userImage);
                        }
                    }
                }
            });
            canGetImage = true;
        }
        return canGetImage;
    }

    /**
     * The cache is set first, so userImage returns the new picture before the upload ends; PNG is
     * lossless, so the quality value of 100 has no effect.
     */
    public void setUserImage(Bitmap userImage) {
        this.userImage = userImage;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        userImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] image = stream.toByteArray();
        // The file is uploaded first and linked to the user only after a successful upload, then
        // the user is saved; if the upload fails, the user keeps its old file while the cache
        // holds the new picture.
        final ParseFile file = new ParseFile("profilePicture.png", image);
        file.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if(e == null){
                    F22User.this.getUser().put(kUserImage, file);
                    F22User.this.save();
                }
            }
        });
    }

    public ParseHealthData healthData() {
        return (ParseHealthData)getObjectNamed(kHealthData);
    }

    public void setHealthData(ParseHealthData healthData) {
        getUser().put(kHealthData, healthData);
    }

    public ParseLocalityData localityData() {
        return (ParseLocalityData)getObjectNamed(kLocalityData);
    }

    public void setLocalityData(ParseLocalityData localityData) {
        getUser().put(kLocalityData, localityData);
    }

    /**
     * Changes made through setters persist only when this is called.
     */
    public void save() {
        if (!isAvailable()) {
            // Logged out, only the preference-backed health record is written; there is no user to
            // receive other changes.
            SharedPreferenceHealthData.save(sharedPreferenceHealthData);
        }
        else {
            // Online saves start now; offline saves are queued by Parse and sent once a connection
            // returns.
            if (FitnessUtils.isNetworkAvailable())
                getUser().saveInBackground();
            else
                getUser().saveEventually();
        }
    }

    /**
     * After the user reloads, an existing health record is loaded if it is not yet in memory; a
     * user without one gets a new record from UserManager, which is linked and saved at once so
     * later reads find it.
     */
    public void fetch() {
        if (getUser() != null) {
            getUser().fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {
                    ParseHealthData parseHealthData = (ParseHealthData) getUser().getParseObject(kHealthData);
                    if (parseHealthData != null) {
                        parseHealthData.fetchIfNeededInBackground();
                    } else {
                        setHealthData(UserManager.sharedInstance().getNewHealthData());
                        if (FitnessUtils.isNetworkAvailable())
                            getUser().saveInBackground();
                        else
                            getUser().saveEventually();
                    }
                }
            });
        }
    }

    /**
     * Starts background reloads of the user and of each linked record, pinning each successful
     * result so getObjectNamed can read it offline. The records to reload are taken from the user
     * as it is now, before its own reload finishes.
     */
    public void refresh() {
        getUser().fetchInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null && object != null) {
                    // The user is pinned under the label "user"; the linked records below use the
                    // default pin.
                    getUser().pinInBackground("user");
                }
            }
        });

        ParseHealthData parseHealthData = (ParseHealthData)getUser().getParseObject(kHealthData);
        if (parseHealthData != null) {
            parseHealthData.fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    if (e == null && object != null) {
                        object.pinInBackground();
                    }
                }
            });
        }

        ParseLocalityData parseLocalityData = (ParseLocalityData)getUser().getParseObject(kLocalityData);
        if (parseLocalityData != null) {
            getUser().getParseObject(kLocalityData).fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    if (e == null && object != null) {
                        object.pinInBackground();
                    }
                }
            });
        }

        ArrayList<ParseAppData> appsDataArray = (ArrayList<ParseAppData>) getUser().get(kAppsDataArray);
        if (appsDataArray != null) {
            for (int i = 0; i < appsDataArray.size(); i++) {
                appsDataArray.get(i).fetchInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject object, ParseException e) {
                        if (e == null && object != null) {
                            object.pinInBackground();
                        }
                    }
                });
            }
        }

        ArrayList<ParseDeviceData> parseDeviceDataArray = (ArrayList<ParseDeviceData>) getUser().get(kDevicesDataArray);
        if (parseDeviceDataArray != null) {
            for (int i = 0; i < parseDeviceDataArray.size(); i++) {
                parseDeviceDataArray.get(i).fetchInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject object, ParseException e) {
                        if (e == null && object != null) {
                            object.pinInBackground();
                        }
                    }
                });
            }
        }

    }

    /**
     * Matches stored devices by type and model, ignoring case: stored "Phone"/"X1" matches
     * incoming "phone"/"x1". A match with a newer OS version, as judged by
     * isBuildVersionAGreaterThanB, updates and queues the stored record, and any match stops the
     * add.
     */
    public void addDeviceDataIfNeeded(ParseDeviceData parseDeviceData) {
        boolean shouldAdd = true;
        ArrayList<ParseDeviceData> parseDeviceDataArray = (ArrayList<ParseDeviceData>)getObjectNamed(kDevicesDataArray);
        if (parseDeviceDataArray != null) {
            for (ParseDeviceData storedDeviceData : parseDeviceDataArray) {
                try {
                    // A synchronous fetch that blocks the calling thread on the network; if it
                    // fails, the error is logged and this record cannot stop the add.
                    storedDeviceData.fetch();
                    if (storedDeviceData.getDeviceType().equalsIgnoreCase(parseDeviceData.getDeviceType())
                            && storedDeviceData.getModel().equalsIgnoreCase(parseDeviceData.getModel())) {
                        if (storedDeviceData.getOsVersion() != parseDeviceData.getOsVersion()) {
                            if (FitnessUtils.isBuildVersionAGreaterThanB(parseDeviceData.getOsVersion(), storedDeviceData.getOsVersion())) {
                                storedDeviceData.setOsVersion(parseDeviceData.getOsVersion());
                                storedDeviceData.saveEventually();
                            }
                        }
                        shouldAdd = false;
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        // A null or empty list already leaves shouldAdd true; addUnique also skips an object that
        // is already in the array.
        if (parseDeviceDataArray == null || parseDeviceDataArray.size() == 0 || shouldAdd) {
            getUser().addUnique(kDevicesDataArray, parseDeviceData);
            save();
        }
    }

    /**
     * Matches by appId, ignoring case. A stored version is only raised: stored 3 and incoming 5
     * gives 5, while stored 5 and incoming 3 leaves 5. In both cases the new entry is not added.
     * Each stored record is fetched synchronously, as with devices.
     */
    public void addAppDataIfNeeded(ParseAppData parseAppData) {
        boolean shouldAdd = true;
        ArrayList<ParseAppData> appsDataArray = (ArrayList<ParseAppData>) getObjectNamed(kAppsDataArray);
        if (appsDataArray != null) {
            for (ParseAppData tempParseAppData : appsDataArray) {
                try {
                    tempParseAppData.fetch();
                    if (tempParseAppData.getString("appId").equalsIgnoreCase(parseAppData.getString("appId"))) {
                        if (tempParseAppData.getVersion() < parseAppData.getVersion()) {
                            tempParseAppData.setVersion(parseAppData.getVersion());
                            tempParseAppData.saveEventually();
                        }
                        shouldAdd = false;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        if (appsDataArray == null || appsDataArray.size() == 0 || shouldAdd) {
            getUser().addUnique(kAppsDataArray, parseAppData);
            save();
        }
    }

    /**
     * Resolves a user field for reading. Plain values pass through, linked records are returned
     * only when loaded, and the health key falls back to the preference-backed record.
     */
    private Object getObjectNamed(String key) {
        Object object = null;
        if(isAvailable()) {
            object = getUser().get(key);
        }
        // Logged out, object stays null, so only the health fallback or null can come back.
        if (object instanceof ParseObject) {
            ParseObject parseObject = (ParseObject) object;
            if (parseObject.isDataAvailable()) {
                return parseObject;
            }
            else {
                // Online, a background fetch starts but null is returned now; a later call sees
                // the loaded data.
                boolean hasInternet = FitnessUtils.isNetworkAvailable();
                if (hasInternet) {
                    parseObject.fetchInBackground();
                }
                else if (UserManager.sharedInstance().shouldAllowOfflineAccess()) {
                    try {
                        parseObject.fetchFromLocalDatastore();
                        if (parseObject.isDataAvailable()) {
                            return parseObject;
                        }
                        else
                            return null;
                    } catch (ParseException e) {
                        // A local read error is logged and then falls through to return null.
                        e.printStackTrace();
                    }
                }
                // Data is not available yet
                return null;
            }
        }
        else if (key.equalsIgnoreCase(kHealthData)) {
            // Reached when the health value is not a ParseObject, including when logged out or
            // when the user has none.
            return sharedPreferenceHealthData;
        }
        // Strings, lists and other plain values come back as stored; null when the user is logged
        // out or the key is unset.
        return object;
    }

    /**
     * Returned whatever the login state; edits to it reach preferences only through save() while
     * logged out.
     */
    public ParseHealthData getOfflineHealthData() {
        return sharedPreferenceHealthData;
    }

    /**
     * Keeps the six health fields under separate preference keys; save and load copy the same six
     * fields in the same order, and missing numbers load as 0 and missing flags as false.
     */
    public static class SharedPreferenceHealthData {

        public static void save(ParseHealthData data) {
            setGender(data.getGender());
            setBirthdate(data.getBirthdate());
            setWeight(data.getWeight());
            setShouldUseMetricForWeight(data.isShouldUseMetricForWeight());
            setHeight(data.getHeight());
            setShouldUseMetricForHeight(data.isShouldUseMetricForHeight());
        }
        public static ParseHealthData load() {
            ParseHealthData data = new ParseHealthData();
            data.setGender(getGender());
            data.setBirthdate(getBirthdate());
            data.setWeight(getWeight());
            data.setShouldUseMetricForWeight(isShouldUseMetricForWeight());
            data.setHeight(getHeight());
            data.setShouldUseMetricForHeight(isShouldUseMetricForHeight());
            return data;
        }

        /**
         * apply() writes in the background; a load() right after still sees the removed keys as
         * missing and gets the defaults.
         */
        public static void clear() {
            FitnessUtils.getSharedPreferences().edit()
                    .remove("user.preferences.gender")
                    .remove("user.preferences.birthdate")
                    .remove("user.preferences.weight")
                    .remove("user.preferences.ShouldUseMetricForWeight")
                    .remove("user.preferences.height")
                    .remove("user.preferences.ShouldUseMetricForHeight")
                    .apply();
        }

        public static void setGender(String gender) {
            FitnessUtils.writeToPreference("user.preferences.gender", gender);
        }
        public static String getGender() {
            return FitnessUtils.getSharedPreferences().getString("user.preferences.gender", "");
        }

        public static void setBirthdate(long birthdate) {
            FitnessUtils.writeToPreference("user.preferences.birthdate", birthdate);
        }
        public static long getBirthdate() {
            return FitnessUtils.getSharedPreferences().getLong("user.preferences.birthdate", 0);
        }

        public static void setWeight(double weight) {
            // Stored as a whole number by the long cast, so 72.6 is saved as 72; getWeight widens
            // the stored long back to a double, giving 72.0.
            FitnessUtils.writeToPreference("user.preferences.weight", (long)weight);
        }
        public static double getWeight() {
            return FitnessUtils.getSharedPreferences().getLong("user.preferences.weight", 0);
        }

        public static void setShouldUseMetricForWeight(boolean shouldUseMetricForWeight) {
            FitnessUtils.writeToPreference("user.preferences.ShouldUseMetricForWeight", shouldUseMetricForWeight);
        }
        public static boolean isShouldUseMetricForWeight() {
            return FitnessUtils.getSharedPreferences().getBoolean("user.preferences.ShouldUseMetricForWeight", false);
        }

        public static void setHeight(double height) {
            // Same long cast as weight, so 180.9 is stored as 180 and read back as 180.0.
            FitnessUtils.writeToPreference("user.preferences.height", (long)height);
        }
        public static double getHeight() {
            return FitnessUtils.getSharedPreferences().getLong("user.preferences.height", 0);
        }

        public static void setShouldUseMetricForHeight(boolean shouldUseMetricForHeight) {
            FitnessUtils.writeToPreference("user.preferences.ShouldUseMetricForHeight", shouldUseMetricForHeight);
        }
        public static boolean isShouldUseMetricForHeight() {
            return FitnessUtils.getSharedPreferences().getBoolean("user.preferences.ShouldUseMetricForHeight", false);
        }
    }

    /**
     * Receives the cached photo and again the downloaded one, so one userImage request can lead to
     * two calls.
     */
    public interface ImageGetter {
        void hasImage(Bitmap image);
    }
}

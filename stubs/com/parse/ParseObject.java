// Stand-in for the Parse Android SDK's ParseObject (the real SDK needs a Parse server and unserved
// packages; see Parse.java). An object is stored as JSON under "object:<class>:<objectId>" in the
// local store; a field holding another object is stored as a pointer (class name + objectId) and
// comes back as the same in-memory instance, of the subclass registered for its class name.
package com.parse;

import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ParseObject {

    private static final String KEY_ACL = "ACL";
    private static final String TYPE = "__type";

    private static final HashMap<String, Class<? extends ParseObject>> sSubclasses = new HashMap<String, Class<? extends ParseObject>>();
    /** One instance per stored object, so every pointer to it sees the same fields. */
    private static final HashMap<String, ParseObject> sInstances = new HashMap<String, ParseObject>();

    static {
        sSubclasses.put("_User", ParseUser.class);
    }

    private final String mClassName;
    private String mObjectId;
    private final HashMap<String, Object> mFields = new HashMap<String, Object>();
    /** Keys changed since the last save; a fetch keeps their values. */
    final HashSet<String> mUnsavedKeys = new HashSet<String>();
    private boolean mDataAvailable = true;

    protected ParseObject() {
        mClassName = getClass().getAnnotation(ParseClassName.class).value();
    }

    ParseObject(String className) {
        mClassName = className;
    }

    public static void registerSubclass(Class<? extends ParseObject> subclass) {
        synchronized (Parse.LOCK) {
            sSubclasses.put(subclass.getAnnotation(ParseClassName.class).value(), subclass);
        }
    }

    public String getObjectId() {
        synchronized (Parse.LOCK) {
            return mObjectId;
        }
    }

    public boolean isDataAvailable() {
        synchronized (Parse.LOCK) {
            return mDataAvailable;
        }
    }

    ////////////////// FIELDS ///////////////////

    /** A null value removes the key. */
    public void put(String key, Object value) {
        // The SDK's put refuses a null value with an IllegalArgumentException, where this stub
        // removes the key and marks it unsaved instead.
        synchronized (Parse.LOCK) {
            if (value == null) {
                mFields.remove(key);
            } else {
                mFields.put(key, value);
            }
            mUnsavedKeys.add(key);
        }
    }

    public Object get(String key) {
        synchronized (Parse.LOCK) {
            return mFields.get(key);
        }
    }

    public boolean containsKey(String key) {
        synchronized (Parse.LOCK) {
            return mFields.containsKey(key);
        }
    }

    public String getString(String key) {
        Object value = get(key);
        return value instanceof String ? (String) value : null;
    }

    public int getInt(String key) {
        Object value = get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public double getDouble(String key) {
        Object value = get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        return value instanceof Boolean && (Boolean) value;
    }

    public Date getDate(String key) {
        Object value = get(key);
        return value instanceof Date ? (Date) value : null;
    }

    public ParseObject getParseObject(String key) {
        Object value = get(key);
        return value instanceof ParseObject ? (ParseObject) value : null;
    }

    public ParseFile getParseFile(String key) {
        Object value = get(key);
        return value instanceof ParseFile ? (ParseFile) value : null;
    }

    /** Lists are replaced, never changed in place, so a list already handed out stays as it was. */
    public void add(String key, Object value) {
        synchronized (Parse.LOCK) {
            ArrayList<Object> list = new ArrayList<Object>();
            Object old = mFields.get(key);
            if (old instanceof List) {
                list.addAll((List<?>) old);
            }
            list.add(value);
            put(key, list);
        }
    }

    public void addUnique(String key, Object value) {
        synchronized (Parse.LOCK) {
            Object old = mFields.get(key);
            if (!(old instanceof List) || !((List<?>) old).contains(value)) {
                add(key, value);
            }
        }
    }

    public void setACL(ParseACL acl) {
        put(KEY_ACL, acl);
    }

    public ParseACL getACL() {
        Object value = get(KEY_ACL);
        return value instanceof ParseACL ? (ParseACL) value : null;
    }

    ////////////////// SAVE ///////////////////

    public void saveInBackground() {
        saveEventually();
    }

    /**
     * A null callback makes the posted task throw on the main thread, whereas the SDK skips the
     * callback when none is given.
     */
    public void saveInBackground(final SaveCallback callback) {
        ParseException error = null;
        try {
            saveNow();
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

    /** There is no server to wait for: this saves now, and a refused save is dropped. */
    public void saveEventually() {
        try {
            saveNow();
        } catch (ParseException e) {
            Log.w("ParseObject", "save of " + mClassName + " failed: " + e.getMessage());
        }
    }

    /** Everything is stored on the device already; pinning writes the object as it is now. */
    public void pinInBackground() {
        saveEventually();
    }

    public void pinInBackground(String name) {
        // The pin name is ignored here; in the SDK it labels a group of pinned objects that can
        // later be unpinned or queried by that name.
        saveEventually();
    }

    /** Saves this object and every object and file its fields reach. */
    void saveNow() throws ParseException {
        synchronized (Parse.LOCK) {
            ArrayList<ParseObject> objects = new ArrayList<ParseObject>();
            collect(this, objects);
            for (ParseObject object : objects) {
                object.checkSave();
            }
            for (ParseObject object : objects) {
                if (object.mObjectId == null) {
                    object.mObjectId = randomId();
                    sInstances.put(object.storeKey(), object);
                    if (!object.mFields.containsKey(KEY_ACL) && ParseACL.getDefaultACL() != null) {
                        object.mFields.put(KEY_ACL, ParseACL.getDefaultACL());
                    }
                }
            }
            SharedPreferences.Editor editor = Parse.store().edit();
            try {
                for (ParseObject object : objects) {
                    editor.putString(object.storeKey(), object.toJson().toString());
                }
            } catch (JSONException e) {
                throw new ParseException(ParseException.OTHER_CAUSE, e.getMessage());
            }
            editor.commit();
            for (ParseObject object : objects) {
                object.mUnsavedKeys.clear();
            }
        }
    }

    private static void collect(Object value, ArrayList<ParseObject> objects) throws ParseException {
        if (value instanceof ParseObject) {
            ParseObject object = (ParseObject) value;
            // a pointer never read has nothing to write
            if (objects.contains(object) || !object.mDataAvailable) {
                return;
            }
            objects.add(object);
            for (Object field : object.mFields.values()) {
                collect(field, objects);
            }
        } else if (value instanceof List) {
            for (Object item : (List<?>) value) {
                collect(item, objects);
            }
        } else if (value instanceof ParseFile) {
            ((ParseFile) value).saveNow();
        }
    }

    /** Throws when this object may not be stored as it is (ParseUser checks name and e-mail). */
    void checkSave() throws ParseException {
    }

    ////////////////// FETCH ///////////////////

    /** Reads the stored fields again; fields changed since the last save keep their new values. */
    public void fetch() throws ParseException {
        synchronized (Parse.LOCK) {
            if (mObjectId == null) {
                // never saved: its fields are all there is
                return;
            }
            String json = Parse.store().getString(storeKey(), null);
            if (json == null) {
                throw new ParseException(ParseException.OBJECT_NOT_FOUND, "no " + mClassName + " with id " + mObjectId);
            }
            HashMap<String, Object> unsaved = new HashMap<String, Object>();
            for (String key : mUnsavedKeys) {
                unsaved.put(key, mFields.get(key));
            }
            read(json);
            for (Map.Entry<String, Object> entry : unsaved.entrySet()) {
                if (entry.getValue() == null) {
                    mFields.remove(entry.getKey());
                } else {
                    mFields.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public void fetchFromLocalDatastore() throws ParseException {
        fetch();
    }

    public void fetchInBackground() {
        try {
            fetch();
        } catch (ParseException e) {
            Log.w("ParseObject", "fetch of " + mClassName + " failed: " + e.getMessage());
        }
    }

    public void fetchIfNeededInBackground() {
        if (!isDataAvailable()) {
            fetchInBackground();
        }
    }

    /**
     * A null callback makes the posted task throw on the main thread, whereas the SDK skips the
     * callback when none is given.
     */
    public <T extends ParseObject> void fetchInBackground(final GetCallback<T> callback) {
        ParseException error = null;
        try {
            fetch();
        } catch (ParseException e) {
            error = e;
        }
        final ParseException result = error;
        Parse.post(new Runnable() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                callback.done(result == null ? (T) ParseObject.this : null, result);
            }
        });
    }

    ////////////////// DELETE ///////////////////

    public void deleteInBackground(final DeleteCallback callback) {
        // The callback always gets a null error here, where the SDK passes a ParseException when
        // the delete fails; a null callback also throws on the main thread, while the SDK accepts
        // one.
        deleteNow();
        Parse.post(new Runnable() {
            @Override
            public void run() {
                callback.done(null);
            }
        });
    }

    void deleteNow() {
        synchronized (Parse.LOCK) {
            if (mObjectId != null) {
                Parse.store().edit().remove(storeKey()).commit();
                sInstances.remove(storeKey());
            }
        }
    }

    ////////////////// STORE ///////////////////

    static String storeKey(String className, String objectId) {
        return "object:" + className + ":" + objectId;
    }

    private String storeKey() {
        return storeKey(mClassName, mObjectId);
    }

    static String randomId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    static void forgetInstances() {
        sInstances.clear();
    }

    /** The one instance of a stored object; not available when nothing is stored under its id. */
    static ParseObject load(String className, String objectId) {
        synchronized (Parse.LOCK) {
            String key = storeKey(className, objectId);
            ParseObject object = sInstances.get(key);
            if (object != null) {
                return object;
            }
            Class<? extends ParseObject> subclass = sSubclasses.get(className);
            if (subclass == null) {
                object = new ParseObject(className);
            } else {
                try {
                    object = subclass.newInstance();
                } catch (Exception e) {
                    throw new IllegalStateException("can't create a " + subclass.getName(), e);
                }
            }
            object.mObjectId = objectId;
            sInstances.put(key, object);
            String json = Parse.store().getString(key, null);
            if (json == null) {
                object.mDataAvailable = false;
            } else {
                object.read(json);
            }
            return object;
        }
    }

    private void read(String json) {
        try {
            JSONObject stored = new JSONObject(json);
            JSONObject fields = stored.getJSONObject("fields");
            mFields.clear();
            Iterator<String> keys = fields.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                mFields.put(key, decode(fields.get(key)));
            }
            readExtras(stored);
            mDataAvailable = true;
        } catch (JSONException e) {
            throw new IllegalStateException("broken stored " + mClassName + " " + mObjectId, e);
        }
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("className", mClassName);
        json.put("objectId", mObjectId);
        JSONObject fields = new JSONObject();
        for (Map.Entry<String, Object> entry : mFields.entrySet()) {
            fields.put(entry.getKey(), encode(entry.getValue()));
        }
        json.put("fields", fields);
        writeExtras(json);
        return json;
    }

    /** Stored values kept outside the fields (ParseUser: password, Facebook link). */
    void writeExtras(JSONObject json) throws JSONException {
    }

    void readExtras(JSONObject json) {
    }

    private static Object encode(Object value) throws JSONException {
        JSONObject typed = new JSONObject();
        if (value instanceof ParseObject) {
            typed.put(TYPE, "Pointer");
            typed.put("className", ((ParseObject) value).mClassName);
            typed.put("objectId", ((ParseObject) value).mObjectId);
        } else if (value instanceof ParseFile) {
            typed.put(TYPE, "File");
            typed.put("name", ((ParseFile) value).getStoredName());
        } else if (value instanceof Date) {
            typed.put(TYPE, "Date");
            typed.put("time", ((Date) value).getTime());
        } else if (value instanceof ParseACL) {
            typed.put(TYPE, "ACL");
            typed.put("publicRead", ((ParseACL) value).mPublicRead);
            typed.put("publicWrite", ((ParseACL) value).mPublicWrite);
        } else if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(encode(item));
            }
            return array;
        } else {
            // String, Number, Boolean
            return value;
        }
        return typed;
    }

    private static Object decode(Object json) throws JSONException {
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            ArrayList<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(decode(array.get(i)));
            }
            return list;
        }
        if (!(json instanceof JSONObject)) {
            return json;
        }
        JSONObject typed = (JSONObject) json;
        String type = typed.getString(TYPE);
        if (type.equals("Pointer")) {
            return load(typed.getString("className"), typed.getString("objectId"));
        } else if (type.equals("File")) {
            return new ParseFile(typed.getString("name"));
        } else if (type.equals("Date")) {
            return new Date(typed.getLong("time"));
        } else {
            ParseACL acl = new ParseACL();
            acl.mPublicRead = typed.getBoolean("publicRead");
            acl.mPublicWrite = typed.getBoolean("publicWrite");
            return acl;
        }
    }
}

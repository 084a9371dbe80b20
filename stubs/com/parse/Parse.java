// Stand-in for the Parse Android SDK (com.parse.Parse). The real SDK is served but needs unserved
// packages and a Parse server that can't be had, so this small replacement keeps users and
// objects on the device: JSON in a private SharedPreferences file (STORE), file bytes under
// files/parse_files. Work is done at once on the caller's thread; callbacks come on the main thread.
package com.parse;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class Parse {

    static final String STORE = "com.parse.LocalStore";
    /** Guards the store and every object's fields; the app touches users from AsyncTasks too. */
    static final Object LOCK = new Object();

    private static Context sContext;

    public static void enableLocalDatastore(Context context) {
        setContext(context);
    }

    public static void initialize(Context context, String applicationId, String clientKey) {
        setContext(context);
    }

    private static void setContext(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (LOCK) {
            if (sContext != appContext) {
                // A new application (a new process): objects held in memory belong to the old one.
                sContext = appContext;
                ParseObject.forgetInstances();
                ParseUser.forgetCurrentUser();
                ParseACL.setDefaultACL(null, false);
            }
        }
    }

    static Context context() {
        if (sContext == null) {
            throw new IllegalStateException("Parse.initialize(context, ...) was not called");
        }
        return sContext;
    }

    static SharedPreferences store() {
        return context().getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

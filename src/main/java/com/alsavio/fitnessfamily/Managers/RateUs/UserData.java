/*
 * Stores the rate-us state as single preference values, one key per field, with every key taken
 * from RateUsManager's constants. Each getter returns a fixed default when its key was never
 * written: false, 0 or -1, depending on the field. Each setter writes at once with apply(). No
 * value is cached in the object, so reads always go to the preferences.
 */
package com.alsavio.fitnessfamily.Managers.RateUs;

import android.content.SharedPreferences;

import com.alsavio.fitnessfamily.Helpers.FitnessUtils;

/**
 * The user's rate-us state, kept in the app's preferences under RateUsManager's keys.
 */
public class UserData {

    /**
     * Fetched once when the object is built; every getter and setter below goes through this one
     * instance.
     */
    private final SharedPreferences mPreferences = FitnessUtils.getSharedPreferences();

    public boolean isNeverShow() {
        return mPreferences.getBoolean(RateUsManager.kRateUsNeverShowKey, false);
    }

    public void setNeverShow(boolean neverShow) {
        // apply() changes the in-memory value at once, so the next getter already sees it, and
        // writes to disk in the background without reporting a failure.
        mPreferences.edit().putBoolean(RateUsManager.kRateUsNeverShowKey, neverShow).apply();
    }

    public int getDontShowCounter() {
        return mPreferences.getInt(RateUsManager.kRateUsDontShowCounterKey, 0);
    }

    public void setDontShowCounter(int dontShowCounter) {
        mPreferences.edit().putInt(RateUsManager.kRateUsDontShowCounterKey, dontShowCounter).apply();
    }

    public long getLastDontShowDate() {
        // -1 comes back when no date was ever stored, which lets callers tell "never" apart from a
        // stored time.
        return mPreferences.getLong(RateUsManager.kRateUsLastDontShowDateKey, -1);
    }

    public void setLastDontShowDate(long lastDontShowDate) {
        mPreferences.edit().putLong(RateUsManager.kRateUsLastDontShowDateKey, lastDontShowDate).apply();
    }

    public void setLastUserGaveRatingDate(long lastUserGaveRatingDate) {
        mPreferences.edit().putLong(RateUsManager.kRateUsLastUserGaveRatingDateKey, lastUserGaveRatingDate).apply();
    }

    public int getLastRatedVersionNumber() {
        // -1 here means no version was ever rated, while getLastAppVerNum uses 0 as its unset
        // value, so the two keys differ in what "unset" looks like.
        return mPreferences.getInt(RateUsManager.kRateUsLastRatedVersionNumberKey, -1);
    }

    public void setLastRatedVersionNumber(int lastRatedVersionNumber) {
        mPreferences.edit().putInt(RateUsManager.kRateUsLastRatedVersionNumberKey, lastRatedVersionNumber).apply();
    }

    public boolean isDidFinishRampUp() {
        return mPreferences.getBoolean(RateUsManager.kRateUsDidFinishRampUp, false);
    }

    public void setDidFinishRampUp(boolean didFinishRampUp) {
        mPreferences.edit().putBoolean(RateUsManager.kRateUsDidFinishRampUp, didFinishRampUp).apply();
    }

    public int getLastAppVerNum() {
        return mPreferences.getInt(RateUsManager.kRateUsLastAppVerNum, 0);
    }

    public void setLastAppVerNum(int lastAppVerNum) {
        mPreferences.edit().putInt(RateUsManager.kRateUsLastAppVerNum, lastAppVerNum).apply();
    }

    public boolean isStartWithRateScreen() {
        return mPreferences.getBoolean(RateUsManager.kRateUsStartWithRateScreen, false);
    }

    public void setStartWithRateScreen(boolean startWithRateScreen) {
        mPreferences.edit().putBoolean(RateUsManager.kRateUsStartWithRateScreen, startWithRateScreen).apply();
    }

    public int getRunCounter() {
        // The run counter is stored under the current-cycle key, so the getter and setter must
        // keep using that same key.
        return mPreferences.getInt(RateUsManager.kRateUsCurrentCycleKey, 0);
    }

    public void setRunCounter(int runCounter) {
        mPreferences.edit().putInt(RateUsManager.kRateUsCurrentCycleKey, runCounter).apply();
    }
}

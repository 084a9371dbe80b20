/*
 * Describes one app of the family: its type, install state, name, help URL and workout content.
 * Entries are looked up by bundleID.
 */
package com.alsavio.fitnessfamily.DataModel;

import java.util.ArrayList;
import java.util.Map;

public class FitnessClubAppInfo {
    public enum AppInfoAppType {
        AppInfoAppTypeIsRun,
        AppInfoAppTypeIsStrength,
        AppInfoAppTypeIsGreat
    }
    public AppInfoAppType appType;
    public boolean isInstalled;
    public String appName;

    /**
     * Suffix that is joined to the package prefix with a dot to form the app's package name, and
     * is also compared with the current plan ID.
     */
    public String bundleID;
    public String helpURLPhone;
    public String planGoal;
    public ArrayList completionLines;
    public Number numberOfBadges;
    public ArrayList<Map> finishLines;
    public ArrayList reminders;
    public ArrayList extraScreensIdentifiers;
    public Boolean isFreeApp;

    public Boolean isRunningApp;
    public Map<String, String> stayFit;
}

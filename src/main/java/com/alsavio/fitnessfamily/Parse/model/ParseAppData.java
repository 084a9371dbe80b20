/*
 * Parse object of class AppData that describes this installed app: bundle id, value from
 * DataManager, paid flag, name, first install time and version code. fillData fills every field in
 * one call and returns the object for chaining, and the getters read the values back from the
 * Parse store. The download date is stored as a Date but exchanged as epoch milliseconds.
 */
package com.alsavio.fitnessfamily.Parse.model;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alsavio.fitnessfamily.Helpers.FitnessApplication;
import com.alsavio.fitnessfamily.Helpers.FitnessConsts;
import com.alsavio.fitnessfamily.Managers.DataManager;
import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.Date;

@ParseClassName("AppData")
public class ParseAppData extends ParseObject {

	public ParseAppData fillData() {
		setLocalVariables();
		// The value is looked up with the same bundle suffix that is then stored as appId.
		setAppValue(DataManager.sharedInstance().getValueForAppBundle(FitnessConsts.kBundleIDSuffix));
		setAppId(FitnessConsts.kBundleIDSuffix);
		// The paid flag is the inverse of the kIsFree constant.
		setIsPaidApp(FitnessConsts.kIsFree == false);
		setName("5K Runner");
		return this;
	}

	public String getAppId() {
		return getString("appId");
	}

	public void setAppId(String id) {
		put("appId", id);
	}

	public String getName() {
		return getString("name");
	}

	public void setName(String name) {
		put("name", name);
	}

	public boolean isPaidApp() {
		return getBoolean("isPaidApp");
	}

	public void setIsPaidApp(boolean isPaidApp) {
		put("isPaidApp", isPaidApp);
	}

	public long getDownloadDate() {
		Date d = getDate("downloadDate");
		return d.getTime();
	}


	/**
	 * Wraps the millisecond value in a Date so Parse stores it as a date column.
	 */
	public void setDownloadDate(long d) {
		put("downloadDate", new Date(d));
	}

	public int getAppValue() {
		return getInt("appValue");
	}

	public void setAppValue(int value) {
		put("appValue", value);
	}

	public int getVersion() {
		return getInt("version");
	}

	public void setVersion(int version) {
		put("version", version);
	}


	/**
	 * Reads the first install time and version code of this app's own package from the
	 * PackageManager.
	 */
	private void setLocalVariables() {
		PackageInfo packageInfo = null;
		PackageManager pm = FitnessApplication.getContext().getPackageManager();
		try {
			packageInfo = pm.getPackageInfo(FitnessApplication.getContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		setDownloadDate(packageInfo.firstInstallTime);
		setVersion(packageInfo.versionCode);
	}

	
}

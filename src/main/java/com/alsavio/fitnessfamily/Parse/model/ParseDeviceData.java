/*
 * Parse object of class DeviceData that holds the OS version, OS type, device type and model of
 * the current device. fillData sets all four and returns this for chaining.
 */
package com.alsavio.fitnessfamily.Parse.model;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.alsavio.fitnessfamily.Helpers.Devices;
import com.alsavio.fitnessfamily.Helpers.FitnessApplication;
import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("DeviceData")
public class ParseDeviceData extends ParseObject {

	public ParseDeviceData fillData() {
		setOsVersion(Build.VERSION.RELEASE);
		setOsType("Android");
		setDeviceType(null);
		setModel(Devices.getDeviceName());
		return this;
	}


	public void setOsType(String os) {
		put("osType", os);
	}


	public String getOsType() {
		return getString("osType");
	}

	/**
	 * The argument is ignored. A device whose telephony reports PHONE_TYPE_NONE is recorded as
	 * Tablet and any other as Phone, which is why fillData can pass null.
	 */
	public void setDeviceType(String type) {
		TelephonyManager telephonyManager = (TelephonyManager) FitnessApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			put("deviceType", "Tablet");
		}
		else {
			put("deviceType", "Phone");
		}
	}


	public String getDeviceType() {
		return getString("deviceType");
	}

	public void setModel(String model) {
		// Falls back to Build.MODEL when the Devices helper returns null or an empty name.
		put("model", TextUtils.isEmpty(model) ? Build.MODEL : model);
	}

	public String getModel() {
		return getString("model");
	}

	public String getOsVersion() {
		return getString("osVersion");
	}


	public void setOsVersion(String version) {
		put("osVersion", version);
	}
}

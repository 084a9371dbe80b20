/*
 * Parse object of class LocalityData that records the SIM country code, that country's display
 * name, the default locale's display name and the short time-zone name. fillData must set the
 * country code before the country, because setCountry reads it back through getCountryCode.
 */
package com.alsavio.fitnessfamily.Parse.model;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.alsavio.fitnessfamily.Helpers.FitnessApplication;
import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.Locale;
import java.util.TimeZone;

@ParseClassName("LocalityData")
public class ParseLocalityData extends ParseObject {

	public ParseLocalityData fillData() {
		setCountryCode();
		setCountry();
		setLanguage();
		setTimeZone();
		return this;
	}

	private void setCountryCode() {
		TelephonyManager tm = (TelephonyManager) FitnessApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		// The code comes from the SIM card, not from the network or the device locale.
		String countryCode = tm.getSimCountryIso();
		put("countryCode", countryCode);
	}


	private void setCountry() {
		// A locale with an empty language and the stored code lets getDisplayCountry turn, for
		// example, "us" into a country name in the device's default language.
		Locale loc = new Locale("", getCountryCode());
		String country = loc.getDisplayCountry();
		put("country", country);
	}


	private void setLanguage() {
		String language = Locale.getDefault().getDisplayName();
		put("language", language);
	}


	private void setTimeZone() {
		// Passing false names standard time even while daylight saving is in effect, in the SHORT
		// form.
		String timeZone = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
		put("timeZone", timeZone);
	}


	public String getCountryCode() {
		return getString("countryCode");
	}


	public String getCountry() {
		return getString("country");
	}

	public String getLanguage() {
		return getString("language");
	}

	public String getTimeZone() {
		return getString("timeZone");
	}
}

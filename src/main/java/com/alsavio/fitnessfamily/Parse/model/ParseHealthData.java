/*
 * Parse object of class HealthData that stores gender, birthdate, height, weight and the
 * metric-unit flags. The public constants name each Parse key. Every getter checks containsKey
 * first and returns a default when the key is absent: false for the flags, "u" for gender, and 0
 * for birthdate, height and weight. The birthdate is stored as a Date and exchanged as epoch
 * milliseconds.
 */
package com.alsavio.fitnessfamily.Parse.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.Date;

@ParseClassName("HealthData")
public class ParseHealthData extends ParseObject {

	public static final String shouldUseMetricForHeight = "shouldUseMetricForHeight";
	public static final String shouldUseMetricForWeight = "shouldUseMetricForWeight";
	public static final String gender = "gender";
	public static final String birthdate = "birthdate";
	public static final String height = "height";
	public static final String weight = "weight";


	public ParseHealthData() {

	}


	public boolean isShouldUseMetricForHeight() {
		// A flag that was never stored reads as false instead of relying on getBoolean for a
		// missing key.
		return containsKey(shouldUseMetricForHeight) && getBoolean(shouldUseMetricForHeight);
	}

	public void setShouldUseMetricForHeight(boolean shouldUseMetricForHeight) {
		put(ParseHealthData.shouldUseMetricForHeight, shouldUseMetricForHeight);
	}

	public boolean isShouldUseMetricForWeight() {
		return containsKey(shouldUseMetricForWeight) && getBoolean(shouldUseMetricForWeight);
	}

	public void setShouldUseMetricForWeight(boolean shouldUseMetricForWeight) {
		put(ParseHealthData.shouldUseMetricForWeight, shouldUseMetricForWeight);
	}

	public String getGender() {
		// "u" is returned only when the key is absent; a stored null value is still returned as
		// is.
		return containsKey(gender) ? getString(gender) : "u";
	}

	public void setGender(String g) {
		put(gender, g);
	}



	/**
	 * Returns 0 both when the key is absent and when the stored value does not read as a Date.
	 */
	public long getBirthdate() {
		if(containsKey(birthdate)) {
			Date d = getDate(ParseHealthData.birthdate);
			if (d != null) {
				return d.getTime();
			}
		}
		// A birthdate exactly at the epoch also yields 0, so callers cannot tell it apart from an
		// unset one.
		return 0;
	}

	public void setBirthdate(long birthdate) {
		Date date = new Date(birthdate);
		put(ParseHealthData.birthdate, date);
	}

	public double getHeight() {

		// A missing height reads as 0, so 0 doubles as the "not set" marker.
		return containsKey(height) ? getDouble(height) : 0;
	}


	public void setHeight(double height) {
		put(ParseHealthData.height, height);
	}

	public double getWeight() {
		return containsKey(weight) ? getDouble(weight) : 0;
	}


	public void setWeight(double weight) {
		put(ParseHealthData.weight, weight);
	}

}

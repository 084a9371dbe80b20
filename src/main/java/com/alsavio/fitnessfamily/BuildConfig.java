package com.alsavio.fitnessfamily;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.alsavio.fitnessfamily.RunC25K";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "RunC25K";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.12";
  // Field from build type: release
  public static final Boolean IS_INSTALLED_FROM_AMAZON_STORE = false;
  // Fields from product flavor: RunC25K
  public static final String APP_NAME = "5K Runner";
  public static final boolean IS_RUN = true;
  public static final boolean IS_STRENGTH = false;
}

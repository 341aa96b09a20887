package com.obdator.security;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.obdator.security.trial30";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "trial30";
  public static final int VERSION_CODE = 48242;
  public static final String VERSION_NAME = "5.7.1.48241";
  // Field from the product flavor: trial30
  public static final String ADHASHOUT_URL = "https://adhashout.api.example/v1";
  // Field from the product flavor: trial30
  public static final String ADSUBMIT_URL = "https://adsubmit.api.example/v1";
  // Field from the product flavor: trial30
  public static final String DEVICE_URL = "https://device.api.example/v1";
  // Field from the product flavor: trial30
  public static final String MOBILEDEFSERVICE_URL = "https://mobiledefservice.api.example/v1";
  // Field from the product flavor: trial30
  public static final String REQS_URL = "https://reqs.api.example/v1";
}

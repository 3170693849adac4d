package com.lorvenia.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorvenia.android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "0.10.0";
  public static final String APP_URL = "https://app.vendor.example/";
  public static final String APP_ORIGIN = "https://app.vendor.example";
}

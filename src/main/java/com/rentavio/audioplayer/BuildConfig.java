package com.rentavio.audioplayer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.rentavio.audioplayer";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 319;
  public static final String VERSION_NAME = "0.3.16";
  public static final String GOOGLE_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID";
  public static final String GOOGLE_CLIENT_SECRET = "YOUR_GOOGLE_CLIENT_SECRET";
}

package com.valratra.michinobannin;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valratra.michinobannin";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.4";
  public static final String MAPS_API_KEY = "YOUR_MAPS_API_KEY";
}

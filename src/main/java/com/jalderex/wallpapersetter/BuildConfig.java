package com.jalderex.wallpapersetter;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.jalderex.wallpapersetter";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 11000;
  public static final String VERSION_NAME = "1.10.0";
}

package com.drabetec.vcloud;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.drabetec.vitamin";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "vitamin";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "1.0.6";
}

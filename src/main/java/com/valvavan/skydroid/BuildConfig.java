package com.valvavan.skydroid;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valvavan.skydroid";
  public static final String BUILD_VARIANT = "storeRelease";
  public static final String FLAVOR_ABI_VARIANT = "externalArmV7";
  public static final int VERSION_CODE = 438;
  public static final String VERSION_NAME = "1.1.38";
  public static final String FLAVOR = "external";
  public static final String ABI = "armV7";
  public static final boolean ANALYTICS_ENABLED = false;
  public static final int UPLOAD_BATCH_SIZE = 2000;
  public static final String GOOGLE_PROJECT_NUMBER = "YOUR_GOOGLE_PROJECT_NUMBER";
  public static final String GOOGLE_SERVER_CLIENT_ID = "YOUR_GOOGLE_SERVER_CLIENT_ID";
  public static final String HOCKEYAPP_ID = "00000000000000000000000000000000";
  public static final boolean CRASH_REPORTING_ENABLED = false;
  public static final String MEDIA_AUTHORITY = "com.valvavan.media";
}

package valvavan.api;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "valvavan.api";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "armV7";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}

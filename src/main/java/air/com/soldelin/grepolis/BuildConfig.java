package air.com.soldelin.grepolis;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "air.com.soldelin.grepolis";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2279004;
  public static final String VERSION_NAME = "2.279.4";
}

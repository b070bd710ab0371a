package nl.garnerio.spa;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "nl.garnerio.spa.v21ip";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "productionv21ip";
  public static final int VERSION_CODE = 3050299;
  public static final String VERSION_NAME = "3.5.2";
  public static final boolean NO_SONARSOUND = false;
  public static final boolean SMSINBOX = false;
  public static final boolean WIFIONLY = true;
}

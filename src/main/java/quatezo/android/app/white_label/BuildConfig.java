package quatezo.android.app.white_label;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "quatezo.android.app.examplecorp";
  public static final String BUILD_TYPE = "QuateZoUC";
  public static final int VERSION_CODE = 7550;
  public static final String VERSION_NAME = "7.5.5 Build 53673";
}

package glass.xrai.subtitles.leion;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "glass.xrai.subtitles.leion";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10000027;
  public static final String VERSION_NAME = "20240412.10000027";
}

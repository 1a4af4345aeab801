package eu.vellezo.nebo;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "eu.vellezo.nebo";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.4.2";
  public static final int VERSION_CODE = 18;
  public static final String SITE = "https://site.example";
  public static final int APP_VERSION = 18;
}

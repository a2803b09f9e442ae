package app.evolve.learning;

public final class BuildConfig {
  public static final String APPLICATION_ID = "app.evolve.learning";
  public static final String BUILD_TYPE = "apkDistribution";
  public static final boolean DEBUG = false;
  public static final String APK_UPDATE_MANIFEST_URL = "https://updates.example/latest-evolve-beta.json";
  public static final int VERSION_CODE = 1024;
  public static final String VERSION_NAME = "0.1.0";
}

package lt.telbenex.axtools;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "lt.telbenex.axtools";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "legacy";
  public static final int VERSION_CODE = 47;
  public static final String VERSION_NAME = "1.23.0";
  public static final boolean SELF_UPDATE_ENABLED = true;
  public static final String UPDATE_CHANNEL = "legacy";
}

package ie.garvevo.chat.messenger;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ie.garvevo.chat.messenger";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 36;
  public static final String VERSION_NAME = "1.3.35";
  public static final String ACCOUNT_URL = "https://accounts.example";
  public static final boolean IDENTITY_LAB = false;
}

package ir.ralvanex.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ir.ralvanex.app";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "3.0.0";
    public static final int VERSION_CODE = 15;
    public static final String DEFAULT_SERVER_URL = "";
}

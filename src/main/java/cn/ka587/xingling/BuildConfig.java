package cn.ka587.xingling;

public final class BuildConfig {
    public static final String APP_BASE_URL = "https://app.example";
    public static final String APP_API_BASE_URL = "https://api.example";

    public static final String APP_MEDIA_BASE_URL = "https://api.example";

    public static final String APP_CONFIG_URL = APP_API_BASE_URL + "/api/mobile-app/config";

    public static final int VERSION_CODE = 731;
    public static final String VERSION_NAME = "1.5.610";
    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "cn.ka587.xingling";
    public static final boolean DEBUG = false;
}

package top.belretix.ajhir;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "android.new.app.ihello";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "2.3.0";
    public static final String API_ORIGIN = System.getProperty("ajhir.apiOrigin", "https://backend.example");
    public static final String FRONTEND_URL = "https://frontend.example";
    public static final boolean FCM_ENABLED = true;
}

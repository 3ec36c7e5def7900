/*
 * Holds the API endpoint paths plus the host, application id and application key used by the SDK,
 * reading the last three from config.properties once when the class is first loaded.
 */
package cn.ixritec.xcloud.openapi.sdk.thirdcloud;

public class ConfigUtils {
    public final static String AUTH_URI = "/v1/thirdcloud/user/auth";
    public final static String BIND_URI = "/v1/thirdcloud/device/bind";
    public final static String UNBIND_URI = "/v1/thirdcloud/device/unbind";
    public final static String OPT_URI = "/v1/thirdcloud/device/control";
    public final static String QUERY_URI = "/v1/thirdcloud/device/query";
    public final static String DEVICES_URI = "/v1/thirdcloud/device/list";
    public final static String POST_URI = "/v1/thirdcloud/device/status";
    public final static String VALIDATE_URI = "/v1/thirdcloud/user/validate";
    public final static String RESET_URI = "/v1/thirdcloud/device/reset";

    /**
     * Prepended directly to each path in RespCallable, and every path starts with a slash.
     */
    public static String HOST = "";

    public static String APPLICATION_ID = "";

    public static String APPLICATION_KEY = "";

    static {
        PropertyConfig resourceBundle = new PropertyConfig("config.properties", ConfigUtils.class);
        HOST = resourceBundle.getProperty("server.host");
        // A missing or empty server.host falls back to the built-in default, but the id and key
        // below get no such fallback.
        if(null == HOST || "".equals(HOST)){
            HOST = "https://openapi.cloudservice.example";
        }
        APPLICATION_ID = resourceBundle.getProperty("application.id");
        APPLICATION_KEY = resourceBundle.getProperty("application.key");
    }
}

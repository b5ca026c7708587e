// Stand-in for the push SDK's JCoreInterface (cn.jiguang.api), which cannot be had here.
package cn.jiguang.api;

public class JCoreInterface {
    /** The app key the app is registered under with the push and IM services. */
    private static final String APP_KEY = "mayijingbang";

    public static String getAppKey() {
        return APP_KEY;
    }
}

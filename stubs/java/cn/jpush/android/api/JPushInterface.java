package cn.jpush.android.api;

import android.content.Context;

import cn.jiguang.api.JCoreInterface;

import java.util.Set;

/**
 * Stand-in for the JPush push SDK's entry point (cn.jpush.android.api.JPushInterface), which is not served here.
 * There is no push server: init only hands the context to JCoreInterface, the other calls do nothing.
 */
public class JPushInterface {

    public static void requestPermission(Context context) {
    }

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
        JCoreInterface.init(context);
    }

    /**
     * Sets no tags and never answers, unlike JPush, which reports to a JPushMessageReceiver.
     */
    public static void setTags(Context context, int sequence, Set<String> tags) {
    }
}

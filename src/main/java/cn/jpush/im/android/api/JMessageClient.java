package cn.jpush.im.android.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Public entry point of the IM client layer.
 */
public class JMessageClient {

    private static boolean debugMode;
    private static Context context;
    private static final List<Object> eventReceivers = new ArrayList<>();

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static void registerEventReceiver(Object receiver) {
        synchronized (eventReceivers) {
            eventReceivers.add(receiver);
        }
    }
}

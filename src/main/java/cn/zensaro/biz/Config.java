/*
 * Static settings shared by the whole IM layer; the host and timeout have defaults, while both
 * ports start at 0.
 */
package cn.zensaro.biz;

import android.content.Context;

/**
 * Settings of the IM layer, set up by JMessageClient.init.
 */
public final class Config {
    public static Context context;
    public static float density = 1f;
    public static String processorName;
    public static int processorMode;

    /** Host of the IM server, the port of its command socket and the port of its HTTP side. */
    public static String imHost = "127.0.0.1";
    public static int imPort;
    public static int imHttpPort;
    /** Milliseconds a command waits for the IM server's reply. */
    public static long imTimeout = 15000;

    /** The URL of a path (with its query) on the IM server's HTTP side. */
    public static String imHttpUrl(String path) {
        // The path is appended directly after the port, so it must start with a slash.
        return "http://" + imHost + ":" + imHttpPort + path;
    }
}

/*
 * Static wrapper over android.util.Log. Verbose, debug and info lines are dropped unless
 * setDebugMode(true) was called. Warn, error, critical and logException always write, and all
 * three of critical, error and logException write at error level.
 */
package cn.zensaro.common.log;

import android.util.Log;

/**
 * Log of the IM layer; debug, info and log lines are written only in debug mode.
 */
public final class Logger {
    /**
     * volatile so that a change made on one thread is seen by logging calls on other threads
     * without locking.
     */
    private static volatile boolean debugMode;

    public static void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    public static void log(String tag, String msg) {
        if (debugMode) {
            Log.v(tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (debugMode) {
            Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (debugMode) {
            Log.i(tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    /**
     * Writes at the same error level as error; only the method name differs.
     */
    public static void critical(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logException(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}

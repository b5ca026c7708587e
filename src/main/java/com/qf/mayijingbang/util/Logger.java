/*
 * Writes info, debug and error lines to Android's log under the AppConstants tag; String.valueOf
 * turns a null message into "null" instead of failing.
 */
package com.qf.mayijingbang.util;

import android.util.Log;

import com.qf.mayijingbang.base.AppConstants;

/**
 * The app's log, under one tag.
 */
public class Logger {

    public static void info(String msg) {
        Log.i(AppConstants.TAG, String.valueOf(msg));
    }

    public static void debug(String msg) {
        Log.d(AppConstants.TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(AppConstants.TAG, String.valueOf(msg));
    }
}

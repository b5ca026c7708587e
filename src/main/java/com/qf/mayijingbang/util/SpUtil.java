/*
 * Reads and writes one private preferences file: put and get pick the stored type from the class
 * of the value or default, and saveObject and getUserInfo move whole objects as JSON text. Every
 * write goes through apply, so new values can be read back at once while the disk write happens
 * later. clear empties the whole file.
 */
package com.qf.mayijingbang.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.qf.mayijingbang.bean.UserInfoBean;

/**
 * The app's settings in one SharedPreferences file. Objects are kept as Gson JSON; "USER_INFO" holds the
 * signed-in user.
 */
public class SpUtil {

    private static final String FILE_NAME = "mayijingbang";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores a Boolean as boolean, an Integer as int, anything else as its text.
     */
    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            // Every other type is kept as its text: a Long 5 becomes "5", and a null value becomes
            // the text "null".
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }

    /**
     * Reads the value stored by put, of the type of the default.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(Context context, String key, T defaultValue) {
        SharedPreferences sp = prefs(context);
        if (defaultValue instanceof Boolean) {
            return (T) Boolean.valueOf(sp.getBoolean(key, (Boolean) defaultValue));
        } else if (defaultValue instanceof Integer) {
            return (T) Integer.valueOf(sp.getInt(key, (Integer) defaultValue));
        }
        // Any default other than a Boolean or Integer reads text. After put(ctx, "n", 5L),
        // get(ctx, "n", 0L) returns the String "5" through the unchecked cast, and the failure
        // shows only when the caller uses it as a Long.
        return (T) sp.getString(key, defaultValue == null ? null : defaultValue.toString());
    }

    public static void saveObject(Context context, Object object, String key) {
        prefs(context).edit().putString(key, new Gson().toJson(object)).apply();
    }

    /**
     * The user stored under key, or null when none is stored.
     */
    public static UserInfoBean getUserInfo(Context context, String key) {
        String json = prefs(context).getString(key, null);
        if (json == null) {
            return null;
        }
        // Returns the user under any key; saveObject must have written the same type there.
        return new Gson().fromJson(json, UserInfoBean.class);
    }

    public static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }
}

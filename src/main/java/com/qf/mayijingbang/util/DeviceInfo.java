/*
 * Static reads of Build fields, resources and secure settings, combined by getDeviceInfo into one
 * JSON string together with AppUtil's version code.
 */
package com.qf.mayijingbang.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONObject;

/**
 * Facts about the device.
 */
public class DeviceInfo {

    /**
     * The device description sent with a login: model, brand, system, app version and device id, as JSON.
     */
    public static String getDeviceInfo(Context context) {
        try {
            JSONObject info = new JSONObject();
            info.put("model", Build.MODEL);
            info.put("brand", Build.BRAND);
            info.put("system", "Android " + Build.VERSION.RELEASE);
            info.put("appVersion", AppUtil.getVersionCode(context));
            // If ANDROID_ID is null, org.json's put removes the key, so the JSON simply lacks
            // deviceId.
            info.put("deviceId", getDeviceUniqueId(context));
            return info.toString();
        } catch (Exception e) {
            // Any failure still yields valid JSON, an empty object.
            return "{}";
        }
    }

    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        // Looks up the system's own dimension by name; a device without that resource gives id 0,
        // and 0 px is returned.
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static String getDeviceUniqueId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}

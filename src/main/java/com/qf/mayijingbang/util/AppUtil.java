/*
 * Thin wrappers over PackageManager that turn lookup failures into plain values: 0 for an unknown
 * version, false for a missing package, and no action when a package has no launch intent.
 */
package com.qf.mayijingbang.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Facts about installed apps, and starting them.
 */
public class AppUtil {

    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        try {
            // versionCode is the int form that newer systems mark deprecated, hence the
            // suppression.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openApp(Context context, String packageName) {
        // Null when the package is missing or has no launcher activity, in which case the method
        // does nothing.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Readies the payment SDK before a payment. pay.AlipayHelper carries no SDK here, so there is nothing to ready.
     */
    public static void prepareAlipay(Context context) {
    }
}

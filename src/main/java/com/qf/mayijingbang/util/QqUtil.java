/*
 * Reports whether the mobile QQ package is installed, via AppUtil.
 */
package com.qf.mayijingbang.util;

import android.content.Context;

public class QqUtil {

    public static boolean isQqInstalled(Context context) {
        return AppUtil.isAppInstalled(context, "com.tencent.mobileqq");
    }
}

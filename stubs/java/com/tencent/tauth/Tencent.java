package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the QQ SDK's com.tencent.tauth.Tencent (the QQ SDK is not served here). Sharing needs the QQ app,
 * which this stand-in cannot talk to: shareToQQ answers the listener that QQ is not installed, and no QQ result
 * ever comes back through onActivityResult.
 */
public class Tencent {

    public static final int ERROR_QQ_NOT_INSTALLED = -6;

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        listener.onError(new UiError(ERROR_QQ_NOT_INSTALLED, "未安装QQ", "appId " + appId));
    }

    /**
     * Hands a QQ result to the listener; returns false as no QQ result exists here.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}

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

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        listener.onError(new UiError("未安装QQ"));
    }

    /**
     * Hands a QQ result to the listener; returns false as no QQ result exists here.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}

package com.duoyou.ad.openapi;

import android.content.Context;
import android.widget.Toast;

/**
 * Stand-in for the Duoyou ad SDK's com.duoyou.ad.openapi.DyAdApi (not served here). It keeps the app id it is given;
 * the ad list lives on the SDK's servers, so jumpAdList only tells the user that it is not available.
 */
public class DyAdApi {

    private static final DyAdApi instance = new DyAdApi();

    private String appId;

    public static DyAdApi getDyAdApi() {
        return instance;
    }

    public void setOAID(Context context, String oaid) {
    }

    public void init(String appId, String appSecret) {
        this.appId = appId;
    }

    public void jumpAdList(Context context, String userId, int type) {
        String text = appId == null ? "广告未初始化" : "广告列表暂不可用";
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}

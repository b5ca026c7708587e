package com.qf.mayijingbang.network;

/**
 * 网络请求结果的统一接口
 */
public interface ResultCallback {

    //请求成功
    void onSuccess(String result);

    //请求失败
    void onFailure(String msg);
}

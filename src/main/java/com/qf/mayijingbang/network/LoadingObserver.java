package com.qf.mayijingbang.network;

import android.content.Context;
import android.text.TextUtils;

import c.a.u.a_2;

import com.qf.mayijingbang.util.ToastUtil;
import com.qf.mayijingbang.view.CustomLoading;

import e.e0;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

/**
 * 网络请求的观察者类，默认展示加载对话框
 */

public class LoadingObserver extends a_2<e0> implements CallbackMarker {

    private ResultCallback callback;
    private Context context;

    private boolean showLoading = true;
    private CustomLoading loadingDialog;

    public LoadingObserver(ResultCallback callback) {
        this.callback = callback;
    }

    public LoadingObserver(ResultCallback callback, Context context, boolean showLoading) {
        this.callback = callback;
        this.context = context;
        loadingDialog = new CustomLoading(context);
        this.showLoading = showLoading;
    }

    /**
     * 销毁对话框
     */
    private void dismissLoading() {
        if (showLoading) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }
    }

    private void showLoadingDialog() {
        if (showLoading) {
            if (loadingDialog != null) {
                loadingDialog.show();
            }
        }
    }

    @Override
    public void a() {

        showLoadingDialog();
    }

    @Override
    public void onComplete() {

        dismissLoading();
        loadingDialog = null;
    }

    @Override
    public void onError(Throwable e) {

        try {
            if (e instanceof SocketTimeoutException) {

                //请求超时，不做处理
            } else if (e instanceof ConnectException) {

                //网络连接超时
                ToastUtil.makeToast(context, "网络连接超时", 0, true).show();
                callback.onFailure("网络连接超时");
            } else if (e instanceof SSLHandshakeException) {

                //安全证书异常
                ToastUtil.makeToast(context, "安全证书异常", 0, true).show();
                callback.onFailure("安全证书异常");
            } else if (e instanceof h.h_2) {
                //请求失败异常

                int resultCode = ((h.h_2) e).code();
                if (resultCode == 504) {
                    ToastUtil.makeToast(context, "网络异常，请检查您的网络状态", 0, true).show();
                    callback.onFailure("网络异常，请检查您的网络状态");
                } else if (resultCode == 404) {
                    ToastUtil.makeToast(context, "请求的地址不存在", 0, true).show();
                    callback.onFailure("请求的地址不存在");
                } else {
                    ToastUtil.makeToast(context, "请求失败 : " + resultCode, 0, true).show();
                    callback.onFailure("请求失败");
                }
            } else if (e instanceof UnknownHostException) {
                ToastUtil.makeToast(context, "域名解析失败", 0, true).show();
                callback.onFailure("域名解析失败");
            } else {
                ToastUtil.makeToast(context, "error:" + e.getMessage(), 0, true).show();
                callback.onFailure("error:" + e.getMessage());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            dismissLoading();
            loadingDialog = null;
        }
    }

    @Override
    public void onNext(e0 e0) {

        try {
            String result = e0.string();
            if (!TextUtils.isEmpty(result)) {
                callback.onSuccess(result);
            } else {
                callback.onFailure("请求失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Adapts an RxJava request to ResultCallback. onNext reads the whole response body as text and
 * passes it to onSuccess, while onError turns the exception into a toast and an onFailure message.
 * A loading dialog exists only with the three-argument constructor; it is shown on start,
 * dismissed on complete or error, and then dropped. After one request ends the dialog reference is
 * null, so a reused instance shows no dialog.
 */
package com.qf.mayijingbang.network;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import io.reactivex.observers.DisposableObserver;

import com.qf.mayijingbang.util.ToastUtil;
import com.qf.mayijingbang.view.CustomLoading;

import okhttp3.ResponseBody;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import retrofit2.HttpException;

/**
 * 网络请求的观察者类，默认展示加载对话框
 */

public class LoadingObserver extends DisposableObserver<ResponseBody> implements CallbackMarker {

    private ResultCallback callback;
    /**
     * Null with the one-argument constructor, and passed to ToastUtil as it is.
     */
    private Context context;

    /**
     * True by default, but the one-argument constructor creates no dialog, so nothing is shown.
     */
    private boolean showLoading = true;
    private CustomLoading loadingDialog;

    public LoadingObserver(ResultCallback callback) {
        this.callback = callback;
    }

    public LoadingObserver(ResultCallback callback, Context context, boolean showLoading) {
        this.callback = callback;
        this.context = context;
        // The dialog is created even when showLoading is false, in which case it is never shown.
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
    public void onStart() {

        showLoadingDialog();
    }

    @Override
    public void onComplete() {

        dismissLoading();
        // Clearing the reference stops the observer from holding the dialog and its context after
        // the request.
        loadingDialog = null;
    }

    @Override
    public void onError(Throwable e) {

        // Exception types are tested in turn, and the toast text matches the callback message,
        // except for other HTTP codes. There only the toast carries the code: a 500, for example,
        // shows '请求失败 : 500' but reports '请求失败'.
        try {
            if (e instanceof SocketTimeoutException) {

                //请求超时
                ToastUtil.makeText(context, "请求超时", Toast.LENGTH_SHORT, true).show();
                callback.onFailure("请求超时");
            } else if (e instanceof ConnectException) {

                //网络连接超时
                ToastUtil.makeText(context, "网络连接超时", Toast.LENGTH_SHORT, true).show();
                callback.onFailure("网络连接超时");
            } else if (e instanceof SSLHandshakeException) {

                //安全证书异常
                ToastUtil.makeText(context, "安全证书异常", Toast.LENGTH_SHORT, true).show();
                callback.onFailure("安全证书异常");
            } else if (e instanceof HttpException) {
                //请求失败异常

                int resultCode = ((HttpException) e).code();
                if (resultCode == 504) {
                    ToastUtil.makeText(context, "网络异常，请检查您的网络状态", Toast.LENGTH_SHORT, true).show();
                    callback.onFailure("网络异常，请检查您的网络状态");
                } else if (resultCode == 404) {
                    ToastUtil.makeText(context, "请求的地址不存在", Toast.LENGTH_SHORT, true).show();
                    callback.onFailure("请求的地址不存在");
                } else {
                    ToastUtil.makeText(context, "请求失败 : " + resultCode, Toast.LENGTH_SHORT, true).show();
                    callback.onFailure("请求失败");
                }
            } else if (e instanceof UnknownHostException) {
                ToastUtil.makeText(context, "域名解析失败", Toast.LENGTH_SHORT, true).show();
                callback.onFailure("域名解析失败");
            } else {
                ToastUtil.makeText(context, "error:" + e.getMessage(), Toast.LENGTH_SHORT, true).show();
                callback.onFailure("error:" + e.getMessage());
            }
        } catch (Exception ex) {
            // A failure inside the toast or callback is only printed; the finally block still
            // closes the dialog.
            ex.printStackTrace();
        } finally {
            dismissLoading();
            loadingDialog = null;
        }
    }

    @Override
    public void onNext(ResponseBody responseBody) {

        try {
            // string() reads the body once. An empty body counts as a failure.
            String result = responseBody.string();
            if (!TextUtils.isEmpty(result)) {
                callback.onSuccess(result);
            } else {
                callback.onFailure("请求失败");
            }
        } catch (Exception e) {
            // Also catches exceptions thrown by the callback's onSuccess, so a callback can see
            // onSuccess and then onFailure for the same response.
            e.printStackTrace();
            callback.onFailure("请求失败");
        }
    }
}

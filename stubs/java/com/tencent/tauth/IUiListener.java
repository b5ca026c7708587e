package com.tencent.tauth;

/**
 * Stand-in for the QQ SDK's com.tencent.tauth.IUiListener (the QQ SDK is not served here): the result of a QQ call.
 */
public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}

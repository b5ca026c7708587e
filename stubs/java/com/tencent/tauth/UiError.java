package com.tencent.tauth;

/**
 * Stand-in for the QQ SDK's com.tencent.tauth.UiError (the QQ SDK is not served here): why a QQ call failed.
 */
public class UiError {

    public String errorMessage;

    /**
     * Message only; the SDK's UiError also has errorCode and errorDetail.
     */
    public UiError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}

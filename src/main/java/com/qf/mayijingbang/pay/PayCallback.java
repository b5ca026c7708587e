/*
 * Reports one payment either as a result string or as an error message.
 */
package com.qf.mayijingbang.pay;

/**
 * The outcome of a payment, on the main thread.
 */
public interface PayCallback {

    void onSuccess(String result);

    void onError(String msg);
}

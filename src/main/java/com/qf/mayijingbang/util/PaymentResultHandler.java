/*
 * A PayCallback holding the order request's callback and the pay-confirm popup. Both outcomes
 * dismiss the popup first; success then broadcasts on the default EventBus and shows a toast,
 * while failure hands the message to the order callback.
 */
package com.qf.mayijingbang.util;

import com.qf.mayijingbang.bean.EventBean;
import com.qf.mayijingbang.network.ResultCallback;
import com.qf.mayijingbang.pay.PayCallback;
import com.qf.mayijingbang.ui.CompletionCallback;

import org.greenrobot.eventbus.EventBus;

/**
 * Ends a recharge: closes the pay popup; paid posts event 6 (the personal centre reloads) and toasts, unpaid goes
 * back to the order request's callback, which toasts the error.
 */
public class PaymentResultHandler implements PayCallback {

    private final ResultCallback orderCallback;
    private final CompletionCallback payDialog;

    public PaymentResultHandler(ResultCallback orderCallback, CompletionCallback payDialog) {
        this.orderCallback = orderCallback;
        this.payDialog = payDialog;
    }

    @Override
    public void onSuccess(String result) {
        payDialog.dismiss();
        EventBus.getDefault().post(new EventBean<>(6));
        ToastUtil.makeSuccessToast(null, "支付成功").show();
    }

    @Override
    public void onError(String msg) {
        payDialog.dismiss();
        // The failure path reuses the order request's error handling, so no toast is shown here.
        orderCallback.onFailure(msg);
    }
}

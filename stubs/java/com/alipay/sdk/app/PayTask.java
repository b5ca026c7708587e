package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay SDK's com.alipay.sdk.app.PayTask (the SDK is not on Maven Central). No payment service
 * can be reached here, so every order is answered unpaid: resultStatus "4000" (the order was not paid).
 */
public class PayTask {

    public PayTask(Activity activity) {
    }

    /**
     * Pays the signed order string; blocks, so it is called off the main thread. The answer carries resultStatus,
     * memo and result, as the SDK's does.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        // showPayLoading is ignored, while the Alipay SDK shows a loading screen when it is true.
        Map<String, String> answer = new HashMap<>();
        answer.put("resultStatus", "4000");
        answer.put("memo", orderInfo == null || orderInfo.isEmpty() ? "订单信息错误" : "支付未完成");
        answer.put("result", "");
        return answer;
    }
}

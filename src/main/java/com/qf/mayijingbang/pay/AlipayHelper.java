/*
 * pay builds and signs the order string from the app id, key, notify URL and OrderInfo, then hands
 * it to payByOrderString, which can also be called directly with an order string signed elsewhere.
 * payByOrderString runs the blocking PayTask.payV2 on a new thread and posts the answer back
 * through runOnUiThread. If building or signing fails, onError is called at once on the calling
 * thread and no payment starts.
 */
package com.qf.mayijingbang.pay;

import android.app.Activity;
import android.util.Base64;

import com.alipay.sdk.app.PayTask;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The app's wrapper around the Alipay SDK: signs an app-pay order with the merchant key and hands the order
 * string to the SDK's PayTask on a worker thread. The callback comes on the main thread; resultStatus "9000" is
 * paid, anything else is not.
 */
public class AlipayHelper {

    public static void pay(Activity activity, String appId, boolean rsa2, String rsaPrivate, String notifyUrl,
                           OrderInfo order, PayCallback callback) {
        String orderString;
        try {
            orderString = buildOrderString(appId, rsa2, rsaPrivate, notifyUrl, order);
        } catch (Exception e) {
            callback.onError("证书不正确");
            return;
        }
        payByOrderString(activity, orderString, callback);
    }

    public static void payByOrderString(Activity activity, String orderString, PayCallback callback) {
        // A separate thread because payV2 blocks until the payment UI finishes; on the main thread
        // it would freeze the UI.
        new Thread(() -> {
            Map<String, String> answer = new PayTask(activity).payV2(orderString, true);
            activity.runOnUiThread(() -> {
                // A missing resultStatus counts as a failure and passes memo, which may be null,
                // to onError.
                if ("9000".equals(answer.get("resultStatus"))) {
                    callback.onSuccess(answer.get("result"));
                } else {
                    callback.onError(answer.get("memo"));
                }
            });
        }).start();
    }

    /**
     * The request parameters in key order, URL-encoded, followed by the RSA (SHA1) or RSA2 (SHA256) signature of
     * their unencoded form. rsaPrivate is a Base64 PKCS#8 key.
     */
    private static String buildOrderString(String appId, boolean rsa2, String rsaPrivate, String notifyUrl,
                                           OrderInfo order) throws Exception {
        // TreeMap keeps the keys sorted, which gives the ascending order the signature is computed
        // over: app_id, biz_content, charset, method, notify_url, sign_type, timestamp, version.
        Map<String, String> params = new TreeMap<>();
        params.put("app_id", appId);
        // biz_content is a JSON string nested as one parameter value and encoded as a whole below;
        // a null order field is left out, because JSONObject.put removes a key given null.
        params.put("biz_content", new JSONObject().put("out_trade_no", order.orderNo).put("total_amount", order.amount)
                .put("subject", order.subject).put("body", order.company).put("product_code", "QUICK_MSECURITY_PAY").toString());
        params.put("charset", "utf-8");
        params.put("method", "alipay.trade.app.pay");
        params.put("notify_url", notifyUrl);
        params.put("sign_type", rsa2 ? "RSA2" : "RSA");
        // Locale.US keeps Western digits whatever the device's locale; the time zone is the
        // device's.
        params.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        params.put("version", "1.0");

        StringBuilder content = new StringBuilder();
        StringBuilder encoded = new StringBuilder();
        // Builds two strings in the same order with the same separators: content with raw values
        // for signing, and encoded with URL-encoded values for sending. For example, charset=utf-8
        // is the same in both, but a notify URL's ':' and '/' appear as %3A and %2F only in
        // encoded.
        for (Map.Entry<String, String> param : params.entrySet()) {
            // The separator is empty only before the first pair, so neither string starts with
            // '&'.
            String sep = content.length() == 0 ? "" : "&";
            content.append(sep).append(param.getKey()).append('=').append(param.getValue());
            encoded.append(sep).append(param.getKey()).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        Signature signature = Signature.getInstance(rsa2 ? "SHA256withRSA" : "SHA1withRSA");
        // rsaPrivate is decoded from Base64 into a PKCS#8 spec; a bad key throws here, and pay
        // reports onError.
        signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.decode(rsaPrivate, Base64.DEFAULT))));
        signature.update(content.toString().getBytes("UTF-8"));
        // The signature bytes become Base64 without line breaks, then are URL-encoded, since
        // Base64 can contain '+', '/' and '='.
        return encoded + "&sign=" + URLEncoder.encode(Base64.encodeToString(signature.sign(), Base64.NO_WRAP), "UTF-8");
    }
}

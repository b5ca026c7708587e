/*
 * WeChat intents go through the app's shared wxApi, which calls onReq or onResp back on this
 * activity. A successful authorisation is exchanged through ApiHelper behind a LoadingObserver. A
 * returned token is posted on EventBus, and every path ends by finishing the activity.
 */
package com.qf.mayijingbang.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.qf.mayijingbang.base.BaseApplication;
import com.qf.mayijingbang.bean.EventBean;
import com.qf.mayijingbang.bean.WeChatBean;
import com.qf.mayijingbang.network.ApiHelper;
import com.qf.mayijingbang.network.LoadingObserver;
import com.qf.mayijingbang.network.ResultCallback;
import com.qf.mayijingbang.util.ToastUtil;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * WeChat opens this screen (by the SDK's convention, package.wxapi.WXEntryActivity) with its answer to a request
 * of the app. The code of an authorisation is traded for a token, which goes to the login screen as EventBean 1.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent returns false for an intent it cannot handle, and then the screen closes at
        // once.
        if (!BaseApplication.wxApi.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the intent being handled.
        setIntent(intent);
        BaseApplication.wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only a successful login authorisation goes on. Any other response, including one the
        // user refused or cancelled, closes without a message.
        if (resp.getType() != ConstantsAPI.COMMAND_SENDAUTH || resp.errCode != BaseResp.ErrCode.ERR_OK) {
            finish();
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("appid", "YOUR_WECHAT_APP_ID");
        params.put("secret", "YOUR_WECHAT_APP_SECRET");
        // The cast holds because the check above lets only SendAuth responses reach this line.
        params.put("code", ((SendAuth.Resp) resp).code);
        params.put("grant_type", "authorization_code");
        ApiHelper.getWeChatToken(params, new LoadingObserver(new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                WeChatBean bean = new Gson().fromJson(result, WeChatBean.class);
                // A reply without an access token counts as a failure and shows an error toast
                // instead of posting an event.
                if (TextUtils.isEmpty(bean.getAccess_token())) {
                    ToastUtil.error(WXEntryActivity.this, "微信授权失败").show();
                } else {
                    EventBus.getDefault().post(new EventBean<>(1, bean));
                }
                finish();
            }

            @Override
            public void onFailure(String msg) {
                // A failed request closes without a toast.
                finish();
            }
        }));
    }
}

/*
 * Runs WeChat sign-in without the WeChat app installed. authAnswer sends a SendAuth response
 * through the SDK's MMessageActV2 and captures the activity that this starts, producing the intent
 * WXEntryActivity would receive. The first test follows that intent to the phone binding screen,
 * finishes binding with the SMS code the backend recorded, and checks that the main screen starts
 * and the stored user carries the union id. The second test checks that an unknown code ends with
 * a toast and the entry screen finishing.
 */
package com.qf.mayijingbang.activity;

import static com.qf.mayijingbang.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.qf.mayijingbang.R;
import com.qf.mayijingbang.util.Base64Util;
import com.qf.mayijingbang.util.SpUtil;
import com.qf.mayijingbang.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeChatLoginTest extends ScreenTestSupport {

    /** The intent the WeChat app sends back after the user authorised the app: an auth answer carrying code. */
    private Intent authAnswer(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        resp.state = "app_wechat";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        // send starts an activity instead of returning an intent, so the intent is read back from
        // the application's shadow.
        MMessageActV2.send(app, args);
        return shadowOf(app).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
    }

    @Test
    public void weChatAnswerLeadsToBindingAPhoneThenTheMainScreen() throws Exception {
        LoginActivity login = open(LoginActivity.class, new Intent());
        click(login, R.id.login_wechat_login_icon);
        // No WeChat client exists here, so the button only shows a toast; sign-in continues by
        // opening the entry activity directly.
        assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());

        // wechatCode records the union id and nickname at the backend and returns the code that
        // exchanges for them.
        WXEntryActivity entry = open(WXEntryActivity.class, authAnswer(backend.wechatCode("union-1", "微信小明")));
        Intent bindIntent = started(BindingPhoneNumberActivity.class);
        assertTrue(entry.isFinishing());
        assertEquals("union-1", bindIntent.getStringExtra("unionId"));
        assertEquals("微信小明", bindIntent.getStringExtra("nickname"));

        BindingPhoneNumberActivity bind = open(BindingPhoneNumberActivity.class, bindIntent);
        type(bind, R.id.bind_phone_edit, "13800000010");
        click(bind, R.id.bind_get_code_button);
        // The SMS code arrives asynchronously; the backend keeps the last code per phone number,
        // and the test types that code in.
        await(() -> backend.lastCode("13800000010") != null);
        type(bind, R.id.bind_code_edit, backend.lastCode("13800000010"));
        click(bind, R.id.bind_button);
        started(MainActivity.class);
        assertTrue(bind.isFinishing());
        // Binding also finishes the login screen opened at the start, so no login screen is left
        // under MainActivity.
        assertTrue(login.isFinishing());
        // The stored union id is Base64 encoded, so it is decoded before the comparison.
        assertEquals("union-1", Base64Util.decode(SpUtil.getUserInfo(app, "USER_INFO").getUnionId()));
    }

    @Test
    public void unknownCodeEndsWithAFailureToast() throws Exception {
        WXEntryActivity entry = open(WXEntryActivity.class, authAnswer("no-such-code"));
        // The code exchange completes asynchronously, so the toast is polled for.
        awaitToast("微信授权失败");
        assertTrue(entry.isFinishing());
    }
}

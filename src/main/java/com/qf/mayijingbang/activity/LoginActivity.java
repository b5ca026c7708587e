/*
 * Runs the login screen, which offers two ways in: phone and password, or WeChat authorization
 * followed by a third-party login on the backend. initData registers the activity with the default
 * EventBus before it wires the views, because the WeChat path is asynchronous. loginWithWeChat
 * only sends an auth request, and its result comes back later as an EventBean with tag 1 that
 * carries a WeChatBean, while tag 2 closes the screen. Both paths store a UserInfoBean under the
 * "USER_INFO" key, then open MainActivity when the server status is 1, or FeedbackActivity
 * otherwise.
 */
package com.qf.mayijingbang.activity;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.api.BasicCallback;

import com.google.gson.Gson;
import com.qf.mayijingbang.R;
import com.qf.mayijingbang.base.BaseActivity;
import com.qf.mayijingbang.base.BaseApplication;
import com.qf.mayijingbang.bean.EventBean;
import com.qf.mayijingbang.bean.LoginBean;
import com.qf.mayijingbang.bean.UserInfoBean;
import com.qf.mayijingbang.bean.WeChatBean;
import com.qf.mayijingbang.bean.WeChatUserInfoBean;
import com.qf.mayijingbang.chat.bean.ThirdLoginBean;
import com.qf.mayijingbang.network.ApiHelper;
import com.qf.mayijingbang.network.LoadingObserver;
import com.qf.mayijingbang.network.ResultCallback;
import com.qf.mayijingbang.util.Base64Util;
import com.qf.mayijingbang.util.DeviceInfo;
import com.qf.mayijingbang.util.SpUtil;
import com.qf.mayijingbang.util.ToastUtil;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set when the field is initialized, so it always refers to this activity. The anonymous
     * callbacks below use it because inside them "this" means the callback object.
     */
    private Context context = this;
    private ImageView closeIcon;
    private EditText accountEdit;
    private EditText passwordEdit;
    private TextView loginButton;
    private TextView forgotPwdText;
    private TextView registerText;
    private CheckBox agreementCheckBox;
    private TextView agreementText;
    private ImageView wechatLoginIcon;
    private ImageView otherLoginIcon;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected boolean hasHeader() {
        return false;
    }

    /**
     * Called from initData, so the layout from getLayoutId must already be in place or
     * findViewById finds nothing. Every clickable view is routed to the single onClick below.
     */
    private void initViews() {

        closeIcon = findViewById(R.id.login_close_icon);
        accountEdit = findViewById(R.id.login_account_edit);
        passwordEdit = findViewById(R.id.login_password_edit);
        loginButton = findViewById(R.id.login_login_button);
        forgotPwdText = findViewById(R.id.login_forgot_pwd_text);
        registerText = findViewById(R.id.login_register_text);
        agreementCheckBox = findViewById(R.id.login_agreement_check_box);
        agreementText = findViewById(R.id.login_agreement_text);
        wechatLoginIcon = findViewById(R.id.login_wechat_login_icon);
        otherLoginIcon = findViewById(R.id.login_other_login_icon);


        // The method reference behaves the same as passing this, since the class implements
        // View.OnClickListener.
        closeIcon.setOnClickListener(this::onClick);
        loginButton.setOnClickListener(this::onClick);
        forgotPwdText.setOnClickListener(this::onClick);
        registerText.setOnClickListener(this::onClick);
        agreementText.setOnClickListener(this::onClick);
        wechatLoginIcon.setOnClickListener(this::onClick);
        otherLoginIcon.setOnClickListener(this::onClick);
    }

    private void setRegisterLink() {
        String registerHtml = "还没账号?<u>注册</u>";
        // Html.fromHtml turns the <u> tag into an underline span, so only the register word
        // appears underlined.
        registerText.setText(Html.fromHtml(registerHtml));
    }

    /**
     * 微信登录
     */
    private void loginWithWeChat() {
        // Without the WeChat client there is nothing to send the auth request to, so the user gets
        // a toast and no request is made.
        if (!BaseApplication.wxApi.isWXAppInstalled()) {
            Toast.makeText(this, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo"; //用于获得用户的唯一id来进行登录
        // WeChat returns the state value unchanged with the auth response.
        req.state = "app_wechat";

        // sendReq returns at once. This class receives the outcome only when an EventBean with tag
        // 1 is posted to onEvent.
        BaseApplication.wxApi.sendReq(req);
    }

    @Override
    public void onClick(View v) {
        // A view id with no matching case does nothing.
        switch (v.getId()) {
            case R.id.login_close_icon:
                exitWithAnimation();
                break;
            case R.id.login_login_button:
                //账号密码登录
                String account = accountEdit.getText().toString();
                String pwd = passwordEdit.getText().toString();
                // The agreement box is checked before any field validation, so an unchecked box
                // shows the agreement toast even when both fields are empty.
                if (agreementCheckBox.isChecked()) {
                    loginWithAccount(account, pwd);
                } else {
                    ToastUtil.info(context, "请阅读使用协议").show();
                }
                break;
            case R.id.login_forgot_pwd_text:
                //忘记密码
                jumpTo(ForgetPwdActivity.class);
                break;
            case R.id.login_register_text:
                //注册
                jumpTo(RegisterActivity.class);
                break;
            case R.id.login_agreement_text:
                //查看用户协议
                jumpTo(AgreementActivity.class);
                break;
            case R.id.login_wechat_login_icon:
                //微信登录
                loginWithWeChat();
                break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register call in initData. Without it the default EventBus would keep a
        // reference to the destroyed activity and keep delivering events to it.
        EventBus.getDefault().unregister(this);
    }

    /**
     * With the default thread mode, EventBus calls this on the thread that posted the event.
     */
    @Subscribe
    public void onEvent(EventBean eventBean) {
        // Tag 1 carries a finished WeChat authorization and tag 2 closes the screen. Any other tag
        // is ignored.
        if (eventBean.getTag() == 1) {
            // Read once here and captured by the nested callback, which sends it as configInfo to
            // the third-party login.
            String configInfo = DeviceInfo.getDeviceInfo(context);
            //登录登录成功
            WeChatBean bean = (WeChatBean) eventBean.getMsg();

            Map<String, String> params = new HashMap<>();
            params.put("access_token", bean.getAccess_token());
            params.put("openid", bean.getOpenid());
            params.put("lang", "zh_CN");

            //获取用户的unionid来进行登录
            ApiHelper.getWeChatUserInfo(params, new LoadingObserver(new ResultCallback() {
                @Override
                public void onSuccess(String s) {
                    // This bean shadows the outer WeChatBean. Every later bean reference,
                    // including the intent extras and saved fields, uses the WeChat user info.
                    WeChatUserInfoBean bean = new Gson().fromJson(s, WeChatUserInfoBean.class);

                    Map<String, Object> params = new HashMap<>();
                    params.put("unionId", bean.getUnionid());
                    // The same value 1 is stored as thirdPartyType in the saved UserInfoBean, so
                    // the two should stay in step.
                    params.put("thirdPartyType", 1);
                    params.put("nickname", bean.getNickname());
                    params.put("headUrl", bean.getHeadimgurl());
                    params.put("configInfo", configInfo);

                    // Nested inside the first success callback, so the backend login runs only
                    // after the WeChat user info request succeeds.
                    ApiHelper.thirdPartyLogin(params, new LoadingObserver(new ResultCallback() {
                        @Override
                        public void onSuccess(String s) {

                            try {
                                // A parse failure or a null data object throws. The catch below
                                // only prints it, so the user sees nothing.
                                ThirdLoginBean thirdLoginBean = parseJson(s, null, ThirdLoginBean.class);

                                if (thirdLoginBean.getCode() == 200) {
                                    // When a phone binding is needed, nothing is saved and this
                                    // activity stays open. The binding screen receives the
                                    // unionId, userId, nickname and head image instead.
                                    if (thirdLoginBean.getData().isNeedBindPhone()) {
                                        //显示绑定手机号界面
                                        Intent intent = new Intent(context, BindingPhoneNumberActivity.class);
                                        intent.putExtra("unionId", bean.getUnionid());
                                        intent.putExtra("userId", thirdLoginBean.getData().getUserId());
                                        intent.putExtra("nickname", bean.getNickname());
                                        intent.putExtra("headImg", bean.getHeadimgurl());
                                        startActivity(intent);
                                    } else {
                                        //保存用户信息
                                        UserInfoBean infoBean = new UserInfoBean();
                                        infoBean.setToken(thirdLoginBean.getData().getToken());
                                        infoBean.setUserId(thirdLoginBean.getData().getUserId());
                                        // Only the unionId is Base64-encoded before saving. The
                                        // nickname and head URL are stored as received.
                                        infoBean.setUnionId(Base64Util.encode(bean.getUnionid()));
                                        infoBean.setThirdPartyType(1);
                                        infoBean.setNickname(bean.getNickname());
                                        infoBean.setHeadUrl(bean.getHeadimgurl());
                                        // Saved before the status check, so a status other than 1
                                        // still leaves this user info stored.
                                        SpUtil.saveObject(context, infoBean, "USER_INFO");

                                        if (thirdLoginBean.getData().getStatus() == 1) {
                                            //登录成功
                                            JMessageClient.login(thirdLoginBean.getData().getUserId() + "", thirdLoginBean.getData().getUserId() + "", new BasicCallback() {
                                                @Override
                                                public void gotResult(int i, String s) {
                                                    if (i == 0) {
                                                        jumpToAndFinish(MainActivity.class);
                                                    }
                                                }
                                            });

                                            // This runs right after the JMessage login is started,
                                            // without waiting for its result, so the push tags are
                                            // set even if that login later fails.
                                            Set<String> set = new HashSet<>();
                                            set.add(thirdLoginBean.getData().getUserId() + "");
                                            // In JPush's setTags(context, sequence, tags), the
                                            // user id goes in as the sequence number and the tag
                                            // set holds the id as a string.
                                            JPushInterface.setTags(context, thirdLoginBean.getData().getUserId(), set);
                                        } else {
                                            //跳入反馈界面
                                            Intent intent = new Intent(context,FeedbackActivity.class);
                                            // The same taskId "0" and title extras are used on
                                            // both login paths when the status is not 1.
                                            intent.putExtra("taskId","0");
                                            intent.putExtra("title","意见反馈");
                                            startActivity(intent);
                                        }
                                    }

                                } else {
                                    // Any code other than 200 shows the server's msg field as an
                                    // error toast.
                                    ToastUtil.error(context, thirdLoginBean.getMsg()).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(String s) {
                            // The failure text from the request layer is shown as it is.
                            ToastUtil.makeText(context, s, Toast.LENGTH_SHORT).show();
                        }
                    }, context, true));
                }

                @Override
                public void onFailure(String s) {
                    // Failure of the WeChat user info request stops the flow before the backend
                    // login.
                    ToastUtil.makeText(context, s, Toast.LENGTH_SHORT).show();
                }
            }, context, true));

        } else if (eventBean.getTag() == 2) {
            // Closes this screen when an EventBean with tag 2 arrives.
            exitWithAnimation();
        }
    }

    @Override
    protected void initData() {
        // Must be registered before the WeChat auth request can be sent, or the tag 1 result would
        // never reach this activity.
        EventBus.getDefault().register(this);

        initViews();
        setRegisterLink();
    }

    /**
     * 账号密码登录
     */
    private void loginWithAccount(String account, String pwd) {
        // Computed before validation, so it is read even when an empty field ends the method
        // early.
        String configInfo = DeviceInfo.getDeviceInfo(context);
        if (TextUtils.isEmpty(account)) {
            ToastUtil.info(context, "请输入账号", Toast.LENGTH_SHORT, true).show();
            return;
        }

        if (TextUtils.isEmpty(pwd)) {
            ToastUtil.info(context, "请输入密码", Toast.LENGTH_SHORT, true).show();
            return;
        }

        // No trimming is done, so spaces count toward the length. For example "12345" is rejected
        // and "123456" passes.
        if (pwd.length() < 6) {
            ToastUtil.info(context, "密码至少为6位", Toast.LENGTH_SHORT, true).show();
            return;
        }

        Map<String, String> params = new HashMap<>();
        // The account text is sent under the key "phone".
        params.put("phone", account);
        params.put("password", pwd);
        params.put("configInfo", configInfo);
        ApiHelper.login(params, new LoadingObserver(new ResultCallback() {
            @Override
            public void onSuccess(String s) {
                try {
                    LoginBean bean = parseJson(s, null, LoginBean.class);

                    if (bean.getCode() == 200) {
                        //保存用户信息
                        UserInfoBean infoBean = new UserInfoBean();
                        infoBean.setToken(bean.getData().getToken());
                        infoBean.setUserId(bean.getData().getUserId());
                        // Unlike the WeChat path, the account and password are saved here, both
                        // Base64-encoded. The token and user id are stored as returned.
                        infoBean.setLoginAccount(Base64Util.encode(account));
                        infoBean.setPwd(Base64Util.encode(pwd));
                        SpUtil.saveObject(context, infoBean, "USER_INFO");

                        // Unlike the WeChat path, success goes straight to MainActivity with no
                        // JMessage login or push tags. Any other status opens the feedback screen
                        // and leaves this activity open.
                        if (bean.getData().getStatus() == 1) {
                            //登录成功
                            jumpToAndFinish(MainActivity.class);
                        } else {
                            //跳入反馈界面
                            Intent intent = new Intent(context,FeedbackActivity.class);
                            intent.putExtra("taskId","0");
                            intent.putExtra("title","意见反馈");
                            startActivity(intent);
                        }
                    } else {
                        ToastUtil.error(context, bean.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(String s) {

            }
        }, context, true));
    }

}

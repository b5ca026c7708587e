/*
 * Binds a phone number to a third-party account in two requests. sendCode asks for a security
 * code, signed from the phone and a timestamp, and on success starts a 60-second lockout of the
 * get-code button. bind sends the phone, code, intent extras and device info. On a 200 answer,
 * bind stores a new UserInfoBean under USER_INFO, then opens MainActivity and posts EventBean(2)
 * when the returned status is 1, or opens FeedbackActivity otherwise, and closes itself. Both
 * buttons share onClick, which checks the phone first.
 */
package com.qf.mayijingbang.activity;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.qf.mayijingbang.R;
import com.qf.mayijingbang.base.BaseActivity;
import com.qf.mayijingbang.bean.EventBean;
import com.qf.mayijingbang.bean.UserInfoBean;
import com.qf.mayijingbang.bean.BaseBean;
import com.qf.mayijingbang.chat.bean.ThirdLoginBean;
import com.qf.mayijingbang.network.ApiHelper;
import com.qf.mayijingbang.network.LoadingObserver;
import com.qf.mayijingbang.network.ResultCallback;
import com.qf.mayijingbang.util.Base64Util;
import com.qf.mayijingbang.util.DeviceInfo;
import com.qf.mayijingbang.util.SignUtil;
import com.qf.mayijingbang.util.SpUtil;
import com.qf.mayijingbang.util.ToastUtil;
import com.qf.mayijingbang.view.CustomCursorEditText;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 第三方登录绑定手机号: extras unionId, userId (int), nickname, headImg. After binding it goes on as a third-party
 * login; the main screen logs in to IM.
 */
public class BindingPhoneNumberActivity extends BaseActivity implements View.OnClickListener {

    private CustomCursorEditText phoneEdit;
    private CustomCursorEditText codeEdit;
    private TextView getCodeButton;
    private CountDownTimer countDownTimer;
    /**
     * The field initialiser runs during construction, so context is this activity; it is used for
     * toasts, observers and intents.
     */
    private Context context = this;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_binding_phone;
    }

    @Override
    protected boolean hasHeader() {
        showMessage("绑定手机号");
        showEmptyView(v -> exitWithAnimation());
        return true;
    }

    @Override
    protected void initData() {
        phoneEdit = findViewById(R.id.bind_phone_edit);
        codeEdit = findViewById(R.id.bind_code_edit);
        getCodeButton = findViewById(R.id.bind_get_code_button);
        getCodeButton.setOnClickListener(this);
        findViewById(R.id.bind_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The phone is not trimmed, so it is sent as typed; an empty phone stops both buttons
        // before either request.
        String phone = phoneEdit.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.warning(context, "请输入手机号").show();
            return;
        }
        // Any other click is taken to be the bind button, the only other view registered with this
        // listener.
        if (v.getId() == R.id.bind_get_code_button) {
            sendCode(phone);
        } else if (TextUtils.isEmpty(codeEdit.getText().toString())) {
            ToastUtil.warning(context, "请输入验证码").show();
        } else {
            bind(phone, codeEdit.getText().toString());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // countDownTimer stays null until a code has been sent; cancelling it stops ticks from
        // updating the views of a destroyed activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    private void sendCode(String phone) {
        // One timestamp value is both sent and signed, so the two always match.
        long timestamp = System.currentTimeMillis();
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("timestamp", timestamp + "");
        // The signed string is the phone, a fixed string and the timestamp, concatenated in that
        // order.
        params.put("sign", SignUtil.sign(phone + "YOUR_SIGN_SALT" + timestamp));
        ApiHelper.sendSecurityCodeByPhone(params, new LoadingObserver(new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    BaseBean bean = parseJson(result, null, BaseBean.class);
                    // Only code 200 starts the countdown; any other code shows the server message
                    // and leaves the button clickable.
                    if (bean.getCode() == 200) {
                        startCountdown();
                    } else {
                        ToastUtil.info(context, bean.getMsg()).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String msg) {
            }
        }, context, true));
    }

    private void startCountdown() {
        // Clicks are refused until onFinish makes the button clickable again.
        getCodeButton.setClickable(false);
        // 60,000 ms counted down in 1,000 ms ticks.
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division of the remaining milliseconds: e.g. 59,400 ms left shows 59.
                getCodeButton.setText(millisUntilFinished / 1000 + "秒后获取验证码");
            }

            @Override
            public void onFinish() {
                getCodeButton.setText("获取验证码");
                getCodeButton.setClickable(true);
            }
        }.start();
    }

    private void bind(String phone, String code) {
        String unionId = getIntent().getStringExtra("unionId");
        String nickname = getIntent().getStringExtra("nickname");
        String headImg = getIntent().getStringExtra("headImg");
        Map<String, Object> params = new HashMap<>();
        // userId falls back to 0 when the extra is absent or not an int.
        params.put("userId", getIntent().getIntExtra("userId", 0));
        params.put("phone", phone);
        params.put("securityCode", code);
        params.put("unionId", unionId);
        // The same value 1 is stored as thirdPartyType in the saved UserInfoBean below.
        params.put("thirdPartyType", 1);
        params.put("nickname", nickname);
        params.put("headUrl", headImg);
        params.put("configInfo", DeviceInfo.getDeviceInfo(context));
        ApiHelper.bindPhoneThirdParty(params, new LoadingObserver(new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    ThirdLoginBean bean = parseJson(result, null, ThirdLoginBean.class);
                    // A non-200 code shows the message and keeps the screen open for another try.
                    if (bean.getCode() != 200) {
                        ToastUtil.error(context, bean.getMsg()).show();
                        return;
                    }
                    // A new bean built from the answer and the extras is saved under the USER_INFO
                    // key that AppealActivity and FeedbackActivity read back.
                    UserInfoBean infoBean = new UserInfoBean();
                    infoBean.setToken(bean.getData().getToken());
                    infoBean.setUserId(bean.getData().getUserId());
                    // The unionId from the extras is stored through Base64Util.encode, while the
                    // request above sent it unchanged.
                    infoBean.setUnionId(Base64Util.encode(unionId));
                    infoBean.setThirdPartyType(1);
                    infoBean.setNickname(nickname);
                    infoBean.setHeadUrl(headImg);
                    SpUtil.saveObject(context, infoBean, "USER_INFO");
                    // Status 1 opens MainActivity and posts EventBean(2) on the greenrobot default
                    // bus; any other status opens FeedbackActivity instead.
                    if (bean.getData().getStatus() == 1) {
                        jumpTo(MainActivity.class);
                        EventBus.getDefault().post(new EventBean<>(2));
                    } else {
                        Intent intent = new Intent(context, FeedbackActivity.class);
                        // FeedbackActivity reads these three extras: the title for its header,
                        // while taskId "0" and flag "1" go into its submitted params.
                        intent.putExtra("taskId", "0");
                        intent.putExtra("title", "意见反馈");
                        intent.putExtra("flag", "1");
                        startActivity(intent);
                    }
                    // Runs in both branches, so this screen closes after the next one has been
                    // started, with the user info already saved.
                    exitWithAnimation();
                } catch (Exception e) {
                    // Parse or bean errors are only printed, so the screen stays open with no
                    // message.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String msg) {
            }
        }, context, true));
    }
}

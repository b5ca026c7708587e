/*
 * Registers a new account by phone number. Requesting a code first calls checkPhoneStatus to make
 * sure the number is free, then sendSecurityCodeByPhone, and a successful send starts a countdown
 * that locks the phone field and the code button. The register button checks the form locally and
 * calls the register API. It then saves the returned token and user id under USER_INFO, registers
 * and logs in the same user on JMessage, and tags the JPush device with that user id. The Timer
 * thread only posts messages to countdownHandler, so every view change runs on the main thread.
 */
package com.qf.mayijingbang.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.options.RegisterOptionalUserInfo;
import cn.jpush.im.api.BasicCallback;

import com.qf.mayijingbang.R;
import com.qf.mayijingbang.base.BaseActivity;
import com.qf.mayijingbang.base.BaseApplication;
import com.qf.mayijingbang.bean.EventBean;
import com.qf.mayijingbang.bean.RegisterBean;
import com.qf.mayijingbang.bean.UserInfoBean;
import com.qf.mayijingbang.bean.BaseBean;
import com.qf.mayijingbang.common.SensitiveFilter;
import com.qf.mayijingbang.network.ApiHelper;
import com.qf.mayijingbang.network.ResultCallback;
import com.qf.mayijingbang.network.LoadingObserver;
import com.qf.mayijingbang.util.SignUtil;
import com.qf.mayijingbang.util.SpUtil;
import com.qf.mayijingbang.util.ToastUtil;
import com.qf.mayijingbang.util.EditTextUtil;
import com.qf.mayijingbang.util.Base64Util;
import com.qf.mayijingbang.util.ImageUtils;
import com.qf.mayijingbang.view.CustomCursorEditText;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    /**
     * These views are assigned in initViews, so every method that touches them needs initViews
     * (called from initData) to have run first.
     */
    CustomCursorEditText phoneEdit;
    CustomCursorEditText codeEdit;
    TextView getCodeButton;
    CustomCursorEditText passwordEdit;
    CustomCursorEditText confirmPasswordEdit;
    CustomCursorEditText inviteCodeEdit;
    CustomCursorEditText nicknameEdit;
    TextView registerButton;
    TextView loginLinkText;
    /**
     * Seconds left on the code button. startCountdown resets it to 100 before ticks begin and only
     * that timer drives the handler, so the initial 60 is never shown.
     */
    private int countdown = 60;
    /**
     * Non-null only while a countdown runs. stopCountdown cancels and clears it so the next
     * startCountdown can create a fresh one.
     */
    private Timer timer = null;
    private Context context = RegisterActivity.this;

    /**
     * Locks the phone field so the number that received the code cannot be edited. It also greys
     * out the code button and starts a tick once per second. Worked run: countdown becomes 100,
     * the first tick fires at once and shows 99, and the hundredth tick brings it to 0 and calls
     * stopCountdown.
     */
    private void startCountdown() {
        phoneEdit.setFocusable(false);
        phoneEdit.setClickable(false);
        phoneEdit.setFocusableInTouchMode(false);
        countdown = 100;
        getCodeButton.setClickable(false);
        getCodeButton.setTextColor(Color.parseColor("#cacad6"));
        // The null check stops a repeated call from starting a second timer, which would make the
        // label count down twice per second.
        if (timer == null) {
            //如果计时器为空，新建计时器
            timer = new Timer();
            // The TimerTask runs on the Timer's own background thread, so it only sends a message
            // instead of touching views.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    //刷新页面
                    countdownHandler.sendEmptyMessage(0);
                }
            }, 0, 1000);
        }
    }

    //重置状态
    private void stopCountdown() {
        // Undoes everything startCountdown changed. It unlocks the phone field, restores the
        // button label, click and colour, and cancels the timer. It is called from
        // countdownHandler once countdown reaches 0.
        phoneEdit.setFocusable(true);
        phoneEdit.setClickable(true);
        phoneEdit.setFocusableInTouchMode(true);
        getCodeButton.setText("获取验证码");
        getCodeButton.setClickable(true);
        getCodeButton.setTextColor(getResources().getColor(R.color.orange));

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a running timer so no further ticks reach countdownHandler after the activity is
        // destroyed.
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * This is created while the activity is constructed on the main thread, so it handles messages
     * there. Each message takes one second off, then either updates the label or, at 0 or below,
     * ends the countdown.
     */
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            countdown--;
            //当计时不大于0，就重置计时器的状态
            if (countdown <= 0) {
                stopCountdown();
            } else {
                //计时期间展示的文本
                getCodeButton.setText(countdown + "秒后获取验证码");
            }
        }
    };

    /**
     * Binds the form views and routes the three clickable views to onClick. EditTextUtil.setup is
     * applied only to the nickname field.
     */
    private void initViews() {
        phoneEdit = findViewById(R.id.phone_edit);
        codeEdit = findViewById(R.id.code_edit);
        getCodeButton = findViewById(R.id.get_code_button);
        passwordEdit = findViewById(R.id.password_edit);
        confirmPasswordEdit = findViewById(R.id.confirm_password_edit);
        inviteCodeEdit = findViewById(R.id.invite_code_edit);
        nicknameEdit = findViewById(R.id.nickname_edit);
        registerButton = findViewById(R.id.register_button);
        loginLinkText = findViewById(R.id.login_link_text);

        getCodeButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        loginLinkText.setOnClickListener(this);

        EditTextUtil.setup(nicknameEdit);
    }

    /**
     * 设置"已有账号？登录"的文本
     */
    private void setLoginLinkText() {
        // One HTML string renders the prompt in grey and an underlined 登录 in red. The whole
        // TextView is the click target handled in onClick.
        loginLinkText.setText(Html.fromHtml("<font color='#acacab'>已有账号?</font>" + "<font color='#ef3f3f'><u>登录</u></font>"));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 获取验证码
            case R.id.get_code_button:
                checkPhoneAndSendCode(phoneEdit.getText().toString());
                break;
            // 注册
            case R.id.register_button:
                // Fields are read at click time. The checks run in a fixed order, and the first
                // failure shows a warning and returns without any request.
                String phone = phoneEdit.getText().toString();
                String password = passwordEdit.getText().toString();
                String confirmPassword = confirmPasswordEdit.getText().toString();
                String code = codeEdit.getText().toString();
                String nickname = nicknameEdit.getText().toString();
                if (TextUtils.isEmpty(nickname)) {
                    ToastUtil.warning(context, "昵称不能为空").show();
                    return;
                }
                if (nickname.length() < 2) {
                    ToastUtil.warning(context, "昵称至少为两位").show();
                    return;
                }
                // A new filter is built on every click. containsSensitive is called with 2, and a
                // true result blocks registration.
                SensitiveFilter sensitiveFilter = new SensitiveFilter();
                boolean isContain = sensitiveFilter.containsSensitive(nickname, 2);

                if (isContain) {
                    ToastUtil.warning(context, "昵称含有非法字符").show();
                    return;
                }

                if (TextUtils.isEmpty(phone)) {
                    ToastUtil.warning(context, "请输入手机号").show();
                    return;
                }

                if (TextUtils.isEmpty(code)) {
                    ToastUtil.warning(context, "请输入验证码", Toast.LENGTH_SHORT, true).show();
                    return;
                }

                if (TextUtils.isEmpty(password)) {
                    ToastUtil.warning(context, "请输入密码", Toast.LENGTH_SHORT, true).show();
                    return;
                }

                // Length counts chars, so any six characters pass.
                if (password.length() < 6) {
                    ToastUtil.warning(context, "密码至少为6位", Toast.LENGTH_SHORT, true).show();
                    return;
                }

                if (TextUtils.isEmpty(confirmPassword)) {
                    ToastUtil.warning(context, "请输入确认密码", Toast.LENGTH_SHORT, true).show();
                    return;
                }

                if (confirmPassword.length() < 6) {
                    ToastUtil.warning(context, "密码至少为6位", Toast.LENGTH_SHORT, true).show();
                    return;
                }

                // Both fields can pass the length checks and still differ, for example abc123 and
                // abc124, which stops here.
                if (!password.equals(confirmPassword)) {
                    ToastUtil.warning(context, "两次密码不一致", Toast.LENGTH_SHORT, true).show();
                    return;
                }
                // The invite code is optional and is read inside register, so it is not checked
                // here.
                register(phone, code, password, nickname);
                break;
            // 已有账号？登录
            case R.id.login_link_text:
                jumpToAndFinish(LoginActivity.class);
                break;
            default:
                break;
        }
    }

    @Override
    protected boolean hasHeader() {
        // Sets the header title and makes the header's back action open LoginActivity and close
        // this screen, like the login link.
        showMessage("注册");
        showEmptyView(v -> jumpToAndFinish(LoginActivity.class));
        return true;
    }

    @Override
    protected void initData() {
        // Adds this activity to the application's activity list before the views are bound.
        BaseApplication.getInstance().addActivity(this);
        initViews();
        setLoginLinkText();

    }

    /**
     * 发送验证码
     */
    private void sendVerificationCode(String phone) {
        // The request carries the phone, the current epoch millis and a signature. SignUtil.sign
        // computes it over the phone, a fixed string and that same timestamp, so the timestamp
        // sent and the one signed must be one value.
        long timestamp = System.currentTimeMillis();
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("timestamp", timestamp + "");
        String sign = SignUtil.sign(phone + "YOUR_SIGN_SALT" + timestamp);
        params.put("sign", sign);

        ApiHelper.sendSecurityCodeByPhone(params, new LoadingObserver(new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    BaseBean bean = parseJson(result, null, BaseBean.class);
                    // Only code 200 starts the countdown. Any other code leaves the button enabled
                    // and shows the server message.
                    if (bean.getCode() == 200) {
                        startCountdown();
                    } else {
                        ToastUtil.info(context, bean.getMsg(), Toast.LENGTH_SHORT, true).show();
                    }
                } catch (Exception e) {
                    // Parse failures are only logged, so the user gets no feedback and the button
                    // stays usable.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String msg) {
                ToastUtil.error(RegisterActivity.this.context,msg,Toast.LENGTH_SHORT,true).show();
            }
        }, context, true));
    }

    /**
     * 判断手机号
     */
    private void checkPhoneAndSendCode(String phone) {
        // An empty number is rejected locally with no network call.
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.error(this, "请输入手机号", Toast.LENGTH_SHORT, true).show();
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        ApiHelper.checkPhoneStatus(params, new LoadingObserver(new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    int code = json.getInt("code");
                    // Code 200 from checkPhoneStatus means the number is free, and only then is
                    // the SMS requested. Every other code is shown as 手机号已注册.
                    if (code == 200) {
                        sendVerificationCode(phone);
                    } else {
                        ToastUtil.info(context, "手机号已注册").show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String msg) {
            }
        }, context, true));
    }

    /**
     * Sends the validated form with registerType 1 and the invite field as shareUserId, which may
     * be empty. On code 200 it stores the session, then chains JMessage register, avatar update
     * and JMessage login, with loadingDialog shown in between.
     */
    private void register(String phone, String code, String password, String nickname) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("userName", nickname);
        params.put("securityCode", code);
        params.put("registerType", "1");
        params.put("password", password);
        params.put("shareUserId", inviteCodeEdit.getText().toString());

        ApiHelper.register(params, new LoadingObserver(new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    RegisterBean bean = parseJson(result, null, RegisterBean.class);
                    if (bean.getCode() == 200) {
                        //获取该注册用户的账号密码
                        UserInfoBean userInfoBean = new UserInfoBean();
                        userInfoBean.setToken(bean.getData().getToken());
                        userInfoBean.setUserId(bean.getData().getUserId());
                        userInfoBean.setLoginAccount(Base64Util.encode(phone));
                        userInfoBean.setPwd(Base64Util.encode(password));
                        //把该注册用户的账号密码用SpUtil存一下
                        SpUtil.saveObject(context, userInfoBean, "USER_INFO");

                        RegisterOptionalUserInfo info = new RegisterOptionalUserInfo();
                        info.setNickname(nickname);
                        // loadingDialog comes from BaseActivity and may be null, hence the guard.
                        if (loadingDialog != null) {
                            loadingDialog.showLoading("正在登录...");
                        }

                        //调用JMessageClient注册
                        JMessageClient.register(bean.getData().getUserId() + "", bean.getData().getUserId() + "", info, new BasicCallback() {
                            @Override
                            public void gotResult(int i, String s) {
                                // JMessage reports success as 0. Any other code shows its message
                                // and skips the login step.
                                if (i == 0) {
                                    //下载头像
                                    ImageUtils.downloadHeadImage(bean.getData().getUserImg(),context,ImageUtils.getAppDir(context));
                                    //用本地记录中的头像路径更新极光头像
                                    JMessageClient.updateUserAvatar(new File(SpUtil.get(context,"HEAD_PATH","")),null);
                                    /*
                                    * 进行极光账号的登录，然后在回调中的登录函数作判断：
                                    * 如果成功，则跳转主页面，同时关闭该注册页面
                                    * */
                                    JMessageClient.login(bean.getData().getUserId() + "", bean.getData().getUserId() + "", new BasicCallback() {
                                        @Override
                                        public void gotResult(int i, String s) {
                                            // On login success the app opens MainActivity, posts
                                            // an EventBean tagged 2 on the default EventBus for
                                            // its subscribers, and closes this screen.
                                            if (i == 0) {
                                                jumpTo(MainActivity.class);
                                                EventBean eventBean = new EventBean();
                                                eventBean.setTag(2);
                                                EventBus.getDefault().post(eventBean);
                                                exitWithAnimation();
                                            } else {
                                                ToastUtil.error(context, s, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                } else {//注册失败
                                    ToastUtil.error(context, s, Toast.LENGTH_SHORT).show();
                                }

                                // This runs as soon as register answers, so the dialog is
                                // dismissed while the login call may still be pending.
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                }

                                // Runs for both outcomes of the JMessage register. The tag set
                                // holds only the user id as text and is applied whenever the
                                // server registration returned 200.
                                Set<String> tags = new HashSet<>();
                                tags.add(userInfoBean.getUserId() + "");
                                JPushInterface.setTags(context, userInfoBean.getUserId(), tags);
                            }
                        });
                    } else {
                        // A non-200 register response shows the server message and stores nothing.
                        ToastUtil.info(context, bean.getMsg(), Toast.LENGTH_SHORT, true).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String msg) {
                // A request-level failure shows the message passed to the callback.
                ToastUtil.error(RegisterActivity.this.context,msg,Toast.LENGTH_SHORT,true).show();
            }
        }, context, true));
    }
}

/*
 * Password-reset screen: the user enters a phone number, requests a code, types the new password
 * twice and submits. Requesting a code is a chain. checkPhoneAndSendCode asks the server about the
 * phone and only on code 9 calls sendVerificationCode, whose 200 reply starts the countdown. The
 * countdown's java.util.Timer ticks on a worker thread and posts to handler, so mTime and the
 * views change on the main thread; stopTimer undoes everything timer() locked. Submitting
 * validates the fields locally, stores them in mPhone, mPwd and mVerifyCode, then resetLoginPwd
 * sends those fields.
 */
package com.qf.mayijingbang.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qf.mayijingbang.R;
import com.qf.mayijingbang.base.BaseActivity;
import com.qf.mayijingbang.base.BaseApplication;
import com.qf.mayijingbang.bean.BaseBean;
import com.qf.mayijingbang.network.ApiHelper;
import com.qf.mayijingbang.network.LoadingObserver;
import com.qf.mayijingbang.network.ResultCallback;
import com.qf.mayijingbang.util.SignUtil;
import com.qf.mayijingbang.util.ToastUtil;
import com.qf.mayijingbang.view.CustomCursorEditText;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPwdActivity extends BaseActivity implements View.OnClickListener{

    private CustomCursorEditText etPhone,etVerifyCode,etPwd,etRePwd;
    private TextView tvGetVerify,btnResetPwd,tvVerify;
    /**
     * Seconds left before another code may be requested; timer() sets it afresh for every
     * countdown and handler lowers it by one per tick.
     */
    private int mTime = 60;
    /**
     * Null whenever no countdown runs; timer() only creates one while it is null, and stopTimer
     * cancels it and sets it back to null.
     */
    private Timer mTimer = null;
    private Context context = this;
    /**
     * Filled from the input fields in onClick just before resetLoginPwd, which reads them instead
     * of taking parameters.
     */
    private String mPhone,mPwd,mVerifyCode;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds it, here the main
     * thread, so the tick handling below may touch views. Example: timer() sets 100 and the first
     * tick shows "99秒后获取验证码"; the hundredth tick reaches 0 and calls stopTimer.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            mTime--;
            if(mTime <= 0){
                stopTimer();
            }else{
                tvGetVerify.setText(mTime + "秒后获取验证码");
            }
        }
    };

    /**
     * Locks the phone field so the number cannot change while a code is pending, disables and
     * greys the button, and schedules one tick every 1000 ms with no initial delay.
     */
    private void timer() {
        etPhone.setFocusable(false);
        etPhone.setClickable(false);
        etPhone.setFocusableInTouchMode(false);
        mTime = 100;
        tvGetVerify.setClickable(false);
        tvGetVerify.setTextColor(Color.parseColor("#cacad6"));
        // If a countdown is already running, only mTime is reset and the existing timer keeps
        // ticking, so two timers never post at once.
        if(mTimer == null){
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread, so it only posts an empty message and leaves
                    // all view work to handler.
                    handler.sendEmptyMessage(0);
                }
            }, 0, 1000);
        }
    }

    /**
     * Called from handler once mTime reaches 0; it restores the phone field and the red, clickable
     * button that timer() disabled.
     */
    private void stopTimer() {
        etPhone.setFocusable(true);
        etPhone.setClickable(true);
        etPhone.setFocusableInTouchMode(true);
        tvGetVerify.setText("获取验证码");
        tvGetVerify.setClickable(true);
        tvGetVerify.setTextColor(getResources().getColor(R.color.red));
        //一定要取消定时器的任务
        if(mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further ticks from posting to handler after the activity is destroyed.
        if(mTimer != null){
            mTimer.cancel();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_forget_password;
    }

    @Override
    protected boolean hasHeader() {

        // Sets the header title and registers a listener that leaves through exitWithAnimation;
        // returning true keeps the header.
        showMessage("忘记密码");
        showEmptyView(v->exitWithAnimation());
        return true;
    }

    @Override
    protected void initData() {
        // Registers this activity with BaseApplication before the views are bound and wired.
        BaseApplication.getInstance().addActivity(this);
        initViews();
        initListener();
    }

    private void initViews(){
        etPhone = findViewById(R.id.et_phone);
        etVerifyCode = findViewById(R.id.et_verification_code);
        tvGetVerify = findViewById(R.id.tv_get_verification_code);
        tvGetVerify.setOnClickListener(this);
        etPwd = findViewById(R.id.et_login_psw);
        etRePwd = findViewById(R.id.et_login_psw_confirm);
        btnResetPwd = findViewById(R.id.btn_reset_psw);
        btnResetPwd.setOnClickListener(this);
        tvVerify = findViewById(R.id.tv_immediate_verification);
        tvVerify.setOnClickListener(this);
    }

    private void initListener() {
        //设置带下划线的登录提示
        String loginLinkHtml = "<font color='#acacab'>已有账号?</font>" +
                "<font color='#ef3f3f'><u>登录</u></font>";
        // Html.fromHtml renders a grey prompt followed by a red, underlined link; clicking
        // tvVerify opens LoginActivity and finishes this screen.
        tvVerify.setText(Html.fromHtml(loginLinkHtml));
    }

    //点击输入框以外的区域时隐藏软键盘
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Only on ACTION_DOWN; the event is always passed to super afterwards, so normal touch
        // handling still runs.
        if(ev.getAction() == MotionEvent.ACTION_DOWN){
            View v = getCurrentFocus();
            if(isShouldHideInput(v,ev)){
                 hideSoftInput(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_get_verification_code:
                // The phone is read at click time; an empty value is rejected inside
                // checkPhoneAndSendCode before any request is sent.
                String phone = etPhone.getText().toString();
                checkPhoneAndSendCode(phone);
                break;
            case R.id.tv_immediate_verification:
                jumpToAndFinish(LoginActivity.class);
                break;
            case R.id.btn_reset_psw:
                mPhone = etPhone.getText().toString();
                mPwd = etPwd.getText().toString();
                String rePwd = etRePwd.getText().toString();
                mVerifyCode = etVerifyCode.getText().toString();
                // Checks run in this order and the first failure shows one warning and returns.
                // Example: with phone and code filled and password "abc12", the length check fires
                // before the confirm field is looked at.
                if(TextUtils.isEmpty(mPhone)){
                    ToastUtil.warning(context, "请输入手机号").show();
                    return;
                }
                if(TextUtils.isEmpty(mVerifyCode)){
                    ToastUtil.warning(context, "请输入验证码").show();
                    return;
                }
                if(TextUtils.isEmpty(mPwd)){
                    ToastUtil.warning(context, "请输入密码").show();
                    return;
                }
                if(mPwd.length() < 6){
                    ToastUtil.warning(context, "密码至少为6位").show();
                    return;
                }
                if(TextUtils.isEmpty(rePwd)){
                    ToastUtil.warning(context, "请输入确认密码").show();
                    return;
                }
                if(rePwd.length() < 6){
                    ToastUtil.warning(context, "密码至少为6位").show();
                    return;
                }
                if(!mPwd.equals(rePwd)){
                    ToastUtil.warning(context, "两次密码不一致").show();
                    return;
                }
                // Reached only after every check passes, so both passwords are equal and at least
                // 6 characters long.
                resetLoginPwd();
        }
    }

    /**
     * Sends phone, code and new password. A 200 reply opens LoginActivity and finishes this
     * screen, any other code shows the server's message, and parse exceptions are only printed.
     */
    private void resetLoginPwd() {
        Map<String,String> map = new HashMap<>();
        map.put("phone",mPhone);
        map.put("code",mVerifyCode);
        map.put("password",mPwd);
        ApiHelper.changePassword(map, new LoadingObserver(new ResultCallback() {
            @Override
            public void onSuccess(String s) {
                try {
                    BaseBean baseBean = ForgetPwdActivity.this.parseJson(s,null, BaseBean.class);
                    if(baseBean.getCode() == 200){
                        jumpToAndFinish(LoginActivity.class);
                    }else {
                        ToastUtil.info(ForgetPwdActivity.this, baseBean.getMsg()).show();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errMsg) {

            }
        }));
    }

    /**
     * SignUtil signs the concatenation of phone, a fixed string and the current millis, and that
     * same timestamp is sent in its own field. Only a 200 reply starts timer(), so a rejected send
     * leaves the button usable.
     */
    private void sendVerificationCode(String phone) {
        long timeStamp = System.currentTimeMillis();
        Map<String,String> map = new HashMap<>();
        map.put("phone", phone);
        map.put("timestamp",timeStamp+"");
        map.put("sign", SignUtil.sign(phone+ "SIGN_SECRET_PLACEHOLDER" +timeStamp));
        ApiHelper.sendSecurityCodeByPhone(map,new LoadingObserver(new ResultCallback() {
            @Override
            public void onSuccess(String s) {
                try {
                    BaseBean verificationBean = ForgetPwdActivity.this.parseJson(s,null, BaseBean.class);
                    if(verificationBean.getCode() == 200){
                        timer();
                    }else {
                        ToastUtil.info(context, verificationBean.getMsg(),Toast.LENGTH_SHORT,true).show();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errMsg) {
                ToastUtil.error(context, errMsg,Toast.LENGTH_SHORT,true).show();
            }
        }, context,true));
    }

    /**
     * An empty phone shows an error and sends nothing. The reply is read as raw JSON; only code 9
     * leads to sendVerificationCode, and every other code shows the not-registered toast.
     */
    private void checkPhoneAndSendCode(String phone) {
        if(TextUtils.isEmpty(phone)){
            ToastUtil.error(this,"请输入手机号").show();
            return;
        }
        Map<String,String> map = new HashMap();
        map.put("phone",phone);
        ApiHelper.checkPhoneStatus(map, new LoadingObserver(new ResultCallback() {
            @Override
            public void onSuccess(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    int code = jsonObject.getInt("code");
                    if(code == 9){
                        sendVerificationCode(phone);
                    }else {
                        ToastUtil.info(context, "该手机号未注册").show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errMsg) {

            }
        }, context,true));
    }

    /**
     * True only when the focused view is an EditText and the touch lies outside its window
     * rectangle. Bounds are strict, so with left 40 and width 600 a touch at x=40 counts as
     * outside and x=41 as inside.
     */
    private boolean isShouldHideInput(View v, MotionEvent ev) {
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            return !(ev.getX() > left && ev.getX() < right && ev.getY() > top && ev.getY() < bottom);

        }
        return false;
    }
    //获取InputMethodManager，隐藏软键盘
    private void hideSoftInput(IBinder token) {
        // A null token means the view has no window attached, and the keyboard is left alone.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}

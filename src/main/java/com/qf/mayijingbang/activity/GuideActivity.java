/*
 * Startup screen that shows a splash image and then either the first-run guide pages or an
 * automatic login. The splash animation goes from alpha 1.0 to 1.0, so it changes nothing on
 * screen and works as a timer of skipCountdown seconds. When it ends, its callback picks the next
 * step from the stored isFirstStart flag and the saved USER_INFO. The skip button cuts the wait
 * short by removing that callback and running the login step itself. Auto login decodes the stored
 * account or unionId and logs in again. Success saves a fresh UserInfoBean and opens MainActivity,
 * FeedbackActivity or phone binding, and failures fall back to LoginActivity. One Timer drives the
 * skip label and is cancelled on skip, at countdown end and in onDestroy.
 */
package com.qf.mayijingbang.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.api.BasicCallback;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.qf.mayijingbang.R;
import com.qf.mayijingbang.base.BaseApplication;
import com.qf.mayijingbang.bean.LoginBean;
import com.qf.mayijingbang.bean.UserInfoBean;
import com.qf.mayijingbang.chat.bean.ThirdLoginBean;
import com.qf.mayijingbang.network.ApiHelper;
import com.qf.mayijingbang.network.LoadingObserver;
import com.qf.mayijingbang.network.ResultCallback;
import com.qf.mayijingbang.util.Base64Util;
import com.qf.mayijingbang.util.DeviceInfo;
import com.qf.mayijingbang.util.JsonUtil;
import com.qf.mayijingbang.util.SpUtil;
import com.qf.mayijingbang.util.ToastUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class GuideActivity extends Activity implements OnClickListener {

    /**
     * Hidden until showGuidePages, which makes it visible together with pagerContainer and gives
     * it the adapter.
     */
    ViewPager viewPager;

    LinearLayout pagerContainer;
    /**
     * 指示器容器
     */
    LinearLayout indicatorContainer;

    /**
     * 开始按钮
     */
    TextView startButton;

    /**
     * 图片显示控件
     */
    ImageView guideImage;

    /**
     * splash显示区域控件
     */
    RelativeLayout splashLayout;
    /**
     * 跳过按钮
     */
    TextView skipButton;

    /**
     * 随页面滑动的指示器View
     */
    View indicator;

    /**
     * 加载第一张欢迎页的动画
     * 渐隐渐现动画
     */
    private AlphaAnimation splashAnimation;
    /**
     * 加载引导页的动画
     * 渐隐渐现动画
     */
    private AlphaAnimation guideAnimation;

    /**
     * 引导页的图片资源
     */
    private int[] guideImages =
            new int[]{R.drawable.guide_pic_01,
                    R.drawable.guide_pic_02,
            };

    /**
     * 指示器的尺寸
     */
    private int indicatorSize = 30;

    /**
     * 跳过倒计时
     */
    private int skipCountdown = 2;

    /**
     * 倒计时的任务
     */
    private TimerTask skipTask;

    /**
     * One Timer for the whole activity. A java.util.Timer cannot schedule again once cancelled, so
     * startSkipCountdown may only run once per instance.
     */
    Timer timer = new Timer();

    private Context context = this;

    /**
     * 引导页的ViewPager适配器
     */
    public class GuidePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // One page per image in guideImages.
            return guideImages.length;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same ImageView that instantiateItem added and returned.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {

            // Each page is a new ImageView stretched with FIT_XY; Glide fills it from the drawable
            // resource.
            ImageView view = new ImageView(container.getContext());
            view.setScaleType(ScaleType.FIT_XY);

            Glide.with(GuideActivity.this)
                    .load(guideImages[position])
                    .into(view);

            // The view must be in the container before it is returned, or the pager has nothing to
            // show for that position.
            container.addView(view);

            return view;
        }

    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops pending skip ticks from touching views after destruction;
        // removeActivity pairs with addActivity in onCreate.
        timer.cancel();
        BaseApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, otherwise Android throws, so
        // this order must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_guide);
        BaseApplication.getInstance().addActivity(this);

        // Views are bound first because initSkip and initSplash both use them.
        bindViews();
        // 初始化几秒跳过显示
        initSkip();
        // 初始化splash,用于设置背景图，和布局动画
        initSplash();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here without calling super, while other keys keep their normal
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 初始化所有控件
     */
    private void bindViews() {
        guideImage = this.findViewById(R.id.iv_logo);
        viewPager = this.findViewById(R.id.vp_guide);
        startButton = this.findViewById(R.id.tv_start);
        indicator = this.findViewById(R.id.v_indicator);
        indicatorContainer = this.findViewById(R.id.ll_indicator);
        pagerContainer = this.findViewById(R.id.vp_container);
        splashLayout = this.findViewById(R.id.rl_splash);
        skipButton = this.findViewById(R.id.tv_time);
        skipButton.setOnClickListener(this);
        guideImage.setOnClickListener(this);
    }

    /**
     * 开始倒计时
     */
    private void startSkipCountdown() {
        // The task runs on the Timer thread, so runOnUiThread moves the count and the label onto
        // the main thread. Trace with 2: the label starts at "跳过2s", reads "跳过1s" after 1 s and
        // "跳过0s" after 2 s. After 3 s the count is -1, so the timer is cancelled and the button
        // hidden.
        skipTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    skipCountdown--;
                    skipButton.setText("跳过" + skipCountdown + "s");
                    if (skipCountdown < 0) {
                        // 倒计时完成,结束计时器
                        timer.cancel();
                        skipButton.setVisibility(View.GONE);
                    }
                });
            }
        };
        // First tick after 1000 ms and then every 1000 ms, so the label matches the seconds
        // already shown by initSkip.
        timer.schedule(skipTask, 1000, 1000);
    }

    /**
     * 创建引导页的指示器
     */
    private void setupIndicators() {
        // Clears old dots so that a second call does not add a duplicate row.
        if (indicatorContainer.getChildCount() > 0) {
            indicatorContainer.removeAllViews();
        }
        // Dots after the first get a left margin of indicatorSize, so dot i starts at
        // 2*i*indicatorSize: with 30 px the two dots sit at 0 and 60.
        for (int i = 0; i < guideImages.length; i++) {
            View view = new View(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    indicatorSize, indicatorSize);

            if (i != 0) {
                params.leftMargin = indicatorSize;
            }
            view.setBackgroundResource(R.drawable.gray_oval);
            view.setLayoutParams(params);
            view.setEnabled(false);
            indicatorContainer.addView(view);
        }
        // The sliding indicator gets FrameLayout params because onPageScrolled casts its params to
        // that type.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                indicatorSize, indicatorSize);

        params.gravity = Gravity.CENTER_VERTICAL;
        indicator.setLayoutParams(params);
    }

    /**
     * 初始化跳过显示
     */
    private void initSkip() {
        // Read with default true, so a fresh install counts as a first start. The skip button
        // stays hidden then, because the guide pages follow the splash anyway.
        if (SpUtil.get(GuideActivity.this, "isFirstStart", true)) {
            // 第一次打开时跳过控件的隐藏
            skipButton.setVisibility(View.GONE);
        } else {
            // 非第一次打开时，开启新线程，2s完成倒计时
            skipButton.setText("跳过" + skipCountdown + "s");
            // Only later starts show the skip label and run the countdown.
            startSkipCountdown();
        }
    }

    /**
     * 设置ViewPger的监听器及adapter
     */
    private void showGuidePages() {
        // Fades the pager and its container in from 0.1 to full opacity over one second; the start
        // button stays hidden until the last page.
        guideAnimation = new AlphaAnimation(0.1f, 1.0f);
        guideAnimation.setDuration(1000);
        viewPager.setAnimation(guideAnimation);
        pagerContainer.setAnimation(guideAnimation);
        viewPager.setVisibility(View.VISIBLE);
        pagerContainer.setVisibility(View.VISIBLE);
        startButton.setVisibility(View.GONE);
        viewPager.setAdapter(new GuidePagerAdapter());

        setupIndicators();

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) indicator
                        .getLayoutParams();

                // Moves the indicator by twice indicatorSize per page, matching the dot spacing.
                // Example: position 0 at offset 0.5 gives a left margin of round(30*0.5*2) = 30.
                layoutParams.leftMargin = Math.round(indicatorSize * (position + positionOffset)*2);

                // Folds the offset into the range 0.5 to 1, so the indicator stretches into a bar
                // halfway between dots. With 30 px: offset 0 gives 30x30, offset 0.5 gives width
                // 45 and height 15, and offset 0.9 gives width 33 and height 27.
                float mOffset = positionOffset < 0.5 ? (1 - positionOffset) : positionOffset;
                int roundOffset = Math.round(indicatorSize * mOffset);
                layoutParams.width = indicatorSize * 2 - roundOffset;
                layoutParams.height = roundOffset;
                indicator.setLayoutParams(layoutParams);

            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Only the last page shows the start button; with two images that is position 1.
                startButton.setVisibility(position == guideImages.length - 1
                        ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * 设置splash背景图和动画
     */
    public void initSplash() {
        // Clearing isFirstStart here means later launches skip the guide and go through the skip
        // countdown and auto login instead.
        startButton.setOnClickListener(view -> {
            //改SharePreference
            SpUtil.put(GuideActivity.this, "isFirstStart", false);
            startActivity(new Intent(GuideActivity.this, LoginActivity.class));
            finish();
        });
        // Glide loads the splash drawable, cropped to fill, into the iv_logo view.
        RequestOptions options = new RequestOptions().centerCrop();
        RequestBuilder<Drawable> drawableTypeRequest = Glide.with(this).load(R.drawable.splash);

        drawableTypeRequest.apply(options);
        drawableTypeRequest.into(guideImage);

        //两秒内显示splash动画
        splashAnimation = new AlphaAnimation(1.0f, 1.0f);
        // With skipCountdown 2 the splash lasts 2000 ms, ending about when the skip label reaches
        // 0.
        splashAnimation.setDuration(skipCountdown * 1000);
        splashLayout.setAnimation(splashAnimation);
        splashAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The first-start check comes before the saved-user check, so the guide pages win
                // even when USER_INFO exists.
                skipButton.setVisibility(View.GONE);
                UserInfoBean userInfoBean = SpUtil.getUserInfo(GuideActivity.this, "USER_INFO");

                if (SpUtil.get(GuideActivity.this, "isFirstStart", true)) {
                    showGuidePages();
                }else if(userInfoBean != null){
                    autoLogin(userInfoBean);
                }else {
                    Intent intent = new Intent(GuideActivity.this,LoginActivity.class);
                    startActivity(intent);
                    finish();
                }


            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * 控件点击事件
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.tv_time:
                // Removing the listener first keeps the ending splash animation from starting a
                // second navigation after this one.
                splashAnimation.setAnimationListener(null);
                UserInfoBean userInfoBean = SpUtil.getUserInfo(GuideActivity.this, "USER_INFO");
                if(userInfoBean != null){
                    autoLogin(userInfoBean);
                }else {
                    Intent intent = new Intent(GuideActivity.this,LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
                // Stops the countdown so no later tick updates a screen that is already leaving.
                if (skipTask != null) {
                    skipTask.cancel();
                }
                if (timer != null) {
                    timer.cancel();
                }
                break;
        }
    }

    /**
     * A stored phone account takes priority over a unionId; both values are Base64Util-encoded
     * when saved and decoded here. If both are empty, neither login runs.
     */
    public void autoLogin(UserInfoBean userInfoBean) {
        if (!TextUtils.isEmpty(userInfoBean.getLoginAccount())){
            //手机登录
            phoneLogin(Base64Util.decode(userInfoBean.getLoginAccount()), Base64Util.decode(userInfoBean.getPwd()));
        }else if (!TextUtils.isEmpty(userInfoBean.getUnionId())){
            //第三方登录
            thirdPartyLogin(Base64Util.decode(userInfoBean.getUnionId()),userInfoBean.getNickname(),userInfoBean.getHeadUrl());
        }
    }
    /**
     * Sends the unionId with thirdPartyType 1 and device info. On 200 it either opens phone
     * binding with the four values as extras, or saves the session and opens MainActivity for
     * status 1 or FeedbackActivity otherwise. Other codes, parse errors and failures all open
     * LoginActivity and finish.
     */
    private void thirdPartyLogin(String unionId, String nickname, String headImg) {
        Map<String,Object> params = new HashMap<>();
        params.put("unionId", unionId);
        params.put("thirdPartyType", 1);
        params.put("nickname", nickname);
        params.put("headUrl", headImg);
        params.put("configInfo", DeviceInfo.getDeviceInfo(context));
        ApiHelper.thirdPartyLogin(params, new LoadingObserver(new ResultCallback() {
            @Override
            public void onSuccess(String s) {
                try {
                    ThirdLoginBean statusBean = JsonUtil.fromJson(s,null, ThirdLoginBean.class);
                    //保存的逻辑
                    if(statusBean.getCode() == 200){
                        if(statusBean.getData().isNeedBindPhone()){
                            //需要绑定手机号
                            //跳转到绑定手机号页面
                            Intent toPhone = new Intent(context, BindingPhoneNumberActivity.class);
                            toPhone.putExtra("unionId",unionId);
                            toPhone.putExtra("userId",statusBean.getData().getUserId());
                            toPhone.putExtra("nickname",nickname);
                            toPhone.putExtra("headImg",headImg);
                            startActivity(toPhone);
                        }else {
                            UserInfoBean userInfoBean = new UserInfoBean();
                            userInfoBean.setToken(statusBean.getData().getToken());
                            userInfoBean.setUserId(statusBean.getData().getUserId());
                            // Encoded again so that autoLogin can decode it on the next launch.
                            userInfoBean.setUnionId(Base64Util.encode(unionId));
                            userInfoBean.setThirdPartyType(1);
                            userInfoBean.setNickname(nickname);
                            userInfoBean.setHeadUrl(headImg);
                            SpUtil.saveObject(context, userInfoBean,"USER_INFO");
                            if (statusBean.getData().getStatus() == 1){
                                Intent intent = new Intent(context, MainActivity.class);
                                startActivity(intent);
                            }else {
                                Intent intent = new Intent(context, FeedbackActivity.class);
                                intent.putExtra("taskId", "0");
                                intent.putExtra("title", "意见反馈");
                                intent.putExtra("flag","1");
                                startActivity(intent);
                            }
                        }
                    }else {
                        ToastUtil.info(context, statusBean.getMsg()).show();
                        startActivity(new Intent(GuideActivity.this,LoginActivity.class));
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    startActivity(new Intent(GuideActivity.this,LoginActivity.class));
                    finish();
                }
            }

            @Override
            public void onFailure(String errMsg) {
                ToastUtil.error(context, errMsg, Toast.LENGTH_SHORT).show();
                startActivity(new Intent(GuideActivity.this,LoginActivity.class));
                finish();
            }
        }, context, true));
    }

    /**
     * On 200 it saves the token, user id, and encoded phone and password, then branches on status.
     * For status 1 the move to MainActivity waits for the JMessageClient login callback. Non-200
     * replies, exceptions and request failures all open LoginActivity and finish.
     */
    private void phoneLogin(String phone, String pwd) {
        String configInfo = DeviceInfo.getDeviceInfo(context);
        Map<String,String> params = new HashMap<>();
        params.put("phone",phone);
        params.put("password",pwd);
        params.put("configInfo",configInfo);
        ApiHelper.login(params, new LoadingObserver(new ResultCallback() {
            @Override
            public void onSuccess(String s) {
                try {
                    LoginBean statusBean = JsonUtil.fromJson(s,null, LoginBean.class);
                    //保存的逻辑
                    if(statusBean.getCode() == 200){
                        UserInfoBean userInfoBean = new UserInfoBean();
                        userInfoBean.setToken(statusBean.getData().getToken());
                        userInfoBean.setUserId(statusBean.getData().getUserId());
                        userInfoBean.setLoginAccount(Base64Util.encode(phone));
                        userInfoBean.setPwd(Base64Util.encode(pwd));
                        SpUtil.saveObject(context, userInfoBean,"USER_INFO");
                        if (statusBean.getData().getStatus() == 1){
                            //登录极光IM
                            JMessageClient.login("" + userInfoBean.getUserId(), "" + userInfoBean.getUserId(), new BasicCallback() {
                                @Override
                                public void gotResult(int i, String s) {
                                    if (i == 0) {
                                        //成功
                                        Intent intent = new Intent(context, MainActivity.class);
                                        startActivity(intent);
                                        finish();

                                    } else {
                                        ToastUtil.error(context, i + "--" + s, Toast.LENGTH_SHORT).show();
                                        startActivity(new Intent(GuideActivity.this,LoginActivity.class));
                                        finish();
                                    }
                                }
                            });
                            //设置极光推送标签
                            Set<String> tags = new HashSet<>();
                            tags.add(userInfoBean.getUserId() + "");
                            JPushInterface.setTags(context, userInfoBean.getUserId(), tags);

                        }else {
                            // Status other than 1 opens FeedbackActivity with taskId "0" and a
                            // title but, unlike the third-party path, no flag extra.
                            Intent intent = new Intent(context, FeedbackActivity.class);
                            intent.putExtra("taskId", "0");
                            intent.putExtra("title", "意见反馈");
                            startActivity(intent);
                            finish();
                        }
                    }else {
                        ToastUtil.info(context, statusBean.getMsg(), Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(GuideActivity.this,LoginActivity.class));
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    startActivity(new Intent(GuideActivity.this,LoginActivity.class));
                    finish();
                }
            }

            @Override
            public void onFailure(String errMsg) {
                // Request failure goes straight to LoginActivity without showing errMsg.
                startActivity(new Intent(GuideActivity.this,LoginActivity.class));
                finish();
            }
        }, context, true));
    }
}

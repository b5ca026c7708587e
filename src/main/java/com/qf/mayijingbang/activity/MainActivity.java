/*
 * Hosts the app's five main pages in a pager that cannot be swiped, switched only from a bottom
 * bar of five shaded tab views or by EventBus events, with tab i always paired with page i. On
 * start it registers for events, builds views and pages, stores the navigation bar height, checks
 * for an update, logs into JMessage, shows the unread badge, asks for permissions and logs the
 * clipboard text. Every tab switch runs resetTabIcons, then selectTab, then sets the selected
 * bitmap. Tab clicks post a tag event so pages can react. The back key reads the two message
 * fields fed by onEvent to decide between exiting and posting a navigation event.
 */
package com.qf.mayijingbang.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.options.RegisterOptionalUserInfo;
import cn.jpush.im.api.BasicCallback;

import com.qf.mayijingbang.R;
import com.qf.mayijingbang.base.AppConfig;
import com.qf.mayijingbang.base.BaseActivity;
import com.qf.mayijingbang.base.BaseApplication;
import com.qf.mayijingbang.bean.EventBean;
import com.qf.mayijingbang.bean.UserInfoBean;
import com.qf.mayijingbang.bean.VersionBean;
import com.qf.mayijingbang.fragment.CampaignWebFragment;
import com.qf.mayijingbang.fragment.FindWebFragment;
import com.qf.mayijingbang.fragment.MessageListFragment;
import com.qf.mayijingbang.fragment.PersonalCenterFragment;
import com.qf.mayijingbang.fragment.WebFragment;
import com.qf.mayijingbang.network.ApiHelper;
import com.qf.mayijingbang.network.LoadingObserver;
import com.qf.mayijingbang.network.ResultCallback;
import com.qf.mayijingbang.util.AppUtil;
import com.qf.mayijingbang.util.DeviceInfo;
import com.qf.mayijingbang.util.Logger;
import com.qf.mayijingbang.util.PermissionHelper;
import com.qf.mayijingbang.util.SpUtil;
import com.qf.mayijingbang.util.ToastUtil;
import com.qf.mayijingbang.view.CustomShadeView;
import com.qf.mayijingbang.view.CustomViewPager;
import com.qf.mayijingbang.view.UpdateDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

    /**
     * Viewpager
     */
    private CustomViewPager viewPager;
    /**
     * fragment集合，对应viewPage的子页面
     */
    private List<Fragment> fragments;
    /**
     * viewPager适配器
     */
    private com.qf.mayijingbang.adapter.FragmentAdapter pagerAdapter;

    /**
     * 底部菜单集合
     */
    private List<CustomShadeView> tabs;
    /**
     * 第一个tab的按钮
     */
    private CustomShadeView tabFirst;
    /**
     * 第二个tab的按钮
     */
    private CustomShadeView tabSecond;
    /**
     * 第三个tab的按钮
     */
    private CustomShadeView tabThird;
    /**
     * 第四个tab的按钮
     */
    private CustomShadeView tabFourth;
    /**
     * 第五个tab的按钮
     */
    private CustomShadeView tabFifth;

    /**
     * 两次返回间隔
     */
    public static long lastBackPressTime = 0;

    /**
     * Static and shared by all five tabs, so the 500 ms throttle in onClick applies across tabs,
     * not per tab.
     */
    public static long lastTabClickTime = 0;

    /**
     * Shown when an event with tag 60001 arrives and hidden on tag 60002.
     */
    private LinearLayout messageBadgeLayout;
    private TextView unreadBadge;

    /**
     * Both hold the text of event payloads set in onEvent and are matched against
     * AppConfig.Route_PATHS_LIST in onKeyDown. currentMessage follows tags 60001 and 60002, while
     * lastMessage keeps only the most recent 60001 payload.
     */
    private String lastMessage = "";
    private String currentMessage = "";

    /**
     * Kept so the anonymous callbacks below can reach the activity without qualifying this.
     */
    private Activity activity = this;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected boolean hasHeader() {
        return false;
    }

    /**
     * 恢复tabIcon
     */
    private void resetTabIcons() {
        // Drops every tab to alpha 0 and restores all unselected bitmaps. Callers must then raise
        // one tab and set its selected bitmap; doing it in the other order would overwrite the
        // selected icon.
        for (int i = 0; i < tabs.size(); i++) {
            tabs.get(i).setIconAlpha(0);
        }
        tabFirst.setIconBitmap(this, R.drawable.ic_tab_home);
        tabSecond.setIconBitmap(this, R.drawable.ic_tab_star);
        tabThird.setIconBitmap(this, R.drawable.ic_tab_data);
        tabFourth.setIconBitmap(this, R.drawable.ic_tab_find);
        tabFifth.setIconBitmap(this, R.drawable.ic_tab_personal);
    }

    /**
     * Shows an update dialog only when the response code is 200 and the server's versionCode is
     * strictly greater than the installed one. For example, server 12 and installed 11 shows the
     * dialog, while 11 and 11 shows nothing. Parse errors or a missing data object are caught and
     * printed, so no dialog appears, and failures are ignored.
     */
    private void checkVersion() {
        ApiHelper.checkVersion(new LoadingObserver(new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    VersionBean bean = parseJson(result, null, VersionBean.class);
                    if (bean.getCode() == 200) {
                        // 有新版本
                        if (bean.getData().getVersionCode() > AppUtil.getVersionCode(activity)) {
                            UpdateDialog updateDialog = new UpdateDialog(activity);
                            updateDialog.setTitleText("版本更新");
                            updateDialog.setMessage(bean.getData().getVersionDesc());
                            // Confirm opens the server's download URL with a VIEW intent, letting
                            // the system choose the app that handles it.
                            updateDialog.setConfirmButton("去更新", view -> {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri uri = Uri.parse(bean.getData().getLoadUrl());
                                intent.setData(uri);
                                startActivity(intent);
                            });
                            // When isImportant is 0 the cancel button closes the dialog. For any
                            // other value it only shows a toast and the dialog stays open.
                            if (bean.getData().getIsImportant() == 0) {
                                updateDialog.setCancelButton("取消", view -> updateDialog.dismiss());
                            } else {
                                updateDialog.setCancelButton("取消", view -> ToastUtil.makeText(activity, "请更新应用").show());
                            }
                            updateDialog.show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String fail) {

            }
        }));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in initData so the bus stops delivering events to a
        // destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void initData() {
        BaseApplication.getInstance().addActivity(this);
        EventBus.getDefault().register(this);
        // initViews must run before initPager, because initTabs puts the tab fields into the list
        // and selectTab uses viewPager.
        initViews();
        initPager();

        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            /**
             * 滑动改变透明度
             */
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // A positive offset means the pager sits between pages position and position+1, so
                // position+1 is a valid tab. The two icons cross-fade: at offset 0.3 the left tab
                // gets alpha 0.7 and the right tab 0.3.
                if (positionOffset > 0) {
                    CustomShadeView left = tabs.get(position);
                    CustomShadeView right = tabs.get(position + 1);

                    left.setIconAlpha(1 - positionOffset);
                    right.setIconAlpha(positionOffset);
                }
            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // With swiping off, pages change only through setCurrentItem calls from selectTab and
        // onEvent.
        viewPager.setScrollEnabled(false);
        // A limit of 4 with five pages keeps every fragment alive, so switching tabs does not
        // recreate them.
        viewPager.setOffscreenPageLimit(4);

        // Saves the height as a string under this key for other screens to read from preferences.
        SpUtil.put(this, "NAVIGATIONARHEIGHT", DeviceInfo.getNavigationBarHeight(this) + "");

        checkVersion();

        loginIm();

        refreshUnreadBadge();

        requestPermissions();

        // Returns early when there is no clipboard service or no clip items. Otherwise each item's
        // text is only logged.
        ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clip == null)
            return;
        ClipData clipData = clip.getPrimaryClip();///得到粘贴板数据
        if (clipData == null || clipData.getItemCount() <= 0)
            return;
        Logger.info("count : " + clipData.getItemCount());
        for (int i = 0; i < clipData.getItemCount(); i++) {
            ClipData.Item addedClip = clipData.getItemAt(i);
            if (addedClip != null && addedClip.getText() != null) {
                String text = addedClip.getText().toString();
                String htmlText = addedClip.getHtmlText();
                Logger.info(text);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On API 23 and above, asks for the first four entries of AppConfig.PERMISSION on every
        // resume, not just once.
        if (Build.VERSION.SDK_INT >= 23) {
            PermissionHelper.with(this)
                    .addPermission(AppConfig.PERMISSION[0])
                    .addPermission(AppConfig.PERMISSION[1])
                    .addPermission(AppConfig.PERMISSION[2])
                    .addPermission(AppConfig.PERMISSION[3])
                    .request();
        }
    }

    /**
     * 请求权限
     */
    private void requestPermissions() {
        // Asks for storage and camera with request code 1 only if they are not all granted. The
        // result comes back through onRequestPermissionsResult into the EasyPermissions callbacks
        // below.
        String[] needPermission = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        if (!EasyPermissions.hasPermissions(this, needPermission)) {
            EasyPermissions.requestPermissions(this, "自动登录需要", 1, needPermission);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding is needed for EasyPermissions to call onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only a permanent denial opens the app settings dialog. An ordinary denial is left alone
        // and asked again next time.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    private void initViews() {
        RelativeLayout layout = this.findViewById(R.id.bottom_bar);
        messageBadgeLayout = findViewById(R.id.llayout_message_badge);
        unreadBadge = findViewById(R.id.tv_badge);
        viewPager = findViewById(R.id.view_pager);
        tabFirst = findViewById(R.id.tab_first);
        tabSecond = findViewById(R.id.tab_second);
        tabThird = findViewById(R.id.tab_third);
        tabFourth = findViewById(R.id.tab_fourth);
        tabFifth = findViewById(R.id.tab_fifth);
        tabFirst.setOnClickListener(this);
        tabSecond.setOnClickListener(this);
        tabThird.setOnClickListener(this);
        tabFourth.setOnClickListener(this);
        tabFifth.setOnClickListener(this);
    }

    private void initPager() {
        fragments = new ArrayList<>();
        tabs = new ArrayList<>();
        fragments.add(new WebFragment());
        fragments.add(new MessageListFragment());
        fragments.add(new FindWebFragment());
        fragments.add(new CampaignWebFragment());
        fragments.add(new PersonalCenterFragment());
        // The anonymous adapter serves pages straight from the fragments list, so list order
        // decides page order.
        pagerAdapter = new com.qf.mayijingbang.adapter.FragmentAdapter(getSupportFragmentManager(), fragments) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        };
        initTabs();
    }

    private void refreshUnreadBadge() {
        // Sets the badge from JMessage's total unread count. Above 99 it shows "99..", from 1 to
        // 99 it shows the number, and at 0 it hides and clears. For example, 150 shows "99.." and
        // 7 shows "7". The same logic is repeated for event tags 100001 and 100003.
        int msgCount = JMessageClient.getAllUnReadMsgCount();
        if (msgCount > 0) {
            if (msgCount > 99) {
                unreadBadge.setVisibility(View.VISIBLE);
                unreadBadge.setText("99..");
            } else {
                unreadBadge.setVisibility(View.VISIBLE);
                unreadBadge.setText(msgCount + "");
            }
        } else {
            unreadBadge.setVisibility(View.GONE);
            unreadBadge.setText("");
        }
    }

    private void initTabs() {
        // Indices must match the fragments order, because onPageScrolled and selectTab use the
        // same index for the tab and the page.
        tabs.add(0, tabFirst);
        tabs.add(1, tabSecond);
        tabs.add(2, tabThird);
        tabs.add(3, tabFourth);
        tabs.add(4, tabFifth);
        // The first tab starts selected without the reset step, since every tab view is still
        // fresh at this point.
        selectTab(0);
        tabFirst.setIconBitmap(this, R.drawable.ic_tab_home_selected);
    }

    private void loginIm() {
        // With no stored USER_INFO, neither the IM login nor the push tags happen.
        UserInfoBean userInfo = SpUtil.getUserInfo(activity, "USER_INFO");
        if (userInfo != null) {
            // Logs in with the user id string as both account name and password. On code 801003 it
            // registers that id with the stored nickname, then logs in again. Any other failure,
            // at any step, shows the SDK's message in a toast.
            JMessageClient.login(userInfo.getUserId() + "", userInfo.getUserId() + "", new BasicCallback() {
                /**
                 * 登录回调，错误码为801003时先注册再登录，其他错误则提示
                 */
                @Override
                public void gotResult(int i, String s) {
                    if (i != 0) {
                        if (i == 801003) {
                            RegisterOptionalUserInfo reg = new RegisterOptionalUserInfo();
                            reg.setNickname(userInfo.getNickname());
                            JMessageClient.register(userInfo.getUserId() + "", userInfo.getUserId() + "", reg, new BasicCallback() {
                                @Override
                                public void gotResult(int i, String s) {
                                    if (i == 0) {
                                        JMessageClient.login(userInfo.getUserId() + "", userInfo.getUserId() + "", new BasicCallback() {
                                            @Override
                                            public void gotResult(int i, String s) {
                                                if (i != 0) {
                                                    ToastUtil.makeText(activity, s).show();
                                                }
                                            }
                                        });
                                    } else {
                                        ToastUtil.makeText(activity, s).show();
                                    }
                                }
                            });
                        } else {
                            ToastUtil.makeText(activity, s).show();
                        }
                    }
                }
            });

            // Runs right after the login call is issued, without waiting for its result. It gives
            // the device a push tag set holding the user id and passes the id as the sequence
            // argument.
            Set<String> tags = new HashSet<>();
            tags.add(userInfo.getUserId() + "");
            JPushInterface.setTags(activity, userInfo.getUserId(), tags);
        }
    }

    /**
     * 选择tab
     */
    private void selectTab(int position) {
        // Raises only the given tab and jumps without animation. It does not lower other tabs,
        // which is why callers reset first.
        CustomShadeView tab = tabs.get(position);
        tab.setIconAlpha(1.0f);
        viewPager.setCurrentItem(position, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_first:
                // Ignores a tab click that comes within 500 ms of the last accepted one. For
                // example, accepted at 1000 ms, a click at 1300 ms only shows a toast, and one at
                // 1600 ms goes through. Rejected clicks do not move the timestamp.
                if (System.currentTimeMillis() - lastTabClickTime < 500) {
                    ToastUtil.makeText(this, "您点击的太快了").show();
                    return;
                }
                lastTabClickTime = System.currentTimeMillis();
                resetTabIcons();
                selectTab(0);
                tabFirst.setIconBitmap(this, R.drawable.ic_tab_home_selected);
                // After switching, each branch posts an event tagged 50001 to 50005 for the chosen
                // tab.
                EventBean<Object> eventBean1 = new EventBean();
                eventBean1.setTag(50001);
                EventBus.getDefault().post(eventBean1);
                break;
            case R.id.tab_second:
                if (System.currentTimeMillis() - lastTabClickTime < 500) {
                    ToastUtil.makeText(this, "您点击的太快了").show();
                    return;
                }
                lastTabClickTime = System.currentTimeMillis();
                resetTabIcons();
                selectTab(1);
                tabSecond.setIconBitmap(this, R.drawable.ic_tab_star_selected);
                EventBean<Object> eventBean2 = new EventBean();
                eventBean2.setTag(50002);
                EventBus.getDefault().post(eventBean2);
                break;
            case R.id.tab_third:
                if (System.currentTimeMillis() - lastTabClickTime < 500) {
                    ToastUtil.makeText(this, "您点击的太快了").show();
                    return;
                }
                lastTabClickTime = System.currentTimeMillis();
                resetTabIcons();
                selectTab(2);
                tabThird.setIconBitmap(this, R.drawable.ic_tab_data_selected);
                EventBean<Object> eventBean3 = new EventBean();
                eventBean3.setTag(50003);
                EventBus.getDefault().post(eventBean3);
                break;
            case R.id.tab_fourth:
                if (System.currentTimeMillis() - lastTabClickTime < 500) {
                    ToastUtil.makeText(this, "您点击的太快了").show();
                    return;
                }
                lastTabClickTime = System.currentTimeMillis();
                resetTabIcons();
                selectTab(3);
                tabFourth.setIconBitmap(this, R.drawable.ic_tab_find_selected);
                EventBean<Object> eventBean4 = new EventBean();
                eventBean4.setTag(50004);
                EventBus.getDefault().post(eventBean4);
                break;
            case R.id.tab_fifth:
                if (System.currentTimeMillis() - lastTabClickTime < 500) {
                    ToastUtil.makeText(this, "您点击的太快了").show();
                    return;
                }
                lastTabClickTime = System.currentTimeMillis();
                resetTabIcons();
                selectTab(4);
                tabFifth.setIconBitmap(this, R.drawable.ic_tab_personal_selected);
                EventBean<Object> eventBean5 = new EventBean();
                eventBean5.setTag(50005);
                EventBus.getDefault().post(eventBean5);
                break;
        }
    }

    /**
     * Delivered on the main thread, so the view updates below are allowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBean event) {


        // Tag 60001 stores the payload in both message fields and shows the badge layout. Tag
        // 60002 updates only currentMessage and hides it, so lastMessage keeps the earlier value.
        if (event.getTag() == 60001) {
            currentMessage = event.getMsg().toString();
            lastMessage = event.getMsg().toString();
            messageBadgeLayout.setVisibility(View.VISIBLE);
        } else if (event.getTag() == 60002) {
            currentMessage = event.getMsg().toString();
            messageBadgeLayout.setVisibility(View.GONE);
        } else if (event.getTag() == 80001) {
            // Skips the switch when views are not yet built. Unlike a tab click, this jump to the
            // second page posts no tag event.
            if (viewPager == null)
                return;
            resetTabIcons();
            selectTab(1);
            tabSecond.setIconBitmap(this, R.drawable.ic_tab_star_selected);
        } else if (event.getTag() == 100001) {
            int msgCount = JMessageClient.getAllUnReadMsgCount();
            if (msgCount > 0) {
                if (msgCount > 99) {
                    unreadBadge.setVisibility(View.VISIBLE);
                    unreadBadge.setText("99..");
                } else {
                    unreadBadge.setVisibility(View.VISIBLE);
                    unreadBadge.setText(msgCount + "");
                }
            } else {
                unreadBadge.setVisibility(View.GONE);
                unreadBadge.setText("");
            }
        } else if (event.getTag() == 100003) {
            int msgCount = JMessageClient.getAllUnReadMsgCount();
            if (msgCount > 0) {
                if (msgCount > 99) {
                    unreadBadge.setVisibility(View.VISIBLE);
                    unreadBadge.setText("99..");
                } else {
                    unreadBadge.setVisibility(View.VISIBLE);
                    unreadBadge.setText(msgCount + "");
                }
            } else {
                unreadBadge.setVisibility(View.GONE);
                unreadBadge.setText("");
            }
        } else if (event.getTag() == 4) {
            // Does what a click on the fourth tab does, including posting tag 50004, but skips the
            // click throttle.
            resetTabIcons();
            CustomShadeView tab = tabs.get(3);
            tab.setIconAlpha(1.0f);
            viewPager.setCurrentItem(3, false);
            tabFourth.setIconBitmap(this, R.drawable.ic_tab_find_selected);
            EventBean<Object> eventBean = new EventBean();
            eventBean.setTag(50004);
            EventBus.getDefault().post(eventBean);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When currentMessage contains any of the first four route paths, back needs a second
            // press within 2000 ms to close every activity through finishAll. For example, a press
            // at 0 ms shows the hint, a press at 1500 ms exits, and a press at 2500 ms shows the
            // hint again.
            if (currentMessage.contains(AppConfig.Route_PATHS_LIST.get(0)) || currentMessage.contains(AppConfig.Route_PATHS_LIST.get(1))
                    || currentMessage.contains(AppConfig.Route_PATHS_LIST.get(2)) || currentMessage.contains(AppConfig.Route_PATHS_LIST.get(3))) {
                if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                    Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
                    lastBackPressTime = System.currentTimeMillis();
                } else {
                    BaseApplication.getInstance().finishAll();
                }
            } else {
                // Otherwise it posts one navigation tag, chosen by the first route path found in
                // lastMessage. If none is found, nothing is posted.
                if (lastMessage.contains(AppConfig.Route_PATHS_LIST.get(0))) {
                    EventBus.getDefault().post(new EventBean(70001));
                } else if (lastMessage.contains(AppConfig.Route_PATHS_LIST.get(1))) {
                    EventBus.getDefault().post(new EventBean(70003));
                } else if (lastMessage.contains(AppConfig.Route_PATHS_LIST.get(2))) {
                    EventBus.getDefault().post(new EventBean(70004));
                } else if (lastMessage.contains(AppConfig.Route_PATHS_LIST.get(3))) {
                    EventBus.getDefault().post(new EventBean(70005));
                }
            }
            // Back is always consumed here, so the default behaviour of finishing the activity
            // never runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}

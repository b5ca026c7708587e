package com.qf.mayijingbang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.qf.mayijingbang.R;
import com.qf.mayijingbang.bean.UserInfoBean;
import com.qf.mayijingbang.util.Base64Util;
import com.qf.mayijingbang.util.SpUtil;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest extends ScreenTestSupport {

    @Test
    public void firstRunShowsTheGuidePagesAndStartOpensLogin() throws Exception {
        GuideActivity guide = open(GuideActivity.class, new Intent());
        assertEquals(View.GONE, guide.findViewById(R.id.tv_time).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        ViewPager pager = guide.findViewById(R.id.vp_guide);
        assertEquals(View.VISIBLE, pager.getVisibility());
        View start = guide.findViewById(R.id.tv_start);
        assertEquals(View.GONE, start.getVisibility());
        pager.setCurrentItem(1);
        assertEquals(View.VISIBLE, start.getVisibility());

        start.performClick();
        started(LoginActivity.class);
        assertTrue(guide.isFinishing());
        assertFalse(SpUtil.get(app, "isFirstStart", true));
    }

    @Test
    public void storedPhoneAccountLogsInToTheMainScreen() throws Exception {
        int id = backend.addUser("13800000001", "secret1", "小明");
        registerImUser(id);
        SpUtil.put(app, "isFirstStart", false);
        UserInfoBean stored = new UserInfoBean();
        stored.setToken("token-of-the-last-session");
        stored.setLoginAccount(Base64Util.encode("13800000001"));
        stored.setPwd(Base64Util.encode("secret1"));
        SpUtil.saveObject(app, stored, "USER_INFO");

        GuideActivity guide = open(GuideActivity.class, new Intent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        started(MainActivity.class);
        assertTrue(guide.isFinishing());
        assertEquals(id, SpUtil.getUserInfo(app, "USER_INFO").getUserId());
    }
}

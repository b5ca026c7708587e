/*
 * Exercises GuideActivity's start-up routes. On first run the splash gives way to the guide pages,
 * and the start button opens LoginActivity and clears isFirstStart. With a stored phone account it
 * logs in by itself to MainActivity, only once even when skip is tapped early. A failed automatic
 * login, whether the IM refuses it or the backend is down, falls back to LoginActivity. The 3 s of
 * looper time advanced after each open covers the splash delay.
 */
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
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest extends ScreenTestSupport {

    @Test
    public void firstRunShowsTheGuidePagesAndStartOpensLogin() throws Exception {
        GuideActivity guide = open(GuideActivity.class, new Intent());
        // tv_time starts hidden on a first run.
        assertEquals(View.GONE, guide.findViewById(R.id.tv_time).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        ViewPager pager = guide.findViewById(R.id.vp_guide);
        assertEquals(View.VISIBLE, pager.getVisibility());
        View start = guide.findViewById(R.id.tv_start);
        assertEquals(View.GONE, start.getVisibility());
        // The start button is hidden on page 0 and shown once page 1 is current.
        pager.setCurrentItem(1);
        assertEquals(View.VISIBLE, start.getVisibility());

        start.performClick();
        started(LoginActivity.class);
        assertTrue(guide.isFinishing());
        // The default of true would come back if the flag had never been written.
        assertFalse(SpUtil.get(app, "isFirstStart", true));
    }

    /** A returning phone user as the last login left it: a backend account, its phone and password kept in USER_INFO. */
    private int storedPhoneAccount(String phone, String password) {
        // addUser answers the account's id, which the tests compare with the user id stored after
        // the automatic login.
        int id = backend.addUser(phone, password, "小明");
        SpUtil.put(app, "isFirstStart", false);
        UserInfoBean stored = new UserInfoBean();
        stored.setToken("token-of-the-last-session");
        // Account and password are stored Base64-encoded through Base64Util, the form
        // LoginActivityTest decodes after a real login.
        stored.setLoginAccount(Base64Util.encode(phone));
        stored.setPwd(Base64Util.encode(password));
        SpUtil.saveObject(app, stored, "USER_INFO");
        return id;
    }

    @Test
    public void storedPhoneAccountLogsInToTheMainScreen() throws Exception {
        int id = storedPhoneAccount("13800000001", "secret1");
        // The id gets an IM account here; without one the IM login is refused, as the failure test
        // shows.
        registerImUser(id);

        GuideActivity guide = open(GuideActivity.class, new Intent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        started(MainActivity.class);
        assertTrue(guide.isFinishing());
        // The stored token-only user has been replaced by the login's answer, which carries the
        // backend's id.
        assertEquals(id, SpUtil.getUserInfo(app, "USER_INFO").getUserId());
    }

    @Test
    public void skipBeforeTheSplashEndsLogsInOnce() throws Exception {
        registerImUser(storedPhoneAccount("13800000005", "secret5"));
        // no frame runs until the skip is tapped, so it is tapped before the splash ends
        ShadowChoreographer.setPaused(true);
        GuideActivity guide = open(GuideActivity.class, new Intent());
        click(guide, R.id.tv_time);
        // Frames resume and the 3 s let the splash's own timer fire as well, which must not start
        // a second login.
        ShadowChoreographer.setPaused(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        started(MainActivity.class);
        // each login request shows its loading dialog
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void failedAutoLoginOpensTheLoginScreen() throws Exception {
        // no IM account yet: the IM login is refused with 801003
        storedPhoneAccount("13800000006", "secret6");
        GuideActivity guide = open(GuideActivity.class, new Intent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        started(LoginActivity.class);
        assertTrue(guide.isFinishing());

        // Second route: with the backend down the login request itself fails, and the screen still
        // falls back to LoginActivity.
        backend.stop();
        guide = open(GuideActivity.class, new Intent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        started(LoginActivity.class);
        assertTrue(guide.isFinishing());
    }
}

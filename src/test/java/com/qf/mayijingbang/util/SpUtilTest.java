/*
 * Checks that the user record under "USER_INFO" survives a save and read through SpUtil and
 * disappears after clear: the read is null before any save, the fields match after saving, and the
 * read is null again once cleared. The login account is stored Base64-encoded, and the test itself
 * decodes it after reading.
 */
package com.qf.mayijingbang.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.qf.mayijingbang.bean.UserInfoBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpUtilTest {

    @Test
    public void userRecordRoundTripUntilCleared() {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric starts each test with empty preferences, so nothing is stored yet.
        assertNull(SpUtil.getUserInfo(context, "USER_INFO"));

        UserInfoBean user = new UserInfoBean();
        user.setToken("token-1");
        user.setUserId(42);
        // The stored account is the encoded form, and the test, not SpUtil, decodes it when
        // reading it back.
        user.setLoginAccount(Base64Util.encode("13800000000"));
        SpUtil.saveObject(context, user, "USER_INFO");

        UserInfoBean read = SpUtil.getUserInfo(context, "USER_INFO");
        assertEquals("token-1", read.getToken());
        assertEquals(42, read.getUserId());
        assertEquals("13800000000", Base64Util.decode(read.getLoginAccount()));

        // After clear the same key reads back as null, which is the state the app sees after
        // logout.
        SpUtil.clear(context);
        assertNull(SpUtil.getUserInfo(context, "USER_INFO"));
    }
}

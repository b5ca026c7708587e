/*
 * Tests LoginActivity's checks and outcomes against the BackendServer from ScreenTestSupport.
 * Local validation of the agreement box and the password length happens before any request. A
 * successful phone login stores the user under USER_INFO and opens MainActivity. The other cases
 * are a backend refusal, a frozen account sent to FeedbackActivity, and the links to other
 * screens. The login helper does the full input for the backend cases.
 */
package com.qf.mayijingbang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;

import com.qf.mayijingbang.R;
import com.qf.mayijingbang.util.Base64Util;
import com.qf.mayijingbang.util.SpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends ScreenTestSupport {

    /**
     * Ticks the agreement, types the credentials and taps login; the request is asynchronous, so
     * callers await its outcome themselves.
     */
    private LoginActivity login(String phone, String password) {
        LoginActivity login = open(LoginActivity.class, new Intent());
        ((CheckBox) login.findViewById(R.id.login_agreement_check_box)).setChecked(true);
        type(login, R.id.login_account_edit, phone);
        type(login, R.id.login_password_edit, password);
        click(login, R.id.login_login_button);
        return login;
    }

    @Test
    public void phoneLoginChecksItsInputThenOpensTheMainScreen() throws Exception {
        int id = backend.addUser("13800000002", "secret2", "小红");
        LoginActivity login = open(LoginActivity.class, new Intent());
        type(login, R.id.login_account_edit, "13800000002");
        type(login, R.id.login_password_edit, "secret2");
        click(login, R.id.login_login_button);
        // With the agreement unticked, the attempt is refused with a toast even though the
        // credentials are right.
        assertEquals("\u2139 请阅读使用协议", ShadowToast.getTextOfLatestToast());

        ((CheckBox) login.findViewById(R.id.login_agreement_check_box)).setChecked(true);
        // A five-character password is refused locally, while the seven-character one below
        // passes.
        type(login, R.id.login_password_edit, "12345");
        click(login, R.id.login_login_button);
        assertEquals("\u2139 密码至少为6位", ShadowToast.getTextOfLatestToast());
        // Nothing is stored when validation fails.
        assertNull(SpUtil.getUserInfo(app, "USER_INFO"));

        type(login, R.id.login_password_edit, "secret2");
        click(login, R.id.login_login_button);
        started(MainActivity.class);
        assertTrue(login.isFinishing());
        assertEquals(id, SpUtil.getUserInfo(app, "USER_INFO").getUserId());
        // The account is kept Base64-encoded; decoding gives back the typed phone.
        assertEquals("13800000002", Base64Util.decode(SpUtil.getUserInfo(app, "USER_INFO").getLoginAccount()));
    }

    @Test
    public void wrongPasswordIsRefusedByTheBackend() throws Exception {
        backend.addUser("13800000003", "secret3", "小刚");
        login("13800000003", "secret4");
        awaitToast("手机号或密码错误");
        assertNull(SpUtil.getUserInfo(app, "USER_INFO"));
    }

    @Test
    public void frozenAccountIsSentToFeedback() throws Exception {
        int id = backend.addUser("13800000004", "secret4", "小李");
        // With status 0 the login ends in FeedbackActivity instead of MainActivity.
        backend.setStatus(id, 0);
        login("13800000004", "secret4");
        Intent intent = started(FeedbackActivity.class);
        // These extras are the ones FeedbackActivityTest opens the screen with.
        assertEquals("意见反馈", intent.getStringExtra("title"));
        assertEquals("0", intent.getStringExtra("taskId"));
    }

    @Test
    public void linksOpenForgottenPasswordRegisterAndTheAgreementAndCloseLeaves() throws Exception {
        LoginActivity login = open(LoginActivity.class, new Intent());
        click(login, R.id.login_forgot_pwd_text);
        started(ForgetPwdActivity.class);
        click(login, R.id.login_register_text);
        started(RegisterActivity.class);
        click(login, R.id.login_agreement_text);
        // AgreementActivity is also built from its intent, to check that it starts.
        open(AgreementActivity.class, started(AgreementActivity.class));
        click(login, R.id.login_close_icon);
        assertTrue(login.isFinishing());
    }
}

/*
 * Covers the password reset screen. For a registered phone, the BackendServer records an SMS code;
 * that code plus a new password resets the account, and LoginActivity then signs in with the new
 * password. For an unregistered phone the request is refused and no code is issued.
 */
package com.qf.mayijingbang.activity;

import static com.qf.mayijingbang.TestSupport.await;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.qf.mayijingbang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForgetPwdActivityTest extends ScreenTestSupport {

    @Test
    public void resetWithTheSmsCodeThenLoginWithTheNewPassword() throws Exception {
        backend.addUser("13800000008", "oldpass", "小赵");
        ForgetPwdActivity forget = open(ForgetPwdActivity.class, new Intent());
        type(forget, R.id.et_phone, "13800000008");
        click(forget, R.id.tv_get_verification_code);
        // The code is issued asynchronously; lastCode stays null until the backend has one for the
        // phone.
        await(() -> backend.lastCode("13800000008") != null);

        type(forget, R.id.et_verification_code, backend.lastCode("13800000008"));
        type(forget, R.id.et_login_psw, "newpass");
        type(forget, R.id.et_login_psw_confirm, "newpass");
        click(forget, R.id.btn_reset_psw);
        // The login screen is built from the intent the reset started, so it runs as the app
        // launched it.
        LoginActivity login = open(LoginActivity.class, started(LoginActivity.class));
        assertTrue(forget.isFinishing());

        ((android.widget.CheckBox) login.findViewById(R.id.login_agreement_check_box)).setChecked(true);
        type(login, R.id.login_account_edit, "13800000008");
        type(login, R.id.login_password_edit, "newpass");
        click(login, R.id.login_login_button);
        // Reaching MainActivity proves the backend now accepts the new password.
        started(MainActivity.class);
    }

    @Test
    public void unregisteredPhoneGetsNoCode() throws Exception {
        ForgetPwdActivity forget = open(ForgetPwdActivity.class, new Intent());
        type(forget, R.id.et_phone, "13800000009");
        click(forget, R.id.tv_get_verification_code);
        awaitToast("该手机号未注册");
        // Null proves the refusal came before any code was created.
        assertNull(backend.lastCode("13800000009"));
    }
}

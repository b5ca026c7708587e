/*
 * Exercises sign-up in two ways. The first requests an SMS code from the in-process backend, waits
 * for the button's countdown and registers with that code. The second runs the checks that stop a
 * taken phone or bad fields. fill types all five fields each time, so every attempt starts from a
 * known form.
 */
package com.qf.mayijingbang.activity;

import static com.qf.mayijingbang.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.qf.mayijingbang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest extends ScreenTestSupport {

    /**
     * Overwrites every field, so successive attempts differ only in the values the caller changes.
     */
    private void fill(RegisterActivity register, String nickname, String phone, String code, String pwd, String again) {
        type(register, R.id.nickname_edit, nickname);
        type(register, R.id.phone_edit, phone);
        type(register, R.id.code_edit, code);
        type(register, R.id.password_edit, pwd);
        type(register, R.id.confirm_password_edit, again);
    }

    @Test
    public void registerWithTheSmsCodeEndsOnTheMainScreen() throws Exception {
        RegisterActivity register = open(RegisterActivity.class, new Intent());
        type(register, R.id.phone_edit, "13800000005");
        click(register, R.id.get_code_button);
        // The backend generates the code, so the test waits until one is stored for this phone. It
        // then waits for the button to switch to its countdown text.
        await(() -> backend.lastCode("13800000005") != null);
        TextView getCode = register.findViewById(R.id.get_code_button);
        await(() -> getCode.getText().toString().endsWith("秒后获取验证码"));

        fill(register, "新用户", "13800000005", backend.lastCode("13800000005"), "secret5", "secret5");
        click(register, R.id.register_button);
        // A successful register must start MainActivity, finish this screen and post an EventBean
        // with tag 2. Afterwards the backend must hold no code for the phone.
        started(MainActivity.class);
        assertTrue(register.isFinishing());
        assertEquals(2, postedTag);
        assertNull(backend.lastCode("13800000005"));
    }

    @Test
    public void takenPhoneAndFieldChecksStopBeforeTheBackend() throws Exception {
        backend.addUser("13800000006", "secret6", "老用户");
        RegisterActivity register = open(RegisterActivity.class, new Intent());
        type(register, R.id.phone_edit, "13800000006");
        click(register, R.id.get_code_button);
        // A phone that is already registered gets a toast, and the backend issues no code for it.
        awaitToast("手机号已注册");
        assertNull(backend.lastCode("13800000006"));

        // The toasts are read without waiting, so these checks must finish on the click itself.
        // The code 123456 is arbitrary because these attempts are refused before it matters.
        fill(register, "网赌小王", "13800000007", "123456", "secret7", "secret7");
        click(register, R.id.register_button);
        assertEquals("\u26a0 昵称含有非法字符", ShadowToast.getTextOfLatestToast());
        fill(register, "小王", "13800000007", "123456", "secret7", "secret8");
        click(register, R.id.register_button);
        assertEquals("\u26a0 两次密码不一致", ShadowToast.getTextOfLatestToast());
    }
}

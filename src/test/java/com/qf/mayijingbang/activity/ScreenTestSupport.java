package com.qf.mayijingbang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.bumptech.glide.Glide;
import com.qf.mayijingbang.base.AppConstants;
import com.qf.mayijingbang.network.ApiHelper;
import com.qf.mayijingbang.network.RetrofitClient;
import com.qf.mayijingbang.stub.BackendServer;
import com.qf.mayijingbang.stub.ImServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.options.RegisterOptionalUserInfo;
import cn.jpush.im.api.BasicCallback;
import cn.zensaro.biz.Config;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Screens run against the backend and IM stand-ins in-process; activities opened here are destroyed and Glide is
 * stopped after each test, so nothing calls back into the next one.
 */
public abstract class ScreenTestSupport {

    protected BackendServer backend;
    protected ImServer im;
    protected Application app;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void startServers() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = new BackendServer();
        backend.start();
        String url = backend.baseUrl();
        AppConstants.baseUrl = url;
        RetrofitClient.baseUrl = url;
        RetrofitClient.getInstance().setBaseUrl(url);
        ApiHelper.weChatBaseUrl = url + "/sns/";
        im = new ImServer();
        im.start();
        Config.imPort = im.port();
        Config.imHttpPort = im.httpPort();
    }

    @After
    public void stopServers() {
        for (ActivityController<?> c : opened) {
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        Glide.tearDown();
        JMessageClient.logout();
        im.stop();
        backend.stop();
    }

    /** An IM account as the main screen creates it for a backend user: name and password are the user id. */
    protected void registerImUser(int userId) throws InterruptedException {
        AtomicInteger code = new AtomicInteger(-1);
        JMessageClient.register(userId + "", userId + "", new RegisterOptionalUserInfo(), new BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage) {
                code.set(responseCode);
            }
        });
        await(() -> code.get() == 0);
    }

    protected <T extends Activity> T open(Class<T> clazz, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(clazz, intent).setup();
        opened.add(c);
        return c.get();
    }

    /** Runs the main looper until the condition holds (network replies arrive on it). */
    protected void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Waits for the next screen the app starts, checks that it is clazz, and returns its intent. */
    protected Intent started(Class<? extends Activity> clazz) throws InterruptedException {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(clazz.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    protected void awaitToast(String text) throws InterruptedException {
        await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().toString().endsWith(text));
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }
}

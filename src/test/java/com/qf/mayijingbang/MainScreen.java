package com.qf.mayijingbang;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.qf.mayijingbang.activity.MainActivity;
import com.qf.mayijingbang.base.AppConstants;
import com.qf.mayijingbang.bean.UserInfoBean;
import com.qf.mayijingbang.network.RetrofitClient;
import com.qf.mayijingbang.stub.BackendServer;
import com.qf.mayijingbang.stub.ImServer;
import com.qf.mayijingbang.util.SpUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import cn.jpush.im.android.api.JMessageClient;
import cn.zensaro.biz.Config;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test fixture: the backend and IM stand-ins with one signed-in user, and the main screen opened on it.
 */
public class MainScreen {

    public final BackendServer backend = new BackendServer();
    public final ImServer im = new ImServer();
    public int userId;
    public String token;
    public MainActivity activity;
    private ActivityController<MainActivity> controller;

    /** Starts the backend, logs a new user in there and stores that user as the app does after login. */
    public void signIn() throws Exception {
        im.start();
        Config.imHost = "127.0.0.1";
        Config.imPort = im.port();
        Config.imHttpPort = im.httpPort();
        backend.start();
        String url = backend.baseUrl();
        AppConstants.baseUrl = url;
        RetrofitClient.baseUrl = url;
        RetrofitClient.getInstance().setBaseUrl(url);
        userId = backend.addUser("13800000001", "123456", "小明");
        HttpURLConnection login = (HttpURLConnection) new URL(url + "/app/user/login?phone=13800000001&password=123456").openConnection();
        login.setRequestMethod("POST");
        try (InputStream in = login.getInputStream()) {
            token = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data").getString("token");
        }
        UserInfoBean user = new UserInfoBean();
        user.setToken(token);
        user.setUserId(userId);
        user.setNickname("小明");
        Context context = RuntimeEnvironment.getApplication();
        SpUtil.saveObject(context, user, "USER_INFO");
        SpUtil.put(context, "IS_FIRST_OPEN_APP", 1);
    }

    public MainActivity open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        JMessageClient.logout();
        im.stop();
        backend.stop();
    }

    public WebView webView(int id) {
        return activity.findViewById(id);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds (network replies come from other threads), for up to 10 s. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
    }
}

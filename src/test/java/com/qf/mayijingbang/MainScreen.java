/*
 * A per-test fixture for MainActivity tests. signIn starts the IM and backend servers, creates a
 * user on the backend, logs it in through the app's network layer and writes the user and a
 * first-open flag to SharedPreferences. open then builds MainActivity on that stored state. close
 * tears everything down. signIn must run before open, and close after each test, so that the
 * servers and the IM session end with the test.
 */
package com.qf.mayijingbang;

import static com.qf.mayijingbang.TestSupport.idle;
import static com.qf.mayijingbang.TestSupport.login;
import static com.qf.mayijingbang.TestSupport.serve;

import android.content.Context;
import android.webkit.WebView;

import com.qf.mayijingbang.activity.MainActivity;
import com.qf.mayijingbang.bean.UserInfoBean;
import com.qf.mayijingbang.stub.BackendServer;
import com.qf.mayijingbang.stub.ImServer;
import com.qf.mayijingbang.util.SpUtil;

import cn.jpush.im.android.api.JMessageClient;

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
        serve(im);
        serve(backend);
        // addUser answers the backend's id for the new account; it is kept in userId for the
        // tests' assertions and IM registrations.
        userId = backend.addUser("13800000001", "123456", "小明");
        UserInfoBean user = login("13800000001", "123456");
        token = user.getToken();
        // TestSupport.login stores only the token and the user id, so the nickname is set here and
        // the user is saved again under USER_INFO with it.
        user.setNickname("小明");
        Context context = RuntimeEnvironment.getApplication();
        SpUtil.saveObject(context, user, "USER_INFO");
        // Written before open() so MainActivity starts with the flag already present.
        SpUtil.put(context, "IS_FIRST_OPEN_APP", 1);
    }

    public MainActivity open() {
        // setup() runs create through resume; idle() then runs what those callbacks posted to the
        // main looper.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    public void close() {
        // controller is null when open() never ran, and then only the IM session and the servers
        // are closed.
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
}

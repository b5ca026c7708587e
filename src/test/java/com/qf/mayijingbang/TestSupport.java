/*
 * Static helpers the tests build on. serve points the app's static base URLs and IM host and ports
 * at locally started servers, and must run before the app makes any request. Asynchronous work is
 * awaited by polling: idleUntil drains the Robolectric main looper, checks a condition and sleeps
 * 10 ms, for at most 1000 rounds. await, call, sendMessage and request build on it, so callbacks
 * posted to the main looper from network threads are delivered. login and picture prepare the
 * stored user and the image files used by the screens under test.
 */
package com.qf.mayijingbang;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.google.gson.Gson;
import com.qf.mayijingbang.base.AppConstants;
import com.qf.mayijingbang.bean.LoginBean;
import com.qf.mayijingbang.bean.UserInfoBean;
import com.qf.mayijingbang.network.ApiHelper;
import com.qf.mayijingbang.network.LoadingObserver;
import com.qf.mayijingbang.network.ResultCallback;
import com.qf.mayijingbang.network.RetrofitClient;
import com.qf.mayijingbang.stub.BackendServer;
import com.qf.mayijingbang.stub.ImServer;
import com.qf.mayijingbang.util.SpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.api.BasicCallback;
import cn.zensaro.biz.Config;

import org.robolectric.RuntimeEnvironment;

/** What the tests share: the stand-in servers started, the main looper run until a condition holds, calls awaited. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the backend stand-in and points the app's REST and WeChat addresses at it. */
    public static BackendServer serve(BackendServer backend) throws IOException {
        backend.start();
        String url = backend.baseUrl();
        // Sets both static addresses and repoints the RetrofitClient instance, so requests reach
        // the local server whichever of them the app reads.
        AppConstants.baseUrl = RetrofitClient.baseUrl = url;
        RetrofitClient.getInstance().setBaseUrl(url);
        // WeChat API calls go to the same server under a /sns/ path.
        ApiHelper.weChatBaseUrl = url + "/sns/";
        return backend;
    }

    /** Starts the IM stand-in and points the IM layer at it. */
    public static ImServer serve(ImServer im) throws IOException {
        im.start();
        Config.imHost = "127.0.0.1";
        Config.imPort = im.port();
        Config.imHttpPort = im.httpPort();
        return im;
    }

    public static void idle() {
        // Runs every task already due on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds (replies from other threads arrive on it), for up to 10 s; answers whether it held. */
    public static boolean idleUntil(BooleanSupplier done) {
        // 1000 rounds of about 10 ms sleep give roughly 10 s of real time. Looper time is not
        // advanced here, so tasks posted with a delay stay queued.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
        return false;
    }

    /** As idleUntil, failing the test where done does not hold in time. */
    public static void await(BooleanSupplier done) {
        assertTrue("timed out", idleUntil(done));
    }

    /** Runs the IM call and waits for its callback's code. */
    public static int call(Consumer<BasicCallback> call) {
        // Integer.MIN_VALUE marks that no reply has come yet, so any real code, including 0, ends
        // the wait.
        AtomicInteger code = new AtomicInteger(Integer.MIN_VALUE);
        call.accept(new BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage) {
                code.set(responseCode);
            }
        });
        // Fails the test after about 10 s if the callback never fires.
        await(() -> code.get() != Integer.MIN_VALUE);
        return code.get();
    }

    /** Sends the IM message and waits for its send code. */
    public static int sendMessage(Message message) {
        return call(cb -> {
            // The callback is attached before sending so the send result has somewhere to go.
            message.setOnSendCompleteCallback(cb);
            JMessageClient.sendMessage(message);
        });
    }

    /** Sends a request through the app's network layer and waits for the body, or for the failure's message. */
    public static String request(Consumer<LoadingObserver> request) {
        // The one-element array lets the anonymous callback hand back its value. Null means no
        // answer yet, so a null body or null failure message would keep waiting until the timeout.
        String[] reply = new String[1];
        request.accept(new LoadingObserver(new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                reply[0] = result;
            }

            @Override
            public void onFailure(String msg) {
                reply[0] = msg;
            }
        }));
        await(() -> reply[0] != null);
        return reply[0];
    }

    /** Logs the user in at the backend and stores it as the app does after a login; answers the stored user. */
    public static UserInfoBean login(String phone, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("password", password);
        // request answers the raw response body, which is parsed as a LoginBean whose data holds
        // the token and the user id.
        LoginBean bean = new Gson().fromJson(request(o -> ApiHelper.login(params, o)), LoginBean.class);
        // Only the token and the user id are kept; callers add any other fields themselves, as
        // MainScreen does with the nickname.
        UserInfoBean user = new UserInfoBean();
        user.setToken(bean.getData().getToken());
        user.setUserId(bean.getData().getUserId());
        SpUtil.saveObject(RuntimeEnvironment.getApplication(), user, "USER_INFO");
        return user;
    }

    /** A one-colour JPEG of the given size in the cache dir; answers its path. */
    public static String picture(String name, int width, int height) throws IOException {
        // ARGB_8888 encoded as JPEG at quality 100 gives a real, decodable picture of width by
        // height pixels, for example 1600 by 1200 in the compression test. The name is used as
        // given, so a .png name still holds JPEG data.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        // A second call with the same name overwrites the earlier file in the cache dir.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file.getAbsolutePath();
    }
}

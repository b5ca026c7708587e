package com.qf.mayijingbang.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qf.mayijingbang.R;
import com.qf.mayijingbang.activity.MessageActivity;
import com.qf.mayijingbang.activity.NotificationActivity;
import com.qf.mayijingbang.base.AppConstants;
import com.qf.mayijingbang.bean.UserInfoBean;
import com.qf.mayijingbang.network.RetrofitClient;
import com.qf.mayijingbang.stub.BackendServer;
import com.qf.mayijingbang.util.SpUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessageCentreTest {

    private BackendServer backend;
    private Context context;
    private int userId;
    private UserInfoBean user;

    @Before
    public void setUp() throws IOException {
        backend = new BackendServer();
        backend.start();
        AppConstants.baseUrl = backend.baseUrl();
        RetrofitClient.getInstance().setBaseUrl(backend.baseUrl());
        context = RuntimeEnvironment.getApplication();
        userId = backend.addUser("13800000001", "secret1", "Ann");
        user = new UserInfoBean();
        user.setUserId(userId);
        user.setToken(post("/app/user/login?phone=13800000001&password=secret1").getAsJsonObject("data").get("token").getAsString());
        SpUtil.saveObject(context, user, "USER_INFO");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private JsonObject post(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("authorization", user == null ? null : user.getToken());
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the network, then lays the list out and drags it at its end, as a finger would. */
    private static void dragToEnd(RecyclerView list) throws InterruptedException {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notificationsArePagedUntilAShortPage() throws Exception {
        for (int i = 1; i <= 15; i++) {
            backend.addNotice(userId, "notice " + i, "content " + i);
        }
        org.robolectric.android.controller.ActivityController<FragmentActivity> controller =
                Robolectric.buildActivity(FragmentActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        controller.setup();
        NotificationFragment fragment = NotificationFragment.newInstance();
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = fragment.getView().findViewById(R.id.rv_notification);

        await(() -> list.getAdapter().getItemCount() == 10);
        assertEquals(10, list.getAdapter().getItemCount());

        dragToEnd(list);
        await(() -> list.getAdapter().getItemCount() == 15);
        assertEquals(15, list.getAdapter().getItemCount());

        // The short second page ended loading: a third page exists now but is not asked for.
        for (int i = 16; i <= 25; i++) {
            backend.addNotice(userId, "notice " + i, "content " + i);
        }
        dragToEnd(list);
        await(() -> list.getAdapter().getItemCount() > 15);
        assertEquals(15, list.getAdapter().getItemCount());
    }

    @Test
    public void aFailedPageIsAskedForAgain() throws Exception {
        for (int i = 1; i <= 12; i++) {
            backend.addNotice(userId, "notice " + i, "content " + i);
        }
        NotificationActivity activity = Robolectric.setupActivity(NotificationActivity.class);
        RecyclerView list = activity.findViewById(R.id.rv_notice);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swip_notice);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);

        String token = user.getToken();
        user.setToken("expired");
        SpUtil.saveObject(context, user, "USER_INFO");
        dragToEnd(list);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("请求失败 : 401", ShadowToast.getTextOfLatestToast());
        assertEquals(10, list.getAdapter().getItemCount());
        assertFalse(refresh.isRefreshing());

        user.setToken(token);
        SpUtil.saveObject(context, user, "USER_INFO");
        dragToEnd(list);
        await(() -> list.getAdapter().getItemCount() == 12);
        assertEquals(12, list.getAdapter().getItemCount());
    }

    @Test
    public void feedbackMessagesArePaged() throws Exception {
        for (int i = 1; i <= 25; i++) {
            post("/app/user/feedback?userId=" + userId + "&content=question" + i);
        }
        MessageActivity activity = Robolectric.setupActivity(MessageActivity.class);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 20);
        assertEquals(20, list.getAdapter().getItemCount());

        dragToEnd(list);
        await(() -> list.getAdapter().getItemCount() == 25);
        assertEquals(25, list.getAdapter().getItemCount());
    }
}

package com.qf.mayijingbang.fragment;

import static com.qf.mayijingbang.TestSupport.await;
import static com.qf.mayijingbang.TestSupport.call;
import static com.qf.mayijingbang.TestSupport.idle;
import static com.qf.mayijingbang.TestSupport.idleUntil;
import static com.qf.mayijingbang.TestSupport.login;
import static com.qf.mayijingbang.TestSupport.sendMessage;
import static com.qf.mayijingbang.TestSupport.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import com.qf.mayijingbang.R;
import com.qf.mayijingbang.activity.MessageActivity;
import com.qf.mayijingbang.activity.NotificationActivity;
import com.qf.mayijingbang.bean.EventBean;
import com.qf.mayijingbang.bean.UserInfoBean;
import com.qf.mayijingbang.chat.Chat2Activity;
import com.qf.mayijingbang.stub.BackendServer;
import com.qf.mayijingbang.stub.ImServer;
import com.qf.mayijingbang.util.SpUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.options.RegisterOptionalUserInfo;
import cn.jpush.im.api.BasicCallback;
import cn.zensaro.biz.command.GroupCreateRequest;
import cn.zensaro.biz.protocol.ConnectionManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessageCentreTest {

    private BackendServer backend;
    private Context context;
    private int userId;
    private UserInfoBean user;
    private ImServer im;
    /**
     * Null until show runs, and im stays null until startIm runs; tearDown checks both so tests
     * that use neither still pass.
     */
    private ActivityController<FragmentActivity> host;

    @Before
    public void setUp() throws IOException {
        backend = serve(new BackendServer());
        context = RuntimeEnvironment.getApplication();
        userId = backend.addUser("13800000001", "secret1", "Ann");
        // The signed-in user is kept because post sends its token, and one test swaps that token.
        user = login("13800000001", "secret1");
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.pause().stop().destroy();
        }
        if (im != null) {
            JMessageClient.logout();
            im.stop();
        }
        backend.stop();
    }

    /**
     * A POST with no body; reading the response sends it, and HttpURLConnection throws on an error
     * status.
     */
    private String post(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("authorization", user.getToken());
        return new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Lays the list out at its last row and drags it there, as a finger would. */
    private static void dragToEnd(RecyclerView list) throws InterruptedException {
        // Laying out the last row first means the upward swipe below moves the list past its end,
        // which is what triggers loading the next page.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
        swipe(list, 300, 100);
        idle();
    }

    /** A finger put down on the view at fromY, moved to toY and lifted. */
    private static void swipe(View view, int fromY, int toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        // The three events are 10 ms apart, so the gesture has a time span as well as a distance.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    /** A pull as its spinner ends it: Robolectric never ends that animation, so the listener is called here. */
    private static void pull(SwipeRefreshLayout layout) throws ReflectiveOperationException {
        // The layout keeps its listener in the private field mListener, so it is read through
        // reflection.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Refreshing is set first so the layout is in the state a real pull leaves it in when the
        // listener runs.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Shows the fragment in a plain activity with the app's theme. */
    private <F extends Fragment> F show(F fragment) {
        host = Robolectric.buildActivity(FragmentActivity.class);
        // The theme is set before setup, because views are inflated during setup and need the
        // theme's attributes.
        host.get().setTheme(R.style.AppTheme);
        host.setup();
        // commitNow creates the fragment's view before show returns.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        return fragment;
    }

    private void startIm(String... users) throws Exception {
        im = serve(new ImServer());
        for (String name : users) {
            RegisterOptionalUserInfo info = new RegisterOptionalUserInfo();
            // Upper-cased nicknames let the assertions tell a nickname such as "ALICE" from the
            // user name "alice"; the password is the name plus "-pw".
            info.setNickname(name.toUpperCase());
            assertEquals(0, call(cb -> JMessageClient.register(name, name + "-pw", info, cb)));
        }
    }

    @Test
    public void aNotificationOpenedBroadcastShowsTheSystemTab() {
        MessageListFragment fragment = show(new MessageListFragment());
        ViewPager pager = fragment.getView().findViewById(R.id.message_view_pager);
        TabLayout tabs = fragment.getView().findViewById(R.id.tab_layout);
        assertEquals(0, pager.getCurrentItem());

        // The broadcast carries the app's package as both its category and its target package; the
        // fragment reacts by moving the pager to tab 1.
        context.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED")
                .addCategory(context.getPackageName()).setPackage(context.getPackageName()));
        idle();

        assertEquals(1, pager.getCurrentItem());
        assertEquals("系统消息", tabs.getTabAt(tabs.getSelectedTabPosition()).getText());
    }

    @Test
    public void anUnreadConversationIsListedAndItsTapOpensTheChatRead() throws Exception {
        startIm("alice", "bob");
        // Alice sends bob a text; bob then signs in and waits until it counts as unread.
        assertEquals(0, call(cb -> JMessageClient.login("alice", "alice-pw", cb)));
        cn.jpush.im.android.api.model.Message text = JMessageClient.createSingleTextMessage("bob", null, "hello bob");
        assertEquals(0, sendMessage(text));
        JMessageClient.logout();
        assertEquals(0, call(cb -> JMessageClient.login("bob", "bob-pw", cb)));
        await(() -> JMessageClient.getAllUnReadMsgCount() == 1);

        ConversationListFragment fragment = show(ConversationListFragment.newInstance());
        RecyclerView list = fragment.getView().findViewById(R.id.recycler_view_conversations);
        // Child 0 exists because show idles until the list has laid out its first row.
        View row = list.getChildAt(0);
        assertEquals("ALICE", ((TextView) row.findViewById(R.id.tv_conversation_name)).getText().toString());
        assertEquals("hello bob", ((TextView) row.findViewById(R.id.tv_conversation_text)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.tv_conversation_unread)).getText().toString());

        // Tapping the row opens the chat with alice and marks the conversation read, hiding its
        // unread badge.
        row.performClick();
        idle();

        Intent chat = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(Chat2Activity.class.getName(), chat.getComponent().getClassName());
        assertEquals("alice", chat.getStringExtra("targetId"));
        assertEquals("ALICE", chat.getStringExtra("nickname"));
        assertEquals("" + userId, chat.getStringExtra("taskId"));
        assertEquals(0, JMessageClient.getAllUnReadMsgCount());
        assertFalse(list.getChildAt(0).findViewById(R.id.tv_conversation_unread).isShown());
    }

    @Test
    public void aRowWithoutAvatarIsDrawnAndAGroupBesideStopsNoTap() throws Exception {
        startIm("alice", "bob");
        assertEquals(0, call(cb -> JMessageClient.login("bob", "bob-pw", cb)));
        // Creating a message without sending it already gives bob a single conversation with
        // alice.
        JMessageClient.createSingleTextMessage("alice", null, "hi");
        long[] group = {0};
        // The group is created through a raw protocol request; the callback's first extra carries
        // the new group's id, which the test waits for.
        new GroupCreateRequest("team", "", null, 0, 0, null, ConnectionManager.nextRequestId(), 5000).send(new BasicCallback() {
            @Override
            public void gotResult(int code, String message) {
            }

            @Override
            public void gotResult(int code, String message, Object... extras) {
                group[0] = (Long) extras[0];
            }
        });
        await(() -> group[0] != 0);
        // With the group silenced for bob, the list holds two conversations: the chat with alice
        // and the group.
        im.groups().silence(group[0], true, im.uidOf("bob"));
        await(() -> JMessageClient.getConversationList().size() == 2);

        ConversationListFragment fragment = show(ConversationListFragment.newInstance());
        View row = ((RecyclerView) fragment.getView().findViewById(R.id.recycler_view_conversations)).getChildAt(0);
        // Drawing the row without an avatar must not throw.
        row.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        // A tap on the row must not make an EventBus subscriber throw; the loop below checks
        // EventBus's log for errors.
        row.performClick();
        idle();
        // EventBus logs what its subscribers throw.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventBus")) {
            assertFalse(item.toString(), item.type == Log.ERROR);
        }
    }

    @Test
    public void aRefreshListsTheConversationsOfNow() throws Exception {
        startIm("bob");
        assertEquals(0, call(cb -> JMessageClient.login("bob", "bob-pw", cb)));
        // Before the fragment shows, bob has one conversation, with alice.
        JMessageClient.createSingleTextMessage("alice", null, "first");
        ConversationListFragment fragment = show(ConversationListFragment.newInstance());
        RecyclerView list = fragment.getView().findViewById(R.id.recycler_view_conversations);
        assertEquals(1, list.getAdapter().getItemCount());

        // A chat with someone new, then the event the chat screen posts when it closes.
        JMessageClient.createSingleTextMessage("carol", null, "second");
        // The new conversation shows only after this event arrives; idle delivers the event and
        // runs the reload.
        EventBus.getDefault().post(new EventBean(100001));
        idle();

        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void notificationsArePagedUntilAShortPage() throws Exception {
        // With 15 notices, the first page holds 10 and the second page only 5.
        for (int i = 1; i <= 15; i++) {
            backend.addNotice(userId, "notice " + i, "content " + i);
        }
        NotificationFragment fragment = show(NotificationFragment.newInstance());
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
        // idleUntil gives the list time to load more without failing when nothing arrives, so the
        // check below can confirm the count stays at 15.
        idleUntil(() -> list.getAdapter().getItemCount() > 15);
        assertEquals(15, list.getAdapter().getItemCount());
    }

    @Test
    public void aUserWithNoNoticeIsToldSo() {
        // A user with no notices gets a toast, not an empty list.
        Robolectric.setupActivity(NotificationActivity.class);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("暂无消息", ShadowToast.getTextOfLatestToast());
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

        // The good token is saved aside; storing "expired" in its place makes the next page
        // request come back 401.
        String token = user.getToken();
        user.setToken("expired");
        SpUtil.saveObject(context, user, "USER_INFO");
        dragToEnd(list);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("请求失败 : 401", ShadowToast.getTextOfLatestToast());
        // The failed page keeps the first 10 rows and stops the refresh spinner.
        assertEquals(10, list.getAdapter().getItemCount());
        assertFalse(refresh.isRefreshing());

        user.setToken(token);
        SpUtil.saveObject(context, user, "USER_INFO");
        // A page still failing when the token comes back ends the loading; the user pulls again, as here.
        for (int i = 0; i < 5 && list.getAdapter().getItemCount() != 12; i++) {
            dragToEnd(list);
            idleUntil(() -> list.getAdapter().getItemCount() == 12);
        }
        assertEquals(12, list.getAdapter().getItemCount());
    }

    @Test
    public void feedbackMessagesArePaged() throws Exception {
        for (int i = 1; i <= 25; i++) {
            // 25 feedback questions are posted through the backend as the signed-in user.
            post("/app/user/feedback?userId=" + userId + "&content=question" + i);
        }
        // Asks for a one-item page to learn the id of the newest question, so a reply can be
        // attached to it.
        int newest = new org.json.JSONObject(post("/api/user/feedback/message?userId=" + userId + "&page=1&pageSize=1"))
                .getJSONArray("messageList").getJSONObject(0).getInt("id");
        backend.replyFeedback(newest, "answer25");
        MessageActivity activity = Robolectric.setupActivity(MessageActivity.class);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 20);
        assertEquals(20, list.getAdapter().getItemCount());
        // The newest question, which has the reply, comes first.
        assertEquals("answer25", ((TextView) list.getChildAt(0).findViewById(R.id.tv_message_reply)).getText().toString());

        dragToEnd(list);
        await(() -> list.getAdapter().getItemCount() == 25);
        assertEquals(25, list.getAdapter().getItemCount());
    }

    @Test
    public void aPullToRefreshEmptiesTheListAtOnceAndWantsNoStoredUser() throws Exception {
        for (int i = 1; i <= 25; i++) {
            post("/app/user/feedback?userId=" + userId + "&content=question" + i);
        }
        MessageActivity activity = Robolectric.setupActivity(MessageActivity.class);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_layout);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 20);

        // Offline no page comes back; the user scrolls on the list the refresh emptied.
        backend.stop();
        // The pull empties the list at once; with the backend stopped no page comes back, and the
        // swipe then scrolls the empty list.
        pull(refresh);
        swipe(list, 300, 100);
        idle();
        assertEquals(0, list.getChildCount());

        // Clearing the stored preferences removes the user; a pull on a screen with no stored user
        // must end the refresh.
        SpUtil.clear(context);
        MessageActivity signedOut = Robolectric.setupActivity(MessageActivity.class);
        pull(signedOut.findViewById(R.id.swipe_layout));
        assertFalse(((SwipeRefreshLayout) signedOut.findViewById(R.id.swipe_layout)).isRefreshing());
    }
}

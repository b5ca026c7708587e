package com.qf.mayijingbang.chat;

import static com.qf.mayijingbang.TestSupport.await;
import static com.qf.mayijingbang.TestSupport.call;
import static com.qf.mayijingbang.TestSupport.idle;
import static com.qf.mayijingbang.TestSupport.login;
import static com.qf.mayijingbang.TestSupport.picture;
import static com.qf.mayijingbang.TestSupport.sendMessage;
import static com.qf.mayijingbang.TestSupport.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qf.mayijingbang.R;
import com.qf.mayijingbang.chat.widget.ChatView;
import com.qf.mayijingbang.stub.BackendServer;
import com.qf.mayijingbang.stub.ImServer;
import com.qf.mayijingbang.util.ImageUtils;
import com.zhihu.matisse.Matisse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.VoiceContent;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.options.RegisterOptionalUserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

/**
 * The chat screen of user me with user worker, who handed in a proof for me's task, against the
 * backend and IM stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the image compressor decodes the picked picture
public class Chat2ActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final BackendServer backend = new BackendServer();
    private final ImServer im = new ImServer();
    private String me;
    private String worker;
    private String stranger;

    @Before
    public void setUp() throws Exception {
        serve(backend);
        me = String.valueOf(backend.addUser("13800000001", "123456", "发布者"));
        worker = String.valueOf(backend.addUser("13800000002", "123456", "做任务的人"));
        stranger = String.valueOf(backend.addUser("13800000003", "123456", "路人"));
        int task = backend.addTask(Integer.parseInt(me), "关注公众号", "0.80", 5, "");
        String workerToken = login("13800000002", "123456").getToken();
        post("/app/task/submitTask?user_id=" + worker + "&task_id=" + task, workerToken);
        login("13800000001", "123456");

        serve(im);
        imRegister(me, "发布者");
        imRegister(worker, "做任务的人");
    }

    @After
    public void tearDown() {
        JMessageClient.logout();
        im.stop();
        backend.stop();
    }

    @Test
    public void lastTwentyMessagesShownOldestFirstAndPullLoadsOlder() throws Exception {
        assertEquals(0, imLogin(worker));
        for (int i = 1; i <= 25; i++) {
            Message text = JMessageClient.createSingleTextMessage(me, null, "m" + i);
            assertEquals(0, sendMessage(text));
        }
        JMessageClient.logout();
        assertEquals(0, imLogin(me));
        await(() -> JMessageClient.getAllUnReadMsgCount() == 25);

        Chat2Activity activity = open(worker);
        RecyclerView list = chatView(activity).getMessageListView();
        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals("m25", rowText(list, 0, R.id.aurora_tv_msgitem_message));
        assertEquals("m6", rowText(list, 19, R.id.aurora_tv_msgitem_message));
        assertEquals(View.VISIBLE, chatView(activity).getChatInputView().getVisibility());

        pullDown(chatView(activity).getPtrLayout());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(25, list.getAdapter().getItemCount());
        assertEquals("m1", rowText(list, 24, R.id.aurora_tv_msgitem_message));
    }

    @Test
    public void textShowsGoingThenSentAndARefusedSaveShowsFailed() throws Exception {
        assertEquals(0, imLogin(me));
        Chat2Activity activity = open(worker);
        RecyclerView list = chatView(activity).getMessageListView();
        send(activity, "你好");
        assertEquals("发送中", rowText(list, 0, R.id.aurora_tv_msgitem_status));
        await(() -> row(list, 0).findViewById(R.id.aurora_tv_msgitem_status).getVisibility() == View.GONE);
        assertEquals("你好", rowText(list, 0, R.id.aurora_tv_msgitem_message));

        // The backend knows no user 99999 and refuses to save the message.
        Chat2Activity other = open("99999");
        RecyclerView otherList = chatView(other).getMessageListView();
        send(other, "在吗");
        await(() -> "发送失败".equals(rowText(otherList, 0, R.id.aurora_tv_msgitem_status)));
        assertEquals("发送失败", rowText(otherList, 0, R.id.aurora_tv_msgitem_status));
    }

    @Test
    public void voiceAndPictureReachTheOtherUser() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals(0, imLogin(me));
        Chat2Activity activity = open(worker);
        RecyclerView list = chatView(activity).getMessageListView();

        activity.findViewById(R.id.aurora_btn_voice).performClick();
        View record = activity.findViewById(R.id.aurora_btn_record);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        File[] recordings = new File(ImageUtils.getAppFilePath(activity, "voice")).listFiles();
        assertEquals(1, recordings.length);
        try (FileOutputStream out = new FileOutputStream(recordings[0])) {
            out.write(new byte[]{1, 2, 3, 4}); // what the recorder wrote
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        await(() -> row(list, 0).findViewById(R.id.aurora_tv_msgitem_status).getVisibility() == View.GONE);

        activity.findViewById(R.id.aurora_btn_photo).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        ArrayList<String> paths = new ArrayList<>();
        paths.add(picture("photo.jpg", 400, 400));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, paths));
        await(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(2, list.getAdapter().getItemCount());

        JMessageClient.logout();
        assertEquals(0, imLogin(worker));
        await(() -> JMessageClient.getAllUnReadMsgCount() == 2);
        List<Message> received = JMessageClient.getSingleConversation(me, "").getAllMessage();
        assertEquals(3, ((VoiceContent) received.get(0).getContent()).getDuration());
        assertTrue(received.get(1).getContent() instanceof ImageContent);
    }

    @Test
    public void voicePermissionDeniedForGoodOpensTheSettingsDialogAndGrantedDoesNot() {
        Chat2Activity activity = open(worker);
        String[] perms = {android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        activity.findViewById(R.id.aurora_btn_voice).performClick();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).clearNextStartedActivities();

        int denied = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(1, perms, new int[]{denied, denied});
        assertEquals(AppSettingsDialogHolderActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity.getApplication()).grantPermissions(perms);
        int granted = PackageManager.PERMISSION_GRANTED;
        activity.onRequestPermissionsResult(1, perms, new int[]{granted, granted});
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void inputHiddenWithoutATaskBetweenTheUsers() throws Exception {
        Chat2Activity activity = open(stranger);
        assertEquals(View.GONE, chatView(activity).getChatInputView().getVisibility());
        assertEquals("完成该用户的任务后才能交流", ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- screen

    private Chat2Activity open(String targetId) {
        Intent intent = new Intent(context, Chat2Activity.class)
                .putExtra("targetId", targetId)
                .putExtra("nickname", "对方")
                .putExtra("taskId", "1");
        Chat2Activity activity = Robolectric.buildActivity(Chat2Activity.class, intent).setup().get();
        Dialog talkStateLoading = ShadowDialog.getLatestDialog();
        await(() -> !talkStateLoading.isShowing());
        return activity;
    }

    private static ChatView chatView(Activity activity) {
        return activity.findViewById(R.id.chat_view);
    }

    private static void send(Activity activity, String text) {
        chatView(activity).getChatInputView().getInputView().setText(text);
        activity.findViewById(R.id.aurora_btn_send).performClick();
        idle();
    }

    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private static void pullDown(View layout) {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 50; y <= 600; y += 50) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
    }

    // ---------------------------------------------------------------- servers

    /** A POST to the backend that sends one picture as the multipart part checkFile. */
    private String post(String path, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("authorization", token);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
        c.getOutputStream().write(("--b0undary\r\nContent-Disposition: form-data; name=\"checkFile\"; filename=\"p.jpg\"\r\n"
                + "Content-Type: image/jpeg\r\n\r\nxyz\r\n--b0undary--\r\n").getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void imRegister(String user, String nickname) {
        RegisterOptionalUserInfo info = new RegisterOptionalUserInfo();
        info.setNickname(nickname);
        assertEquals(0, call(cb -> JMessageClient.register(user, user, info, cb)));
    }

    private static int imLogin(String user) {
        return call(cb -> JMessageClient.login(user, user, cb));
    }
}

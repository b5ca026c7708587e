/*
 * setUp starts a backend with three users and one task of me's, which worker has submitted a proof
 * for; stranger shares no task with me. It then starts an IM server where only me and worker are
 * registered, each with their id as both user name and password. Each test signs in to IM as one
 * user, opens Chat2Activity through open, and drives it through its send, voice, photo and camera
 * buttons. Rows are read through row, which scrolls and idles so that the row's holder exists.
 * tearDown signs out of IM before stopping both servers, so every test starts signed out.
 */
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
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.jiguang.imui.chatinput.camera.CameraCaptureActivity;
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
    /**
     * Backend user ids as strings; the same strings are the IM user names and passwords.
     */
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
        // Worker hands in a proof through the backend's submit endpoint using worker's own token;
        // this task link is what lets me chat with worker.
        post("/app/task/submitTask?user_id=" + worker + "&task_id=" + task, workerToken);
        // Signing in as me last leaves me as the stored user the screen runs as.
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
        // Worker sends all 25 messages; the 0 from call and sendMessage means success.
        assertEquals(0, imLogin(worker));
        for (int i = 1; i <= 25; i++) {
            Message text = JMessageClient.createSingleTextMessage(me, null, "m" + i);
            assertEquals(0, sendMessage(text));
        }
        // Only one IM session exists at a time, so worker signs out before me signs in.
        JMessageClient.logout();
        assertEquals(0, imLogin(me));
        // The screen is opened only after all 25 messages have reached me, so its history holds
        // them all.
        await(() -> JMessageClient.getAllUnReadMsgCount() == 25);

        Chat2Activity activity = open(worker);
        RecyclerView list = chatView(activity).getMessageListView();
        // The screen loads only the newest 20 of the 25 messages.
        assertEquals(20, list.getAdapter().getItemCount());
        // Adapter position 0 holds the newest loaded message, m25, and position 19 the oldest
        // loaded, m6.
        assertEquals("m25", rowText(list, 0, R.id.aurora_tv_msgitem_message));
        assertEquals("m6", rowText(list, 19, R.id.aurora_tv_msgitem_message));
        assertEquals(View.VISIBLE, chatView(activity).getChatInputView().getVisibility());

        // A message sent meanwhile does not move the page: m5 to m1 come next.
        send(activity, "新");
        // The sent message takes position 0 and pushes m6 to position 20; scrolling there puts the
        // list at its top, where the pull reaches the refresh layout.
        row(list, 20); // scrolled back up to the oldest shown
        pullDown(chatView(activity).getPtrLayout());
        // Idles the paused main looper for 1600 ms so the refresh's delayed work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        // 20 loaded + 1 sent + the 5 remaining = 26; m5 follows m6 at position 21, and m1 ends up
        // at 25.
        assertEquals(26, list.getAdapter().getItemCount());
        assertEquals("m5", rowText(list, 21, R.id.aurora_tv_msgitem_message));
        assertEquals("m1", rowText(list, 25, R.id.aurora_tv_msgitem_message));
    }

    @Test
    public void textShowsGoingThenSentAndARefusedSaveShowsFailed() throws Exception {
        assertEquals(0, imLogin(me));
        Chat2Activity activity = open(worker);
        RecyclerView list = chatView(activity).getMessageListView();
        send(activity, "你好");
        // Right after sending, the status shows the sending text; once the server accepts the
        // message the status view is hidden (GONE), which is how "sent" looks.
        assertEquals("发送中", rowText(list, 0, R.id.aurora_tv_msgitem_status));
        await(() -> row(list, 0).findViewById(R.id.aurora_tv_msgitem_status).getVisibility() == View.GONE);
        assertEquals("你好", rowText(list, 0, R.id.aurora_tv_msgitem_message));

        // The backend knows no user 99999 and refuses to save the message.
        Chat2Activity other = open("99999");
        RecyclerView otherList = chatView(other).getMessageListView();
        // The refusal comes back asynchronously, so the status is polled until it shows the failed
        // text.
        send(other, "在吗");
        await(() -> "发送失败".equals(rowText(otherList, 0, R.id.aurora_tv_msgitem_status)));
        assertEquals("发送失败", rowText(otherList, 0, R.id.aurora_tv_msgitem_status));
    }

    @Test
    public void voicePictureAndPhotoReachTheOtherUser() throws Exception {
        // Granting all four permissions up front keeps permission prompts out of the voice, picker
        // and camera flows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.CAMERA);
        assertEquals(0, imLogin(me));
        Chat2Activity activity = open(worker);
        RecyclerView list = chatView(activity).getMessageListView();

        // The voice button swaps the input for the record button.
        activity.findViewById(R.id.aurora_btn_voice).performClick();
        View record = activity.findViewById(R.id.aurora_btn_record);
        // Pressing down starts a recording, which must create exactly one file in the app's voice
        // folder.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        File[] recordings = new File(ImageUtils.getAppFilePath(activity, "voice")).listFiles();
        assertEquals(1, recordings.length);
        try (FileOutputStream out = new FileOutputStream(recordings[0])) {
            out.write(new byte[]{1, 2, 3, 4}); // what the recorder wrote
        }
        // Holding for 3 seconds of looper time sets the duration the receiver reads below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Lifting the finger ends the recording and sends it.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        await(() -> row(list, 0).findViewById(R.id.aurora_tv_msgitem_status).getVisibility() == View.GONE);

        // The picked picture goes through compression and is sent, so the list grows to two rows.
        pick(activity, picture("photo.jpg", 400, 400));
        await(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(2, list.getAdapter().getItemCount());

        // Clears earlier intents so getNextStartedActivity returns the one the camera button
        // starts.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.aurora_btn_camera).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivity();
        Activity camera = Robolectric.buildActivity(CameraCaptureActivity.class, capture).setup().get();
        // Writes a real picture to the path named in the capture intent, as a taken photo would
        // be.
        Files.copy(Paths.get(picture("shot.jpg", 300, 300)), Paths.get(capture.getStringExtra("path")));
        // The capture activity opened another activity for a result; answering RESULT_OK makes it
        // hand the file at that path back to the chat.
        shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        await(() -> row(list, 0).findViewById(R.id.aurora_tv_msgitem_status).getVisibility() == View.GONE);
        assertEquals(3, list.getAdapter().getItemCount());

        // Worker signs in to check what arrived; the messages come in oldest first: the voice
        // message, the picked picture, then the photo.
        JMessageClient.logout();
        assertEquals(0, imLogin(worker));
        await(() -> JMessageClient.getAllUnReadMsgCount() == 3);
        List<Message> received = JMessageClient.getSingleConversation(me, "").getAllMessage();
        assertEquals(3, ((VoiceContent) received.get(0).getContent()).getDuration());
        assertTrue(received.get(1).getContent() instanceof ImageContent);
        assertTrue(received.get(2).getContent() instanceof ImageContent);
    }

    @Test
    public void aPictureOrVideoThatCannotGoIsShownSo() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        Chat2Activity activity = open(worker); // not signed in at the IM server
        RecyclerView list = chatView(activity).getMessageListView();
        // With no IM session the picture still gets a row, whose status shows the failed text.
        pick(activity, picture("photo.jpg", 400, 400));
        await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("发送失败", rowText(list, 0, R.id.aurora_tv_msgitem_status));

        // A video whose size cannot be read, and a picked file that is no picture: the loading ends, said so.
        String[][] cases = {{"clip.mp4", "✖ 视频压缩失败"}, {"clip.3gp", "✖ 图片压缩失败"}};
        // Each three-byte file shows the loading dialog right after the pick; once processing
        // fails, the dialog hides and a toast names the step that failed.
        for (String[] c : cases) {
            File file = new File(context.getCacheDir(), c[0]);
            Files.write(file.toPath(), new byte[]{1, 2, 3});
            pick(activity, file.getPath());
            assertTrue(activity.loading.isShowing());
            await(() -> !activity.loading.isShowing());
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        // Neither failing file added a row, so only the picture's row remains.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void aPictureWithinTheBubbleBoundsKeepsItsShape() {
        GlideImageLoader loader = new GlideImageLoader(null, 600, 180, 180, 600);
        // 500x200 and 200x500 have a 2.5 ratio, under the cap, so they keep their size; 550x150 is
        // 3.67:1, so its height is raised to 550 / 3, cut to 183.
        int[][] sizes = {{500, 200}, {200, 500}, {550, 150}};
        int[][] shown = {{500, 200}, {200, 500}, {550, 183}}; // the aspect ratio is capped at 3
        for (int i = 0; i < sizes.length; i++) {
            ImageView view = new ImageView(context);
            // The target writes width and height into the view's existing layout params, so the
            // view needs some first.
            view.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
            new ScaledBitmapTarget(loader, view).onResourceReady(
                    Bitmap.createBitmap(sizes[i][0], sizes[i][1], Bitmap.Config.ARGB_8888), null);
            assertEquals(shown[i][0], view.getLayoutParams().width);
            assertEquals(shown[i][1], view.getLayoutParams().height);
        }
    }

    @Test
    public void voicePermissionDeniedForGoodOpensTheSettingsDialogAndGrantedDoesNot() {
        Chat2Activity activity = open(worker);
        String[] perms = {android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        activity.findViewById(R.id.aurora_btn_voice).performClick();
        // The voice button asks for recording and storage permission with request code 1.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).clearNextStartedActivities();

        int denied = PackageManager.PERMISSION_DENIED;
        // Both permissions are denied with no rationale to show, which counts as denied for good,
        // so the settings dialog's holder activity starts.
        activity.onRequestPermissionsResult(1, perms, new int[]{denied, denied});
        assertEquals(AppSettingsDialogHolderActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The permissions are granted on the application as well, so any check the screen makes
        // agrees with the granted result.
        shadowOf(activity.getApplication()).grantPermissions(perms);
        int granted = PackageManager.PERMISSION_GRANTED;
        activity.onRequestPermissionsResult(1, perms, new int[]{granted, granted});
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void inputHiddenWithoutATaskBetweenTheUsers() throws Exception {
        // Stranger shares no task with me, so the input is hidden and a toast explains why.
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
        // While it checks whether the two users may talk, the screen shows a dialog; the test
        // takes the newest dialog right after setup and waits for it to hide, so callers see the
        // final input state.
        Dialog talkStateLoading = ShadowDialog.getLatestDialog();
        await(() -> !talkStateLoading.isShowing());
        return activity;
    }

    private static ChatView chatView(Activity activity) {
        return activity.findViewById(R.id.chat_view);
    }

    /** Picks the file in the gallery the photo button opens. */
    private static void pick(Activity activity, String path) {
        activity.findViewById(R.id.aurora_btn_photo).performClick();
        // The photo button must start the picker for a result; its intent is used to send back the
        // single path.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        ArrayList<String> paths = new ArrayList<>();
        paths.add(path);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, paths));
    }

    private static void send(Activity activity, String text) {
        chatView(activity).getChatInputView().getInputView().setText(text);
        activity.findViewById(R.id.aurora_btn_send).performClick();
        idle();
    }

    private static View row(RecyclerView list, int position) {
        // The holder of an off-screen position is null, so the list scrolls and lays out before
        // the lookup.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /**
     * The drag starts at y 10 and moves to y 600 in steps of 50 before lifting; that distance is
     * meant to be enough to trigger the refresh.
     */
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
        // A hand-built multipart body with one part, checkFile, whose content is three bytes of
        // text, sent with the given token in the authorization header.
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("authorization", token);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
        c.getOutputStream().write(("--b0undary\r\nContent-Disposition: form-data; name=\"checkFile\"; filename=\"p.jpg\"\r\n"
                + "Content-Type: image/jpeg\r\n\r\nxyz\r\n--b0undary--\r\n").getBytes(StandardCharsets.UTF_8));
        // Reading the response sends the request; HttpURLConnection throws here on an error
        // status, so a refused submit fails setUp.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void imRegister(String user, String nickname) {
        RegisterOptionalUserInfo info = new RegisterOptionalUserInfo();
        info.setNickname(nickname);
        // The user name doubles as the password, which imLogin relies on; 0 means registration
        // succeeded.
        assertEquals(0, call(cb -> JMessageClient.register(user, user, info, cb)));
    }

    private static int imLogin(String user) {
        // Returns the IM result code, 0 on success, so that callers can assert on it.
        return call(cb -> JMessageClient.login(user, user, cb));
    }
}

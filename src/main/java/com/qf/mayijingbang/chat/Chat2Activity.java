/*
 * Runs a one-to-one chat with the user named by targetId, using JMessage for messages and the app
 * server for a talk-count check and for saving text before it is sent. initData runs initParams,
 * initViews, loadRecentMessages and initMessageList in that order, and each pull-down then adds an
 * older page built by buildMessageItem. Outgoing items appear at once as SEND_GOING and are
 * updated by their send callbacks; incoming messages arrive as EventBus events tagged 100001.
 * imagePaths and imageMsgIds feed the image browser, while the proximity sensor, wake lock and
 * headset receiver change how the adapter plays voice audio.
 */
package com.qf.mayijingbang.chat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.jiguang.imui.chatinput.ChatInputView;
import cn.jiguang.imui.chatinput.listener.OnCameraCallbackListener;
import cn.jiguang.imui.chatinput.listener.OnMenuClickListener;
import cn.jiguang.imui.chatinput.listener.RecordVoiceListener;
import cn.jiguang.imui.chatinput.model.FileItem;
import cn.jiguang.imui.commons.ImageLoader;
import cn.jiguang.imui.commons.models.IMessage;
import cn.jiguang.imui.messages.MsgListAdapter;
import cn.jiguang.imui.messages.ViewHolderController;
import cn.jiguang.imui.messages.ptr.PtrHandler;
import cn.jiguang.imui.messages.ptr.PullToRefreshLayout;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.content.FileContent;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.content.VoiceContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import com.hw.videoprocessor.VideoProcessor;
import com.qf.mayijingbang.R;
import com.qf.mayijingbang.activity.BrowserImageActivity;
import com.qf.mayijingbang.compress.CompressListener;
import com.qf.mayijingbang.compress.ImageCompressor;
import com.qf.mayijingbang.base.AppConstants;
import com.qf.mayijingbang.base.BaseActivity;
import com.qf.mayijingbang.base.BaseApplication;
import com.qf.mayijingbang.bean.BaseBean;
import com.qf.mayijingbang.bean.ChatTalkBean;
import com.qf.mayijingbang.bean.EventBean;
import com.qf.mayijingbang.bean.UserInfoBean;
import com.qf.mayijingbang.chat.widget.ChatView;
import com.qf.mayijingbang.imagepicker.GlideImageEngine;
import com.qf.mayijingbang.imagepicker.ImageSizeFilter;
import com.qf.mayijingbang.network.ApiHelper;
import com.qf.mayijingbang.network.LoadingObserver;
import com.qf.mayijingbang.network.ResultCallback;
import com.qf.mayijingbang.util.ImageUtils;
import com.qf.mayijingbang.util.Logger;
import com.qf.mayijingbang.util.SpUtil;
import com.qf.mayijingbang.util.ToastUtil;
import com.qf.mayijingbang.view.CustomLoading;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * The activity is also the touch listener for the chat view, the receiver of EasyPermissions
 * results and the listener for the proximity readings registered in initSensor.
 */
public class Chat2Activity extends BaseActivity implements View.OnTouchListener, EasyPermissions.PermissionCallbacks, SensorEventListener {

    /**
     * JMessage user name of the other party. It opens the conversation and addresses every
     * outgoing JMessage message. It is sent to the server as toUserid and taskUserId, and it
     * filters incoming events.
     */
    private String targetId;
    private String myUserName;
    /**
     * Full stored history of the conversation, set by loadRecentMessages and read by index in
     * buildMessageItem. The code treats the last index as the newest message. It stays null when
     * there is no conversation.
     */
    private List<Message> allMessages;
    private ChatView chatView;
    private RelativeLayout titleLayout;
    private MsgListAdapter<ChatMessage> msgAdapter;
    /**
     * The newest page, built before initMessageList runs and added there in ascending order.
     */
    private List<ChatMessage> initialMessages;
    /**
     * Image file paths passed to BrowserImageActivity, with imageMsgIds holding the matching item
     * id at the same index; every add puts one entry in each list. Entries go in the order images
     * are built, sent or downloaded, so a download that finishes late lands after items added
     * before it.
     */
    private ArrayList<String> imagePaths = new ArrayList<>();
    private ArrayList<String> imageMsgIds = new ArrayList<>();
    /**
     * Number of history messages read per page, both for the first screen and for each pull-down;
     * items of unsupported types are skipped, so a page can show fewer.
     */
    private int pageSize = 20;
    /**
     * Index in allMessages of the oldest message shown so far; each older page ends just before it.
     */
    private int oldestLoaded;
    private InputMethodManager inputMethodManager;
    private Window window;
    private String myNickname;
    /**
     * Registered in initData for headset plug broadcasts and unregistered in onDestroy.
     */
    private HeadsetPlugReceiver headsetReceiver;

    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private PowerManager powerManager;
    /**
     * Proximity screen-off lock held while a voice message plays with the phone near. It is null
     * after releaseWakeLock or after the release in onSensorChanged, and acquireWakeLock recreates
     * it.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Local avatar paths read directly by GlideImageLoader: this one for the "right" side, and
     * targetAvatarFile, from the avatarFile extra, for the "left" side. myAvatarFile stays empty
     * when JMessage has no avatar file for the signed-in user.
     */
    String myAvatarFile = "";
    String targetAvatarFile = "";
    /**
     * Task id from the intent, sent with every saved text message; it is set to the empty string
     * when missing.
     */
    private String taskId = "";
    private String nickname = "";
    /**
     * The side strings given to each ChatSender; they are the same values
     * GlideImageLoader.loadAvatarImage checks to pick an avatar.
     */
    private String leftSide = "left";
    private String rightSide = "right";

    @Override
    protected boolean hasHeader() {
        return false;
    }

    /**
     * Dialog created in initParams, shown while images or a video are compressed, and closed by
     * the send callbacks or the failure paths.
     */
    CustomLoading loading;

    @Override
    protected int getLayoutId() {
        return 2131492895;
    }

    /**
     * Recordings are written to the app's voice directory, which is created when missing, and a
     * finished recording goes straight to sendVoiceMessage with its duration. Cancel and preview
     * events change nothing here.
     */
    private void initVoiceRecordListener() {
        chatView.setRecordVoiceListener(new RecordVoiceListener() {
            @Override
            public void onStartRecord() {
                File dir = new File(ImageUtils.getAppFilePath(Chat2Activity.this, "voice"));
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // The file name is the start time, formatted down to the second.
                String fileName = DateFormat.format("yyyy-MM-dd-hhmmss", Calendar.getInstance(Locale.CHINA)) + "";
                chatView.startVoiceRecord(dir.getPath(), fileName);
            }

            @Override
            public void onFinishRecord(File voiceFile, int duration) {
                sendVoiceMessage(voiceFile, duration);
            }

            @Override
            public void onCancelRecord() {

            }

            @Override
            public void onPreviewSend() {

            }

            @Override
            public void onPreviewCancel() {

            }
        });
    }

    /**
     * App-server user id, taken from the saved USER_INFO in initParams and sent as fromUserid with
     * each saved text.
     */
    private String myUserId = "";

    /**
     * Sets the image size bounds, the click handlers, the pull-down handler and the first page on
     * the adapter. Bounds come from density, 60 dp and 200 dp, so at density 3 the loader gets
     * maxWidth 600, minHeight 180, minWidth 180 and maxHeight 600 pixels.
     */
    private void initMessageList() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;
        float width = density * 60;
        float height = density * 200;

        ImageLoader imageLoader = new GlideImageLoader(this, height, width, width, height);
        MsgListAdapter.HoldersConfig holdersConfig = new MsgListAdapter.HoldersConfig();
        msgAdapter = new MsgListAdapter<>("0", holdersConfig, imageLoader);
        // Video items open VideoActivity only when they carry a non-empty path. Image items open
        // BrowserImageActivity with the clicked id and the whole imagePaths and imageMsgIds lists.
        msgAdapter.setOnMsgClickListener(data -> {
            if (data.getType() == cn.jiguang.imui.commons.models.IMessage.MessageType.RECEIVE_VIDEO.ordinal()
                    || data.getType() == IMessage.MessageType.SEND_VIDEO.ordinal()) {
                if (!TextUtils.isEmpty(data.getMediaFilePath())) {
                    Logger.error(data.getMediaFilePath());
                    Intent intent = new Intent(this, VideoActivity.class);
                    intent.putExtra("VIDEO_PATH", data.getMediaFilePath());
                    startActivity(intent);
                }
            } else if (data.getType() == cn.jiguang.imui.commons.models.IMessage.MessageType.RECEIVE_IMAGE.ordinal()
                    || data.getType() == cn.jiguang.imui.commons.models.IMessage.MessageType.SEND_IMAGE.ordinal()) {

                Intent intent = new Intent(this, BrowserImageActivity.class);
                intent.putExtra("msgId", data.getMsgId());
                intent.putStringArrayListExtra("pathList", imagePaths);
                intent.putStringArrayListExtra("idList", imageMsgIds);
                startActivity(intent);
            }
        });
        msgAdapter.setMsgLongClickListener((view, data) -> {
        });
        msgAdapter.setOnAvatarClickListener(data -> {
            ChatSender fromUser = (ChatSender) data.getFromUser();
        });
        msgAdapter.setMsgStatusViewClickListener(data -> {
        });

        // The first page goes in before the adapter is attached to chatView.
        msgAdapter.addToEndChronologically(initialMessages);
        // loadOlderMessages only posts its work, so this refreshComplete runs before the older
        // page exists; the delayed block calls it again after adding the page.
        chatView.getPtrLayout().setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PullToRefreshLayout layout) {
                loadOlderMessages();
                chatView.getPtrLayout().refreshComplete();
            }
        });
        msgAdapter.setOnLoadMoreListener((page, totalCount) -> {
        });

        chatView.setAdapter(msgAdapter);
        // Position 0 holds the newest item: new messages go in with addToStart, and scrollToBottom
        // also targets 0.
        msgAdapter.getLayoutManager().scrollToPosition(0);
    }

    /**
     * Builds the next page of older history after a 1500 ms delay. The page ends just before
     * oldestLoaded, whatever was sent or received since. Example: 50 stored and the newest 20
     * shown gives end 30 and start 10, so indices 29 down to 10 are built. start is clamped at 0
     * when fewer than pageSize remain. When end is 0, the loop does not run.
     */
    private void loadOlderMessages() {
        new Handler().postDelayed(() -> {
            List<ChatMessage> olderMessages = new ArrayList<>();
            // When no history was loaded, nothing is built and refreshComplete is not called from
            // here.
            if (allMessages != null && allMessages.size() > 0) {
                int end, start;
                end = oldestLoaded;
                start = end - pageSize;
                if (start < 0) {
                    start = 0;
                }
                // Moving oldestLoaded back before building makes the next pull continue from
                // start; once it reaches 0, later pulls build nothing.
                oldestLoaded = start;
                // Items are built newest first and reversed below, so the page reaches the adapter
                // in ascending order, as the first page does.
                for (int i = end - 1; i >= start; i--) {
                    ChatMessage item = buildMessageItem(i);
                    if (item != null) {
                        olderMessages.add(item);
                    }
                }
                Collections.reverse(olderMessages);
                msgAdapter.addToEndChronologically(olderMessages);
                chatView.getPtrLayout().refreshComplete();
            }
        }, 1500);
    }

    /**
     * Looks up the proximity sensor and creates a screen-off wake lock without acquiring it, then
     * registers this activity for readings. Any exception is only printed, and fields not yet set
     * stay null.
     */
    @SuppressLint("InvalidWakeLockTag")
    private void initSensor() {
        try {
            powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MessageListActivity");
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used when the text field is touched and when microphone, camera or emoji mode opens. It asks
     * chatView to shrink the list and then scrolls to position 0, the newest item, 200 ms later
     * rather than at once.
     */
    private void scrollToBottom() {
        chatView.setMsgListHeight(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                chatView.getMessageListView().smoothScrollToPosition(0);
            }
        }, 200);
    }

    /**
     * 加载聊天次数
     */
    private void loadTalkCount() {

        // Reads the saved user info; the request pairs its user id with targetId as taskUserId.
        UserInfoBean userInfo=SpUtil.getUserInfo(Chat2Activity.this,"USER_INFO");

        Map<String,Object> params=new HashMap<>();
        params.put("userId",userInfo.getUserId());
        params.put("taskUserId",targetId);

        ApiHelper.getTaskTalkState(params,new LoadingObserver(new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    ChatTalkBean chatTalkBean = parseJson(result,null,ChatTalkBean.class);
                    // With result 1, only the first data entry is read: a talkcnt above 0 shows
                    // the input view, while 0 or below hides it and shows the server message for a
                    // long duration. Any other result only shows the message. A parse error is
                    // printed and leaves the input view as it was.
                    if(chatTalkBean.getResult() == 1){
                        ChatTalkBean.DataBean dataBean = chatTalkBean.getData().get(0);

                        if(dataBean.getTalkcnt() > 0){
                            chatView.getChatInputView().setVisibility(View.VISIBLE);
                        }else{
                            chatView.getChatInputView().setVisibility(View.GONE);
                            ToastUtil.makeText(Chat2Activity.this,chatTalkBean.getMsg(),Toast.LENGTH_LONG).show();

                        }

                    }else {
                        ToastUtil.makeText(Chat2Activity.this,chatTalkBean.getMsg()).show();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String err) {
                ToastUtil.error(Chat2Activity.this,err).show();

            }
        },this,true));
    }

    /**
     * The lock is taken without a timeout, so it stays held until releaseWakeLock or the release
     * in onSensorChanged. powerManager comes from initSensor.
     */
    @SuppressLint("InvalidWakeLockTag")
    private void acquireWakeLock() {
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MessageListActivity");
        }
        wakeLock.acquire();
    }

    /**
     * Reference counting is turned off first, so one release frees the lock however many times
     * onSensorChanged acquired it. Clearing the field makes the next acquireWakeLock build a new
     * lock.
     */
    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.setReferenceCounted(false);
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Builds the last pageSize messages in ascending order; for example, 35 stored gives indices
     * 15 to 34. Messages of other content types are left out. With no conversation it returns an
     * empty list and allMessages stays null, which makes loadOlderMessages do nothing.
     */
    private List<ChatMessage> loadRecentMessages() {
        Conversation mConv = JMessageClient.getSingleConversation(targetId, "");
        List<ChatMessage> messages = new ArrayList<>();

        if (mConv != null) {
            if (mConv.getAllMessage() != null) {
                int end, start;
                // The full list is kept so later pages can be built by index without asking
                // JMessage again.
                allMessages = mConv.getAllMessage();
                end = allMessages.size();
                if (end > pageSize) {
                    start = end - pageSize;
                } else {
                    start = 0;
                }
                // oldestLoaded marks the first index on screen, so the first pull-down builds the
                // page just before it.
                oldestLoaded = start;
                for (int i = start; i < allMessages.size(); i++) {
                    ChatMessage item = buildMessageItem(i);
                    if (item != null) {
                        messages.add(item);
                    }
                }
            }
        }
        return messages;
    }

    /**
     * Reads the chat target, nickname, task id and target avatar path from the intent, registers
     * for EventBus and enters the JMessage conversation before any view exists. initSensor runs
     * here, so the proximity listener is active from the start.
     */
    private void initParams() {
        loading = new CustomLoading(Chat2Activity.this);
        EventBus.getDefault().register(this);
        targetId = getIntent().getStringExtra("targetId");
        JMessageClient.enterSingleConversation(targetId);
        nickname = getIntent().getStringExtra("nickname");
        taskId = getIntent().getStringExtra("taskId");
        targetAvatarFile = getIntent().getStringExtra("avatarFile");
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        window = getWindow();
        initSensor();
        myUserId = SpUtil.getUserInfo(Chat2Activity.this, "USER_INFO").getUserId() + "";
        UserInfo myInfo = JMessageClient.getMyInfo();
        // All three fields are filled only when JMessage has an avatar file for the signed-in
        // user. Otherwise myAvatarFile stays empty, and myUserName and myNickname stay null in the
        // ChatSender of each outgoing item.
        if (myInfo != null && myInfo.getAvatarFile() != null) {
            myAvatarFile = myInfo.getAvatarFile().getAbsolutePath();
            myUserName = myInfo.getUserName();
            myNickname = myInfo.getNickname();
        }


    }

    /**
     * chatView is initialised here, before initMessageList and the listener setup in initData use
     * it. Clicking the title area leaves through exitWithAnimation, and loadTalkCount starts the
     * request that later shows or hides the input view.
     */
    private void initViews() {
        chatView = findViewById(R.id.chat_view);
        titleLayout = findViewById(R.id.header_layout);
        chatView.init();
        chatView.setTitle(nickname);
        titleLayout.setOnClickListener(v -> {
            exitWithAnimation();
        });
        loadTalkCount();
    }

    /**
     * Only a completed photo is acted on: it goes to sendImageMessage without compression. Video
     * recording events from the camera change nothing.
     */
    private void initCameraListener() {
        chatView.setOnCameraCallbackListener(new OnCameraCallbackListener() {
            @Override
            public void onTakePictureCompleted(String photoPath) {
                sendImageMessage(new File(photoPath));
            }

            @Override
            public void onStartVideoRecord() {

            }

            @Override
            public void onFinishVideoRecord(String videoPath) {

            }

            @Override
            public void onCancelVideoRecord() {

            }
        });
    }

    private void initMenuListener() {
        chatView.setMenuClickListener(new OnMenuClickListener() {

            // Empty input sends nothing and returns false; any other text goes to sendTextMessage
            // and returns true.
            @Override
            public boolean onSendTextMessage(CharSequence input) {
                if (input.length() == 0) {
                    return false;
                }
                sendTextMessage(input.toString());
                return true;
            }

            @Override
            public void onSendFiles(List<FileItem> list) {
                if (list == null || list.isEmpty()) {
                    return;
                }
            }

            // Permission request code 1 covers audio recording and external storage; the method
            // returns true whether or not they are granted yet.
            @Override
            public boolean switchToMicrophoneMode() {
                scrollToBottom();
                String[] permissions = {Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (!EasyPermissions.hasPermissions(Chat2Activity.this, permissions)) {
                    EasyPermissions.requestPermissions(Chat2Activity.this, "获取音频", 1, permissions);
                }
                return true;
            }

            // Read permission is requested with code 3, but the picker opens right away without
            // waiting for the answer. Matisse returns to onActivityResult with request code 0 and
            // allows up to 9 images and 1 video.
            @Override
            public boolean switchToGalleryMode() {
                String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
                if (!EasyPermissions.hasPermissions(Chat2Activity.this, permissions)) {
                    EasyPermissions.requestPermissions(Chat2Activity.this, "获取相册", 3, permissions);
                }

                chatView.getChatInputView().getSelectPhotoView().updateData();
                Matisse.from(Chat2Activity.this)
                        .choose(MimeType.ofAll())
                        .capture(true)
                        .originalEnable(true)
                        .countable(true)
                        .captureStrategy(new CaptureStrategy(true, "com.qf.mayijingbang.fileprovider"))
                        .maxSelectablePerMediaType(9, 1)
                        .addFilter(new ImageSizeFilter(100, 100, 10 * 1024 * 1024))
                        .gridExpectedSize(getResources().getDimensionPixelSize(2131165374))
                        .restrictOrientation(-1)
                        .thumbnailScale(0.85f)
                        .imageEngine(new GlideImageEngine())
                        .forResult(0);
                return false;
            }

            // Without the storage, camera and audio permissions, this requests them with code 2
            // and returns false without taking a photo. With them, the photo goes under the app's
            // files directory in photo and is named by the current time.
            @Override
            public boolean switchToCameraMode() {
                scrollToBottom();
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO};
                if (!EasyPermissions.hasPermissions(Chat2Activity.this, permissions)) {
                    EasyPermissions.requestPermissions(Chat2Activity.this, "获取拍照", 2, permissions);
                    return false;
                }

                String filePath = Chat2Activity.this.getFilesDir().getAbsolutePath() + "/photo";
                String fileName = new SimpleDateFormat("yyyy-MM-dd-hhmmss", Locale.getDefault()).format(new Date());
                chatView.takePhoto(filePath, fileName);
                return true;
            }

            @Override
            public boolean switchToEmojiMode() {
                scrollToBottom();
                return true;
            }
        });
    }

    /**
     * Handles only the picker's request code 0. When the first chosen path contains "mp4", only
     * that file is compressed as a video, with the loading dialog shown; otherwise each path is
     * compressed as an image and sent when compression succeeds.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0 && resultCode == RESULT_OK) {
            List<String> pathList = Matisse.obtainPathResult(data);
            Logger.info(pathList.get(0));
            if (pathList.get(0).indexOf("mp4") != -1) {
                if (loading != null) {
                    loading.showLoading("正在压缩...");
                }
                compressVideo(new File(pathList.get(0)).getAbsolutePath());
            } else {

                for (String longpath : pathList) {
                    // Each task shows the loading dialog when it starts, and sendImageMessage
                    // closes it once the send completes. If compression fails, the image is
                    // dropped: the dialog is closed and the user told.
                    ImageCompressor.CompressTask task = ImageCompressor.getInstance().load(BaseApplication.getAppContext(), longpath);
                    task.setListener(new CompressListener() {
                        @Override
                        public void onSuccess(File result) {
                            sendImageMessage(result);
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.i(AppConstants.TAG, "onError: ");
                            if (loading != null) {
                                loading.dismiss();
                            }
                            ToastUtil.error(Chat2Activity.this, "图片压缩失败").show();
                        }

                        @Override
                        public void onStart() {
                            if (loading != null) {
                                loading.showLoading("正在压缩...");
                            }
                        }
                    });
                    task.start();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering comes before posting tag 100001, so this activity does not receive its own
        // event; other subscribers still do. The headset receiver and sensor listener from
        // initData and initSensor, and a held proximity wake lock, are released after it.
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().post(new EventBean(100001));

        unregisterReceiver(headsetReceiver);
        sensorManager.unregisterListener(this);
        releaseWakeLock();
    }

    /**
     * Handles incoming messages posted with tag 100001. Each one of this conversation is marked
     * read and then turned into a receive item by content type; those of other conversations stay
     * unread for the conversation list. Only single-conversation messages are handled, and other
     * content types add nothing.
     */
    @Subscribe
    public void onEventMainThread(EventBean<MessageEvent> event) {
        if (event.getTag() == 100001) {
            final Message msg = event.getMsg().getMessage();
            if (!targetId.equals(((UserInfo) msg.getTargetInfo()).getUserName())) {
                return;
            }
            // Only unread messages are marked, and the callback ignores the result.
            if (!msg.haveRead()) {
                msg.setHaveRead(new BasicCallback() {
                    @Override
                    public void gotResult(int i, String s) {

                    }
                });
            }
            final ChatSender sender;
            final UserInfo userInfo = (UserInfo) msg.getTargetInfo();
            Logger.error(msg.toJson());
            //新的消息

            if (msg.getTargetType().equals(ConversationType.single)) {
                // 接收单聊消息
                ContentType contentType = msg.getContentType();
                switch (contentType) {
                    // Text and voice items are added at once at position 0; voice uses the file
                    // path and duration already held by the content.
                    case text:
                        TextContent content = (TextContent) msg.getContent();
                        ChatMessage item = new ChatMessage(content.getText(), IMessage.MessageType.RECEIVE_TEXT.ordinal());
                        sender = new ChatSender(userInfo.getUserName(), userInfo.getNickname(), leftSide);
                        item.setFromUser(sender);

                        msgAdapter.addToStart(item, true);

                        break;
                    case voice:
                        VoiceContent voiceContent = (VoiceContent) msg.getContent();
                        ChatMessage voiceItem = new ChatMessage("", IMessage.MessageType.RECEIVE_VOICE.ordinal());
                        voiceItem.setMediaFilePath(voiceContent.getLocalPath());
                        voiceItem.setDuration(voiceContent.getDuration());
                        sender = new ChatSender(userInfo.getUserName(), userInfo.getNickname(), leftSide);
                        voiceItem.setFromUser(sender);
                        msgAdapter.addToStart(voiceItem, true);

                        break;
                    // The item appears only after the original image downloads with code 0 and a
                    // file, so a failed download shows nothing. Its path and id join the browser
                    // lists at that point.
                    case image:
                        ImageContent imageContent = (ImageContent) msg.getContent();
                        String localThumbnailPath = imageContent.getLocalThumbnailPath();
                        imageContent.downloadOriginImage(msg, new DownloadCompletionCallback() {
                            @Override
                            public void onComplete(int i, String s, File file) {
                                if (i != 0 || file == null) return;
                                ChatMessage imageItem = new ChatMessage("", IMessage.MessageType.RECEIVE_IMAGE.ordinal());
                                imageItem.setMediaFilePath(file.getAbsolutePath());
                                ChatSender sender = new ChatSender(userInfo.getUserName(), userInfo.getNickname(), leftSide);
                                imageItem.setFromUser(sender);

                                imagePaths.add(file.getAbsolutePath());
                                imageMsgIds.add(imageItem.getMsgId());

                                msgAdapter.addToStart(imageItem, true);

                            }
                        });
                        break;
                    // Only file messages whose fileType extra is one of the listed extensions are
                    // downloaded and shown as received video. Other files, and a missing extra,
                    // add nothing.
                    case file:
                        String fileType = msg.getContent().getStringExtra("fileType");
                        Logger.error(fileType);
                        if (fileType != null && (fileType.equals("mp4") || fileType.equals("mov") || fileType.equals("3gp") || fileType.equals("avi") || fileType.equals("wma") || fileType.equals("mkv") || fileType.equals("flv") || fileType.equals("rmvb"))) {
                            FileContent fileContent = (FileContent) msg.getContent();
                            Logger.error(fileContent.toJson());
                            fileContent.downloadFile(msg, new DownloadCompletionCallback() {
                                @Override
                                public void onComplete(int i, String s, File file) {
                                    Logger.error(s);
                                    if (i != 0 || file == null) return;
                                    ChatMessage message = new ChatMessage("", IMessage.MessageType.RECEIVE_VIDEO.ordinal());
                                    message.setMediaFilePath(file.getAbsolutePath());
                                    ChatSender sender = new ChatSender(userInfo.getUserName(), userInfo.getNickname(), leftSide);
                                    message.setFromUser(sender);

                                    msgAdapter.addToStart(message, true);

                                }
                            });
                        }

                        break;
                }
            }

        }
    }

    /**
     * Hands the result to EasyPermissions, which calls onPermissionsGranted or onPermissionsDenied
     * on this activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A settings dialog is offered only when some permission is permanently denied; other
        // denials do nothing further.
        if (EasyPermissions.somePermissionPermanentlyDenied(Chat2Activity.this, perms)) {
            new AppSettingsDialog.Builder(Chat2Activity.this).build().show();
        }
    }

    /**
     * Grants need no action here, since each mode that needs permissions checks them again every
     * time it is opened.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    /**
     * Passes the platform's headset "state" extra straight to the adapter; the platform sets it to
     * 0 when unplugged and 1 when plugged. Broadcasts without it are ignored.
     */
    private class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                if (intent.hasExtra("state")) {
                    int state = intent.getIntExtra("state", 0);
                    msgAdapter.setAudioPlayByEarPhone(state);
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Readings are ignored while Bluetooth A2DP or a wired headset is on. While the adapter's
     * player is playing, a reading at or above the sensor's maximum range counts as far: the
     * adapter gets 0 and the lock is released. Any nearer reading gives the adapter 2, replays the
     * voice and takes the screen-off lock. With a maximum range of 5.0, a reading of 5.0 is far
     * and 0.0 is near.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        try {
            if (audioManager.isBluetoothA2dpOn() || audioManager.isWiredHeadsetOn()) {
                return;
            }
            if (msgAdapter.getMediaPlayer().isPlaying()) {
                if (event.values[0] >= proximitySensor.getMaximumRange()) {
                    msgAdapter.setAudioPlayByEarPhone(0);
                    releaseWakeLock();
                } else {
                    msgAdapter.setAudioPlayByEarPhone(2);
                    ViewHolderController.getInstance().replayVoice();
                    acquireWakeLock();
                }
            } else {
                // When nothing plays, a lock that is still held is released and cleared, so
                // acquireWakeLock makes a new one next time.
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                    wakeLock = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On touch down, this closes an open input menu, restores the list height and hides the
     * keyboard, keeping resize mode for the next time it shows. Returning false lets the touched
     * view still handle the event, and performClick on release keeps click handling and
     * accessibility working.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ChatInputView chatInputView = chatView.getChatInputView();
                if (chatInputView.getMenuState() == View.VISIBLE) {
                    chatInputView.dismissMenuLayout();
                }
                chatView.setMsgListHeight(true);
                try {
                    View focusedView = getCurrentFocus();
                    if (inputMethodManager != null && focusedView != null) {
                        inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        v.clearFocus();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case MotionEvent.ACTION_UP:
                v.performClick();
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * The order matters. initParams sets targetId and the user fields before initViews requests
     * the talk count and loadRecentMessages reads history. initViews creates chatView before
     * initMessageList uses it, and initialMessages must exist before initMessageList adds it.
     */
    @Override
    protected void initData() {
        initParams();
        initViews();
        initialMessages = loadRecentMessages();
        initMessageList();

        headsetReceiver = new HeadsetPlugReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, filter);
        chatView.setOnTouchListener(this);

        initMenuListener();
        initVoiceRecordListener();
        initCameraListener();

        // Touching the text field scrolls to the newest item; returning false leaves focus and
        // typing to the field.
        chatView.getChatInputView().getInputView().setOnTouchListener(
                (v, event) -> {
                    scrollToBottom();
                    return false;
                });
        chatView.getSelectAlbumBtn().setOnClickListener(v -> {
        });
    }

    /**
     * The text is shown at once as SEND_GOING and then saved on the app server. Only a response
     * with code 200 sends it through JMessage. It ends SEND_SUCCEED when JMessage reports 0. It
     * ends SEND_FAILED on any other JMessage result, a non-200 code, a request failure or a
     * response that cannot be parsed.
     */
    private void sendTextMessage(String text) {

        final Map<String, Object> params = new HashMap<>();
        params.put("fromUserid", myUserId);
        params.put("toUserid", targetId);


        // A null or empty task id is sent as the empty string.
        if (TextUtils.isEmpty(taskId)) {
            taskId = "";
        }

        params.put("taskId", taskId);
        params.put("charType", "1");
        params.put("context", text);

        // The item is shown before the server call, so the text is visible while the request runs.
        final ChatMessage item = new ChatMessage(text, IMessage.MessageType.SEND_TEXT.ordinal());
        item.setFromUser(new ChatSender(myUserName, myNickname, rightSide));
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
        item.setTimeString(time);
        item.setMessageStatus(IMessage.MessageStatus.SEND_GOING);
        msgAdapter.addToStart(item, true);


        ApiHelper.saveMessage(params, new LoadingObserver(new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    BaseBean baseBean = parseJson(result, null, BaseBean.class);
                    if (baseBean.getCode() == 200) {

                        // A JMessage message is created only after the server answers 200, so a
                        // rejected save sends nothing to the other user.
                        Message message = JMessageClient.createSingleTextMessage(targetId, null, text);
                        message.setOnSendCompleteCallback(new BasicCallback() {
                            @Override
                            public void gotResult(int i, String s) {

                                if (i == 0) {
                                    item.setMessageStatus(IMessage.MessageStatus.SEND_SUCCEED);
                                } else {
                                    item.setMessageStatus(IMessage.MessageStatus.SEND_FAILED);

                                }

                                msgAdapter.updateMessage(item);
                            }
                        });
                        JMessageClient.sendMessage(message);

                    } else {
                        item.setMessageStatus(IMessage.MessageStatus.SEND_FAILED);
                        msgAdapter.updateMessage(item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    item.setMessageStatus(IMessage.MessageStatus.SEND_FAILED);
                    msgAdapter.updateMessage(item);
                }

            }

            @Override
            public void onFailure(String err) {
                item.setMessageStatus(IMessage.MessageStatus.SEND_FAILED);
                msgAdapter.updateMessage(item);
            }
        }));


    }

    /**
     * Shows a SEND_GOING video item, reads its length by preparing a MediaPlayer, then sends the
     * file as a JMessage file message under the file's own name. Status updates are posted to the
     * UI thread, and the catch also closes the loading dialog left from compression.
     */
    void sendVideoMessage(File videoFile) {
        chatView.setMsgListHeight(true);
        ChatMessage message = new ChatMessage("", IMessage.MessageType.SEND_VIDEO.ordinal());
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());

        message.setTimeString(time);
        message.setMediaFilePath(videoFile.getAbsolutePath());
        ChatSender sender = new ChatSender(myUserName, myNickname,rightSide);
        message.setFromUser(sender);

        message.setMessageStatus(IMessage.MessageStatus.SEND_GOING);
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(videoFile.getAbsolutePath());
            player.prepare();
            // Milliseconds become whole seconds, so 12,500 ms gives 12. If preparing throws an
            // IOException, the duration is left unset and the item is still sent.
            message.setDuration(player.getDuration() / 1000);
        } catch (IOException e) {
            e.printStackTrace();
        }
        player.release();

        msgAdapter.addToStart(message, true);
        try {
            Message fileMsg = JMessageClient.createSingleFileMessage(targetId, null, videoFile, videoFile.getName());
            fileMsg.setOnSendCompleteCallback(new BasicCallback() {
                @Override
                public void gotResult(int responseCode, String responseLog) {

                    // responseCode 为 0 表示发送成功，其它为失败
                    if (responseCode == 0) {

                        message.setMessageStatus(IMessage.MessageStatus.SEND_SUCCEED);
                        runOnUiThread(() -> {
                            msgAdapter.updateMessage(message);
                        });
                    } else {
                        message.setMessageStatus(IMessage.MessageStatus.SEND_FAILED);
                        runOnUiThread(() -> {
                            msgAdapter.updateMessage(message);
                        });
                    }
                }
            });
            JMessageClient.sendMessage(fileMsg);
        } catch (Exception e) {
            e.printStackTrace();
            message.setMessageStatus(IMessage.MessageStatus.SEND_FAILED);
            runOnUiThread(() -> {
                msgAdapter.updateMessage(message);
            });
            if (loading != null) {
                loading.dismiss();
            }
        }
    }

    /**
     * duration comes from the recorder and is used both for the item and for the JMessage voice message.
     * A missing file, or no IM sign-in, marks the item SEND_FAILED straight away.
     */
    private void sendVoiceMessage(File voiceFile, int duration) {
        final ChatMessage item = new ChatMessage(null, IMessage.MessageType.SEND_VOICE.ordinal());
        ChatSender sender = new ChatSender(myUserName, myNickname,rightSide);
        item.setFromUser(sender);
        item.setMediaFilePath(voiceFile.getPath());
        item.setDuration(duration);
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
        item.setTimeString(time);
        item.setMessageStatus(IMessage.MessageStatus.SEND_GOING);
        msgAdapter.addToStart(item, true);
        try {
            Message message = JMessageClient.createSingleVoiceMessage(targetId, null, voiceFile, duration);
            message.setOnSendCompleteCallback(new BasicCallback() {
                @Override
                public void gotResult(int i, String s) {
                    if (i == 0) {
                        item.setMessageStatus(IMessage.MessageStatus.SEND_SUCCEED);
                    } else {
                        item.setMessageStatus(IMessage.MessageStatus.SEND_FAILED);
                    }
                    msgAdapter.updateMessage(item);
                }
            });
            JMessageClient.sendMessage(message);

        } catch (Exception e) {
            e.printStackTrace();
            item.setMessageStatus(IMessage.MessageStatus.SEND_FAILED);
            msgAdapter.updateMessage(item);
        }
    }

    /**
     * The path and id are registered and the item is shown as SEND_GOING before sending; JMessage's
     * response code 0 marks it SEND_SUCCEED, anything else SEND_FAILED. The loading dialog from
     * compression is closed in the callback and when the message cannot be made.
     */
    private void sendImageMessage(File imageFile) {
        chatView.setMsgListHeight(true);
        ChatMessage message = new ChatMessage(null, IMessage.MessageType.SEND_IMAGE.ordinal());
        // The image is registered before sending, so it can be opened in the browser even if the
        // send fails.
        imagePaths.add(imageFile.getAbsolutePath());
        imageMsgIds.add(message.getMsgId());
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
        message.setTimeString(time);
        message.setMediaFilePath(imageFile.getAbsolutePath());
        ChatSender sender = new ChatSender(myUserName, myNickname,rightSide);
        message.setFromUser(sender);
        message.setMessageStatus(IMessage.MessageStatus.SEND_GOING);
        msgAdapter.addToStart(message, true);
        try {
            Message image = JMessageClient.createSingleImageMessage(targetId, null, imageFile);

            image.setOnSendCompleteCallback(new BasicCallback() {
                @Override
                public void gotResult(int responseCode, String responseLog) {

                    // The loading dialog is closed on either outcome; the status update itself is
                    // posted to the UI thread.
                    if (loading != null) {
                        loading.dismiss();
                    }
                    // responseCode 为 0 表示发送成功，其它为失败
                    if (responseCode == 0) {

                        message.setMessageStatus(IMessage.MessageStatus.SEND_SUCCEED);

                        runOnUiThread(() -> {
                            msgAdapter.updateMessage(message);
                        });

                    } else {
                        message.setMessageStatus(IMessage.MessageStatus.SEND_FAILED);
                        runOnUiThread(() -> {
                            msgAdapter.updateMessage(message);
                        });
                    }
                    if (loading != null) {
                        loading.cancel();
                    }
                }
            });

            JMessageClient.sendMessage(image);
        } catch (Exception e) {
            e.printStackTrace();
            message.setMessageStatus(IMessage.MessageStatus.SEND_FAILED);
            runOnUiThread(() -> {
                msgAdapter.updateMessage(message);
            });
            if (loading != null) {
                loading.cancel();
            }
        }
    }

    /**
     * 压缩视频
     *
     * @param sourcePath 视频源
     */
    private void compressVideo(String sourcePath) {

        // The start time names the output file and is handed to VideoReadyRunnable, so both use
        // the same value to build the path.
        final long currentTime = System.currentTimeMillis();

        MediaMetadataRetriever sourceRetriever = new MediaMetadataRetriever();
        // The source is opened on the calling thread and released as the worker starts; a fresh
        // retriever reads the metadata there.
        sourceRetriever.setDataSource(sourcePath);

        new Thread(() -> {

            try {
                sourceRetriever.release();
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(sourcePath);
                // A missing metadata value makes parseInt throw. VideoReadyRunnable is then never
                // posted: the catch below closes the loading dialog and says so.
                int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                int bitrate = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
                retriever.release();

                // Width, height and bitrate are all halved: 1920x1080 at 8,000,000 bps becomes
                // 960x540 at 4,000,000 bps.
                int newWidth = width / 2;
                int newHeight = height / 2;

                Logger.error(ImageUtils.getAppFilePath(Chat2Activity.this, "video/") + currentTime + ".mp4");

                VideoProcessor.Processor builder = VideoProcessor.processor(getApplicationContext());
                builder.input(sourcePath);
                builder.output(ImageUtils.getAppFilePath(Chat2Activity.this, "video/") + currentTime + ".mp4");
                builder.outWidth(newWidth);
                builder.outHeight(newHeight);
                builder.bitrate(bitrate / 2);
                // Progress is cast to int and compared as text with "1", so 0.99 does not match
                // and 1.0 does; only then is VideoReadyRunnable posted to the UI thread.
                builder.progressListener(progress -> {
                    if (("" + (int) progress).equals("1")) {
                        Logger.error(ImageUtils.getAppFilePath(Chat2Activity.this, "video/") + currentTime + ".mp4");
                        runOnUiThread(new VideoReadyRunnable(this, currentTime));
                    }
                });
                builder.process();

            } catch (Exception e) {
                // Any failure on this thread, from reading metadata to processing, closes the
                // loading dialog and shows an error toast on the UI thread.
                e.printStackTrace();
                runOnUiThread(() -> {
                    if (loading != null) {
                        loading.dismiss();
                    }
                    ToastUtil.error(Chat2Activity.this, "视频压缩失败").show();
                });
            }
        }).start();
    }

    /**
     * Turns the stored message at pos into a list item: received messages get the left side and
     * all others the right side. Only text, voice, image and file content produce an item; other
     * types return null, which both loaders skip. Every item built is marked SEND_SUCCEED.
     */
    private ChatMessage buildMessageItem(int pos) {
        ChatMessage message = null;
        Message msg = allMessages.get(pos);
        // The sender is read from the stored message for both directions, so sent items carry the
        // stored sender's name and nickname, not myNickname.
        final UserInfo userInfo = msg.getFromUser();
        ContentType contentType = msg.getContentType();
        if (msg.getDirect().name().equals("receive")) {

            switch (contentType) {
                case text: {

                    TextContent content = (TextContent) msg.getContent();
                    message = new ChatMessage(content.getText(), IMessage.MessageType.RECEIVE_TEXT.ordinal());
                    Logger.info(message.toString());
                    ChatSender sender = new ChatSender(userInfo.getUserName(), userInfo.getNickname(),leftSide);
                    message.setFromUser(sender);
                }
                break;
                case voice: {
                    VoiceContent content = (VoiceContent) msg.getContent();

                    message = new ChatMessage("", IMessage.MessageType.RECEIVE_VOICE.ordinal());
                    message.setMediaFilePath(content.getLocalPath());
                    message.setDuration(content.getDuration());
                    ChatSender sender = new ChatSender(userInfo.getUserName(), userInfo.getNickname(),leftSide);
                    message.setFromUser(sender);
                }
                break;
                case image: {
                    ImageContent content = (ImageContent) msg.getContent();
                    message = new ChatMessage("", IMessage.MessageType.RECEIVE_IMAGE.ordinal());

                    String messageId = message.getMsgId();

                    // Without a local original, the thumbnail path is shown and a download starts.
                    // The image joins the browser lists only if that download succeeds, under the
                    // item id captured above.
                    if (content.getLocalPath() == null) {
                        content.downloadOriginImage(msg, new DownloadCompletionCallback() {
                            @Override
                            public void onComplete(int i, String s, File file) {
                                if (i != 0 || file == null) return;
                                imagePaths.add(file.getAbsolutePath());
                                imageMsgIds.add(messageId);
                            }
                        });
                        message.setMediaFilePath(content.getLocalThumbnailPath());
                    } else {
                        imagePaths.add(content.getLocalPath());
                        imageMsgIds.add(messageId);
                        message.setMediaFilePath(content.getLocalPath());
                    }
                    ChatSender sender = new ChatSender(userInfo.getUserName(), userInfo.getNickname(),leftSide);
                    message.setFromUser(sender);

                }
                break;
                // Every received file message is shown as a video item. With no local copy the
                // path is a fixed text; otherwise the length is read with a MediaPlayer in whole
                // seconds.
                case file: {
                    FileContent content = (FileContent) msg.getContent();
                    Logger.error(content.toJson());
                    message = new ChatMessage("", IMessage.MessageType.RECEIVE_VIDEO.ordinal());
                    Logger.error(content.getLocalPath());
                    if (TextUtils.isEmpty(content.getLocalPath())) {
                        message.setMediaFilePath("暂无");
                    } else {
                        File videoFile = new File(content.getLocalPath());
                        String path = videoFile.getAbsolutePath();
                        message.setMediaFilePath(path);

                        MediaPlayer player = new MediaPlayer();
                        try {
                            player.setDataSource(path);
                            player.prepare();
                            message.setDuration(player.getDuration() / 1000);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        player.release();
                    }


                    ChatSender sender = new ChatSender(userInfo.getUserName(), userInfo.getNickname(),leftSide);
                    message.setFromUser(sender);
                }
                break;
            }

        } else {
            switch (contentType) {
                case text: {
                    TextContent content = (TextContent) msg.getContent();
                    message = new ChatMessage(content.getText(), IMessage.MessageType.SEND_TEXT.ordinal());
                    Logger.info(message.toString());
                    ChatSender sender = new ChatSender(userInfo.getUserName(), userInfo.getNickname(),rightSide);
                    message.setFromUser(sender);
                }
                break;
                case voice: {
                    VoiceContent content = (VoiceContent) msg.getContent();
                    message = new ChatMessage("", IMessage.MessageType.SEND_VOICE.ordinal());
                    message.setMediaFilePath(content.getLocalPath());
                    message.setDuration(content.getDuration());
                    ChatSender sender = new ChatSender(userInfo.getUserName(), userInfo.getNickname(),rightSide);
                    message.setFromUser(sender);
                }
                break;
                case image: {
                    ImageContent content = (ImageContent) msg.getContent();
                    message = new ChatMessage("", IMessage.MessageType.SEND_IMAGE.ordinal());
                    message.setMediaFilePath(content.getLocalPath());
                    ChatSender sender = new ChatSender(userInfo.getUserName(), userInfo.getNickname(),rightSide);
                    message.setFromUser(sender);
                    // Sent images join the browser lists straight away with their local path.
                    imagePaths.add(content.getLocalPath());
                    imageMsgIds.add(message.getMsgId());
                }
                break;
                case file: {
                    FileContent content = (FileContent) msg.getContent();
                    message = new ChatMessage("", IMessage.MessageType.SEND_VIDEO.ordinal());
                    Logger.error(content.getLocalPath());
                    if (TextUtils.isEmpty(content.getLocalPath())) {
                        message.setMediaFilePath("暂无");
                    } else {
                        File videoFile = new File(content.getLocalPath());
                        String path = videoFile.getAbsolutePath();
                        message.setMediaFilePath(path);

                        MediaPlayer player = new MediaPlayer();
                        try {
                            player.setDataSource(path);
                            player.prepare();

                            message.setDuration(player.getDuration() / 1000);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        player.release();
                    }
                    ChatSender sender = new ChatSender(userInfo.getUserName(), userInfo.getNickname(),rightSide);
                    message.setFromUser(sender);
                }
                break;
            }
        }
        if (message != null) {
            message.setMessageStatus(IMessage.MessageStatus.SEND_SUCCEED);
        }

        return message;
    }


}

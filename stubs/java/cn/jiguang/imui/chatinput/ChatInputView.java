// Stand-in for the chat UI library's input bar (cn.jiguang.imui.chatinput.ChatInputView), which is not served
// here: a text field with a send button, and voice, gallery and camera buttons that ask the
// OnMenuClickListener (its switchTo* answer true opens the button's menu panel). The voice panel holds a
// hold-to-talk button recording with MediaRecorder; the camera runs the device's capture intent.
package cn.jiguang.imui.chatinput;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import cn.jiguang.imui.chatinput.camera.CameraCaptureActivity;
import cn.jiguang.imui.chatinput.listener.OnCameraCallbackListener;
import cn.jiguang.imui.chatinput.listener.OnMenuClickListener;
import cn.jiguang.imui.chatinput.listener.RecordVoiceListener;
import cn.jiguang.imui.chatinput.photo.SelectPhotoView;

public class ChatInputView extends LinearLayout {

    private final EditText inputView;
    private final View menuContainer;
    private final View voicePanel;
    private final View photoPanel;
    private final SelectPhotoView selectPhotoView;
    private final View selectAlbumBtn;
    private OnMenuClickListener menuClickListener;
    private RecordVoiceListener recordVoiceListener;
    private OnCameraCallbackListener cameraCallbackListener;
    private MediaRecorder recorder;
    private FileOutputStream voiceOut;
    private File voiceFile;
    private long recordStart;

    public ChatInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.aurora_chat_input, this);
        inputView = findViewById(R.id.aurora_et_chat_input);
        menuContainer = findViewById(R.id.aurora_fl_menu_container);
        voicePanel = findViewById(R.id.aurora_btn_record);
        photoPanel = findViewById(R.id.aurora_ll_menu_photo);
        selectPhotoView = findViewById(R.id.aurora_view_select_photo);
        selectAlbumBtn = findViewById(R.id.aurora_btn_album);

        findViewById(R.id.aurora_btn_send).setOnClickListener(v -> {
            if (menuClickListener != null && menuClickListener.onSendTextMessage(inputView.getText())) {
                inputView.setText("");
            }
        });
        findViewById(R.id.aurora_btn_voice).setOnClickListener(v -> {
            if (menuClickListener != null && menuClickListener.switchToMicrophoneMode()) {
                showMenu(voicePanel);
            }
        });
        findViewById(R.id.aurora_btn_photo).setOnClickListener(v -> {
            if (menuClickListener != null && menuClickListener.switchToGalleryMode()) {
                showMenu(photoPanel);
            }
        });
        findViewById(R.id.aurora_btn_camera).setOnClickListener(v -> {
            if (menuClickListener != null) {
                // The answer is ignored and no camera panel opens, unlike the library's input bar,
                // which shows its camera panel when the answer is true; a photo is taken only
                // through takePhoto.
                menuClickListener.switchToCameraMode();
            }
        });
        voicePanel.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (recordVoiceListener != null) {
                        recordVoiceListener.onStartRecord();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    finishRecord(true);
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    finishRecord(false);
                    return true;
                default:
                    return true;
            }
        });
    }

    public EditText getInputView() {
        return inputView;
    }

    /** View.VISIBLE while a menu panel is open. */
    public int getMenuState() {
        return menuContainer.getVisibility();
    }

    public void dismissMenuLayout() {
        menuContainer.setVisibility(GONE);
    }

    public SelectPhotoView getSelectPhotoView() {
        return selectPhotoView;
    }

    public View getSelectAlbumBtn() {
        return selectAlbumBtn;
    }

    public void setMenuClickListener(OnMenuClickListener listener) {
        menuClickListener = listener;
    }

    public void setRecordVoiceListener(RecordVoiceListener listener) {
        recordVoiceListener = listener;
    }

    public void setOnCameraCallbackListener(OnCameraCallbackListener listener) {
        cameraCallbackListener = listener;
    }

    /** Records into dir/name.m4a until the hold-to-talk button is released. */
    public void startRecordVoice(String dir, String name) {
        voiceFile = new File(dir, name + ".m4a");
        try {
            voiceOut = new FileOutputStream(voiceFile);
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(voiceOut.getFD());
            recorder.prepare();
            recorder.start();
            recordStart = SystemClock.elapsedRealtime();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            stopRecorder();
            voiceFile.delete();
            voiceFile = null;
        }
    }

    /** Takes a photo into dir/name.jpg; the camera listener gets its path. */
    public void takePhoto(String dir, String name) {
        new File(dir).mkdirs();
        CameraCaptureActivity.start(getContext(), new File(dir, name + ".jpg").getAbsolutePath(), cameraCallbackListener);
    }

    private void showMenu(View panel) {
        voicePanel.setVisibility(panel == voicePanel ? VISIBLE : GONE);
        photoPanel.setVisibility(panel == photoPanel ? VISIBLE : GONE);
        menuContainer.setVisibility(VISIBLE);
    }

    private void finishRecord(boolean send) {
        if (voiceFile == null) {
            return;
        }
        File file = voiceFile;
        voiceFile = null;
        int seconds = (int) ((SystemClock.elapsedRealtime() - recordStart) / 1000);
        if (stopRecorder() && send) {
            if (recordVoiceListener != null) {
                recordVoiceListener.onFinishRecord(file, seconds);
            }
        } else {
            file.delete();
            if (recordVoiceListener != null) {
                recordVoiceListener.onCancelRecord();
            }
        }
    }

    /** false when the recorder had nothing (stop fails on an empty recording). */
    private boolean stopRecorder() {
        boolean recorded = recorder != null;
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                recorded = false;
            }
            recorder.release();
            recorder = null;
        }
        if (voiceOut != null) {
            try {
                voiceOut.close();
            } catch (IOException e) {
                recorded = false;
            }
            voiceOut = null;
        }
        return recorded;
    }
}

// Stand-in for the chat UI library's voice-record listener (cn.jiguang.imui.chatinput.listener.RecordVoiceListener),
// which is not served here.
package cn.jiguang.imui.chatinput.listener;

import java.io.File;

public interface RecordVoiceListener {

    /** The record button went down; the listener names the file through ChatInputView.startRecordVoice. */
    void onStartRecord();

    /** The record button came up; duration in seconds. */
    void onFinishRecord(File voiceFile, int duration);

    void onCancelRecord();

    void onPreviewCancel();

    void onPreviewSend();
}

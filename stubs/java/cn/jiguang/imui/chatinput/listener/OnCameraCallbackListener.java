// Stand-in for the chat UI library's camera listener (cn.jiguang.imui.chatinput.listener.OnCameraCallbackListener),
// which is not served here.
package cn.jiguang.imui.chatinput.listener;

public interface OnCameraCallbackListener {

    void onTakePictureCompleted(String photoPath);

    /**
     * Never called here: this stub records no video, unlike the library.
     */
    void onStartVideoRecord();

    void onFinishVideoRecord(String videoPath);

    void onCancelVideoRecord();
}

// Stand-in for the chat UI library's input-bar listener (cn.jiguang.imui.chatinput.listener.OnMenuClickListener),
// which is not served here.
package cn.jiguang.imui.chatinput.listener;

import java.util.List;

import cn.jiguang.imui.chatinput.model.FileItem;

public interface OnMenuClickListener {

    /** true: the text was taken and the input is cleared. */
    boolean onSendTextMessage(CharSequence input);

    void onSendFiles(List<FileItem> list);

    /** The switchTo* answers: true opens that button's menu panel. */
    boolean switchToMicrophoneMode();

    boolean switchToGalleryMode();

    boolean switchToCameraMode();

    /**
     * No emoji button calls this here, unlike the library.
     */
    boolean switchToEmojiMode();
}

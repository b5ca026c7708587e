// Stand-in for the chat UI library's picked-file model (cn.jiguang.imui.chatinput.model.FileItem), which is
// not served here. The tree names it only as the element type of OnMenuClickListener.onSendFiles.
package cn.jiguang.imui.chatinput.model;

public class FileItem {
}

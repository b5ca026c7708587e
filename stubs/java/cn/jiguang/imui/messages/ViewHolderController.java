// Stand-in for the chat UI library's voice playback holder (cn.jiguang.imui.messages.ViewHolderController),
// which is not served here: remembers the voice a MsgListAdapter plays last.
package cn.jiguang.imui.messages;

public class ViewHolderController {

    private static final ViewHolderController INSTANCE = new ViewHolderController();

    private MsgListAdapter<?> adapter;
    private String voicePath;

    public static ViewHolderController getInstance() {
        return INSTANCE;
    }

    void setPlaying(MsgListAdapter<?> adapter, String voicePath) {
        this.adapter = adapter;
        this.voicePath = voicePath;
    }

    /** Plays the last voice again from its start, on the route the adapter now has (speaker or earpiece). */
    public void replayVoice() {
        if (adapter != null && voicePath != null) {
            adapter.playVoice(voicePath);
        }
    }
}

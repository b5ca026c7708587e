// Stand-in for the chat UI library's message model (cn.jiguang.imui.commons.models.IMessage), which is not
// served here: what MsgListAdapter reads to draw a row.
package cn.jiguang.imui.commons.models;

public interface IMessage {

    /** Sent and received kinds; getType() answers an ordinal of this. */
    enum MessageType {
        /**
         * The library's enum has more kinds than these eight, such as EVENT.
         */
        SEND_TEXT, RECEIVE_TEXT, SEND_VOICE, RECEIVE_VOICE, SEND_IMAGE, RECEIVE_IMAGE, SEND_VIDEO, RECEIVE_VIDEO
    }

    enum MessageStatus {
        SEND_GOING, SEND_SUCCEED, SEND_FAILED
    }

    /** Unique per message; MsgListAdapter.updateMessage finds the row by it. */
    String getMsgId();

    IUser getFromUser();

    String getTimeString();

    int getType();

    MessageStatus getMessageStatus();

    String getText();

    /** Voice, picture or video file. */
    String getMediaFilePath();

    /** Voice or video length in seconds. */
    long getDuration();
}

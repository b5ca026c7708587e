/*
 * Read and write view of one conversation: its target, its messages and its unread counter.
 */
package cn.jpush.im.android.api.model;

import java.io.File;
import java.util.List;

import cn.jpush.im.android.api.enums.ConversationType;

public abstract class Conversation {

    public abstract ConversationType getType();

    /** The user name (single chat) or group id of the other side. */
    public abstract String getTargetId();

    public abstract String getTargetAppKey();

    /** The other side: a UserInfo for a single chat. */
    public abstract Object getTargetInfo();

    public abstract String getTitle();

    public abstract File getAvatarFile();

    /** The messages of this session, oldest first. */
    public abstract List<Message> getAllMessage();

    public abstract Message getLatestMessage();

    public abstract long getLastMsgDate();

    public abstract int getUnReadMsgCnt();

    /**
     * JMessageClient.enterSingleConversation calls this with 0 to clear the count, and
     * getAllUnReadMsgCount sums the counts it leaves.
     */
    public abstract boolean setUnReadMessageCnt(int count);
}

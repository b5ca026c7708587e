/*
 * Read view of one message, plus the two calls that attach callbacks to it. Messages reach
 * JMessageClient.sendMessage as this type, and that method requires the underlying object to be a
 * ChatMessage.
 */
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.api.BasicCallback;

public abstract class Message {

    /** The local id of the message, unique in this process. */
    public abstract int getId();

    public abstract ContentType getContentType();

    public abstract MessageContent getContent();

    public abstract ConversationType getTargetType();

    /** The other side of the conversation: a UserInfo for a single chat. */
    public abstract Object getTargetInfo();

    /** The sender. */
    public abstract UserInfo getFromUser();

    public abstract MessageDirect getDirect();

    public abstract MessageStatus getStatus();

    public abstract long getCreateTime();

    /**
     * The id assigned by the IM server, as opposed to the local getId.
     */
    public abstract long getServerMessageId();

    public abstract boolean haveRead();

    /** Marks a received message read, taking it off its conversation's unread count; the callback gets 0. */
    public abstract void setHaveRead(BasicCallback callback);

    /** The callback gets the result of JMessageClient.sendMessage for this message (0 = sent), on the UI thread by default. */
    public abstract void setOnSendCompleteCallback(BasicCallback callback);

    public abstract String toJson();
}

/*
 * A message as this layer holds it. Received messages start as receive_success and unread. The
 * second constructor makes an outgoing message in the created state, marked read and sent by the
 * given user. setServerMessage and setStatus record the send result. setHaveRead lowers the unread
 * count of the cached conversation once. The sender and target details are resolved through
 * UserInfoCache, JMessageClient and ConversationImpl.
 */
package cn.zensaro.biz.group;

import java.util.concurrent.atomic.AtomicInteger;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;
import cn.zensaro.biz.cache.ConversationCache;
import cn.zensaro.biz.cache.UserInfoCache;
import cn.zensaro.biz.dispatch.ApiHelper;
import cn.zensaro.biz.dispatch.ProgressRegistry;
import cn.zensaro.common.json.JsonUtils;

/**
 * A message of a conversation. Its local id is unique in this process. A received message is unread until
 * setHaveRead; a created one is sent by JMessageClient.sendMessage, its JSON (toJson) going to the IM server.
 */
public class ChatMessage extends Message {
    /**
     * Shared by every instance and starting at 1 in each process. getAndIncrement wraps to
     * negative values after Integer.MAX_VALUE.
     */
    private static final AtomicInteger nextId = new AtomicInteger(1);

    /**
     * Fixed when the object is built. This id, with the target id and app key, is the key used in
     * ProgressRegistry.
     */
    private final int id = nextId.getAndIncrement();
    private final ConversationType targetType;
    private final String targetID;
    private final String targetAppKey;
    private String fromID;
    private MessageContent content;
    private long createTime;
    private long serverMessageId;
    /**
     * The defaults describe a received message; the outgoing constructor overrides both.
     */
    private MessageDirect direct = MessageDirect.receive;
    private MessageStatus status = MessageStatus.receive_success;
    /**
     * Marked transient, so Java serialization skips this flag.
     */
    private transient boolean haveRead;

    public ChatMessage(ConversationType targetType, String targetID, String targetAppKey, MessageContent content,
                       long createTime, long serverMessageId) {
        this.targetType = targetType;
        this.targetID = targetID;
        // Until setFromID is called, the sender is taken to be the target.
        this.fromID = targetID;
        this.targetAppKey = targetAppKey;
        this.content = content;
        this.createTime = createTime;
        this.serverMessageId = serverMessageId;
    }

    /** A message of this user to the target, not sent yet. */
    public ChatMessage(ConversationType targetType, String targetID, String targetAppKey, MessageContent content,
                       long createTime, String myUserName) {
        // serverMessageId stays 0 until setServerMessage gives the server's id.
        this(targetType, targetID, targetAppKey, content, createTime, 0);
        this.fromID = myUserName;
        this.direct = MessageDirect.send;
        this.status = MessageStatus.created;
        // A message this user wrote never counts as unread.
        this.haveRead = true;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public ConversationType getTargetType() {
        return targetType;
    }

    public String getTargetID() {
        return targetID;
    }

    public String getTargetAppKey() {
        return targetAppKey;
    }

    /** The sender's user name of a received message. */
    public void setFromID(String fromID) {
        this.fromID = fromID;
    }

    @Override
    public Object getTargetInfo() {
        return ConversationImpl.targetInfo(targetType, targetID, targetAppKey);
    }

    @Override
    public UserInfo getFromUser() {
        // A sent message answers this user's own info. A received one answers the cached user with
        // that name, or a user that knows only its name and app key.
        if (direct == MessageDirect.send) {
            return JMessageClient.getMyInfo();
        }
        return UserInfoCache.getInstance().getUserInfoOrName(fromID, targetAppKey);
    }

    @Override
    public MessageDirect getDirect() {
        return direct;
    }

    @Override
    public MessageStatus getStatus() {
        return status;
    }

    public void setStatus(MessageStatus status) {
        this.status = status;
    }

    @Override
    public ContentType getContentType() {
        // Reads from content, so a message built with null content throws here.
        return content.getContentType();
    }

    @Override
    public MessageContent getContent() {
        return content;
    }

    public void setContent(MessageContent content) {
        this.content = content;
    }

    @Override
    public long getCreateTime() {
        return createTime;
    }

    @Override
    public long getServerMessageId() {
        return serverMessageId;
    }

    /** The server accepted the message under this id at this time. */
    public void setServerMessage(long serverMessageId, long createTime) {
        this.serverMessageId = serverMessageId;
        // The server's time replaces the time the message was created with locally.
        this.createTime = createTime;
    }

    @Override
    public boolean haveRead() {
        return haveRead;
    }

    @Override
    public void setHaveRead(BasicCallback callback) {
        // The count is lowered only on the first call, and only while it is above zero. A second
        // call, or a conversation that is not cached, leaves the count unchanged.
        if (!haveRead) {
            haveRead = true;
            ConversationImpl conversation = ConversationCache.getInstance().getConversation(targetType, targetID, targetAppKey);
            if (conversation != null && conversation.getUnReadMsgCnt() > 0) {
                conversation.setUnReadMessageCnt(conversation.getUnReadMsgCnt() - 1);
            }
        }
        // The callback gets 0 even when the message was already read.
        ApiHelper.notifyCallback(callback, 0, "");
    }

    @Override
    public void setOnSendCompleteCallback(BasicCallback callback) {
        // Replaces any completion callback registered earlier for this message.
        ProgressRegistry.setCompletionCallback(targetID, targetAppKey, id, callback);
    }

    @Override
    public String toJson() {
        return JsonUtils.toJson(this);
    }
}

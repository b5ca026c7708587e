/*
 * Keeps one conversation's fields and an in-memory list of its messages for this session, appended
 * in arrival order, so the last element is the latest message. Messages come in through
 * addMessage, either from createEventMessage or from callers such as the push path. addMessage
 * refuses any server id that onMessageRetracted has already recorded, so a retraction that arrives
 * before its message keeps that message out. The message list and the retracted set are guarded by
 * the instance lock; the plain fields are not. setUnReadMessageCnt also resets the stored count on
 * zero, while setUnReadMsgCnt changes only this object.
 */
package cn.zensaro.biz.group;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cn.jpush.im.android.api.content.EventNotificationContent;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.zensaro.biz.cache.GroupCache;
import cn.zensaro.biz.cache.UserInfoCache;
import cn.zensaro.biz.conversation.ConversationStore;

/**
 * A conversation and its messages of this session, oldest first.
 */
public class ConversationImpl extends Conversation {
    private String id;
    private ConversationType type;
    private String targetId;
    private String targetAppKey;
    private String localId;
    private String uid;
    private String title;
    private String avatarPath;
    private String extra;
    private int unReadMsgCnt;
    private long readSequence;
    private long lastMsgDate;
    private ContentType latestContentType;
    private String latestText;
    /**
     * Appended only, so index 0 is the oldest; every read copies or scans it under the instance
     * lock.
     */
    private final List<ChatMessage> messages = new ArrayList<>();
    /**
     * Server message ids that the server has retracted. It only grows and is consulted only when a
     * message is added, so a message already in the list stays there after its id lands here.
     */
    private final Set<Long> retracted = new HashSet<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ConversationType getType() {
        return type;
    }

    public void setType(ConversationType type) {
        this.type = type;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getTargetAppKey() {
        return targetAppKey;
    }

    public void setTargetAppKey(String targetAppKey) {
        this.targetAppKey = targetAppKey;
    }

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns null when no path is set; the File is built without checking that it exists.
     */
    public File getAvatarFile() {
        return avatarPath == null ? null : new File(avatarPath);
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public int getUnReadMsgCnt() {
        return unReadMsgCnt;
    }

    public void setUnReadMsgCnt(int unReadMsgCnt) {
        this.unReadMsgCnt = unReadMsgCnt;
    }

    /** Sets the unread count; a zero also goes to ConversationStore. */
    public boolean setUnReadMessageCnt(int count) {
        setUnReadMsgCnt(count);
        if (count == 0) {
            ConversationStore.resetUnreadCount(type, targetId, targetAppKey);
        }
        return true;
    }

    /**
     * Resolved on each call from the current type and target, so it reflects later changes to the
     * caches.
     */
    public Object getTargetInfo() {
        return targetInfo(type, targetId, targetAppKey);
    }

    /** The user (single chat) or group of a conversation's target. */
    static Object targetInfo(ConversationType type, String targetId, String targetAppKey) {
        if (type == ConversationType.single) {
            return UserInfoCache.getInstance().getUserInfoOrName(targetId, targetAppKey);
        }
        return GroupCache.getInstance().getGroupInfo(Long.parseLong(targetId));
    }

    public long getReadSequence() {
        return readSequence;
    }

    public void setReadSequence(long readSequence) {
        this.readSequence = readSequence;
    }

    public long getLastMsgDate() {
        return lastMsgDate;
    }

    public void setLastMsgDate(long lastMsgDate) {
        this.lastMsgDate = lastMsgDate;
    }

    public void setLatestContentType(ContentType latestContentType) {
        this.latestContentType = latestContentType;
    }

    public void setLatestText(String latestText) {
        this.latestText = latestText;
    }

    /**
     * Returns a copy, so the caller can iterate while other threads keep adding messages.
     */
    public synchronized List<Message> getAllMessage() {
        return new ArrayList<Message>(messages);
    }

    /**
     * Returns null for an empty conversation; otherwise the last appended message, which is not
     * necessarily the newest by create time.
     */
    public synchronized Message getLatestMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /**
     * Linear scan that returns the first match, or null if no message has that server id.
     */
    public synchronized Message getMessage(long serverMessageId) {
        for (ChatMessage message : messages) {
            if (message.getServerMessageId() == serverMessageId) {
                return message;
            }
        }
        return null;
    }

    /**
     * Adds a created or received message, unless the server has retracted it already.
     */
    public synchronized boolean addMessage(ChatMessage message) {
        if (retracted.contains(message.getServerMessageId())) {
            return false;
        }
        messages.add(message);
        lastMsgDate = message.getCreateTime();
        return true;
    }

    /**
     * Stores an event notification of this conversation. The four string arguments are not used.
     */
    public Message createEventMessage(EventNotificationContent content, String unused1, String unused2,
                                      String unused3, long ctime, long eventId, String unused4) {
        // Goes through addMessage, so a retracted eventId is dropped, yet the new message is
        // returned either way.
        ChatMessage message = new ChatMessage(type, targetId, targetAppKey, content, ctime, eventId);
        addMessage(message);
        return message;
    }

    /**
     * Only ChatMessage instances are accepted; any other Message makes the cast throw
     * ClassCastException. Not synchronized with the list operations.
     */
    public void updateMessageContent(Message message, MessageContent content) {
        ((ChatMessage) message).setContent(content);
    }

    /**
     * ctime is not kept. Only the id is recorded; a message already in the list is not removed.
     */
    public synchronized void onMessageRetracted(long serverMessageId, long ctime) {
        retracted.add(serverMessageId);
    }
}

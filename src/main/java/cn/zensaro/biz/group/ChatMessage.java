package cn.zensaro.biz.group;

import java.util.concurrent.atomic.AtomicInteger;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.Message;
import cn.zensaro.common.json.JsonUtils;

/**
 * A message of a conversation. Its local id is unique in this process.
 */
public class ChatMessage extends Message {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private final int id = nextId.getAndIncrement();
    private final ConversationType targetType;
    private final String targetID;
    private final String targetAppKey;
    private MessageContent content;
    private final long createTime;
    private final long serverMessageId;

    public ChatMessage(ConversationType targetType, String targetID, String targetAppKey, MessageContent content,
                       long createTime, long serverMessageId) {
        this.targetType = targetType;
        this.targetID = targetID;
        this.targetAppKey = targetAppKey;
        this.content = content;
        this.createTime = createTime;
        this.serverMessageId = serverMessageId;
    }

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

    @Override
    public ContentType getContentType() {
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

    @Override
    public String toJson() {
        return JsonUtils.toJson(this);
    }
}

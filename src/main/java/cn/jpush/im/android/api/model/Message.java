package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;

public abstract class Message {

    public abstract ContentType getContentType();

    public abstract MessageContent getContent();

    public abstract ConversationType getTargetType();

    public abstract long getCreateTime();

    public abstract long getServerMessageId();

    public abstract String toJson();
}

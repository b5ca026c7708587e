package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.enums.ConversationType;

/**
 * One IM message.
 */
public abstract class Message {

    public abstract String toJson();

    public abstract ConversationType getTargetType();
}

/*
 * Immutable holder for one message delivered after being kept offline.
 */
package cn.jpush.im.android.api.event;

import cn.jpush.im.android.api.model.Message;

/**
 * Posted for a message that was kept for this user while it was offline.
 */
public class OfflineMessageEvent {
    private final Message message;

    public OfflineMessageEvent(Message message) {
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }
}

package cn.jpush.im.android.api.event;

import cn.jpush.im.android.api.model.Message;

/**
 * Event of messages received while offline.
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

package cn.zensaro.biz.command;

import cn.jpush.im.android.api.model.Message;
import cn.zensaro.biz.dispatch.ApiHelper;
import cn.zensaro.biz.group.ChatMessage;
import cn.zensaro.biz.protocol.ConnectionManager;

/**
 * A command about a message: its result goes to the message's completion callbacks.
 */
public abstract class BaseMessageRequest extends BaseCommand {

    BaseMessageRequest(int cmd, long cookie, long timeout) {
        super(cmd, timeout, cookie);
    }

    final void notifyResult(Message message, int code, String desc) {
        ChatMessage chatMessage = (ChatMessage) message;
        ApiHelper.finishCallbacks(chatMessage.getTargetID(), chatMessage.getTargetAppKey(), chatMessage.getTargetType(),
                chatMessage.getId(), code, desc);
        ConnectionManager.requests.remove(requestId);
    }

    final void handleResponse(Packet packet, Message message, Object unused) {
        notifyResult(message, packet.response.getCode(), packet.response.getMessage().toStringUtf8());
    }
}

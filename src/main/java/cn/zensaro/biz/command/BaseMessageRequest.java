/*
 * Gives message commands one way to end: the message's status is set from the code, its completion
 * callbacks are run through ApiHelper, and the pending request is dropped. It does not notify the
 * command's own callback field the way finish does.
 */
package cn.zensaro.biz.command;

import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.model.Message;
import cn.zensaro.biz.dispatch.ApiHelper;
import cn.zensaro.biz.group.ChatMessage;
import cn.zensaro.biz.protocol.ConnectionManager;
import cn.zensaro.biz.protocol.proto.ImProtos;

/**
 * A command about a message: its result becomes the message's status and goes to its completion callbacks.
 */
public abstract class BaseMessageRequest extends BaseCommand {

    /**
     * Takes the cookie before the timeout, which is the reverse of BaseCommand's order; super
     * swaps them back.
     */
    BaseMessageRequest(int cmd, long cookie, long timeout) {
        super(cmd, timeout, cookie);
    }

    final void notifyResult(Message message, int code, String desc) {
        ChatMessage chatMessage = (ChatMessage) message;
        // Code 0 means send_success; any other code means send_fail.
        chatMessage.setStatus(code == 0 ? MessageStatus.send_success : MessageStatus.send_fail);
        ApiHelper.finishCallbacks(chatMessage.getTargetID(), chatMessage.getTargetAppKey(), chatMessage.getTargetType(),
                chatMessage.getId(), code, desc);
        ConnectionManager.requests.remove(requestId);
    }

    /** A reply: when accepted, its SendMessage gives the message its server id and time. */
    final void handleResponse(Packet packet, Message message, Object unused) {
        // The server id and time are only applied on code 0 with a SendMessage body. The message
        // result is reported for every code.
        if (packet.response.getCode() == 0 && packet.getBody() instanceof ImProtos.SendMessage) {
            ImProtos.SendMessage reply = (ImProtos.SendMessage) packet.getBody();
            ((ChatMessage) message).setServerMessage(reply.getMsgId(), reply.getCtime());
        }
        notifyResult(message, packet.response.getCode(), packet.response.getMessage().toStringUtf8());
    }
}

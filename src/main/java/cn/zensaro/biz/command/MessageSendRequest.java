/*
 * Sends one message's content under its msgId to the server and reports the outcome against the
 * Message object it was built for. buildRequest packs the content as UTF-8 bytes, together with
 * the id, into ImProtos.SendMessage. Every outcome goes through BaseMessageRequest helpers:
 * notifyResult for failure and error, and the three-argument handleResponse overload for a server
 * reply.
 */
package cn.zensaro.biz.command;

import cn.zensaro.biz.protocol.proto.ImProtos;
import com.google.gson.annotations.Expose;
import com.google.protobuf.ByteString;
import cn.jpush.im.android.api.model.Message;

/**
 * 负责发送消息的网络请求.
 */
public final class MessageSendRequest extends BaseMessageRequest {
    /**
     * Failure text that onFailure passes to notifyResult.
     */
    private static final String strings;

    @Expose
    long msgId;
    @Expose
    String content;

    private Message message;

    // Decodes the obfuscated string constant
    static {
        char[] chars = ""
                .toCharArray();
        int length = chars.length;
        int index = 0;
        if (length > 0 && length <= 1 || length > index) {
            do {
                int pos = index;
                while (true) {
                    char ch = chars[index];
                    int key = pos % 5;
                    // XOR key picked by position mod 5.
                    chars[index] = (char) (ch ^ (key != 0 ? key != 1 ? key != 2 ? key != 3 ? 84 : 61 : 45 : 35 : 127));
                    pos++;
                    if (length != 0) {
                        break;
                    }
                    index = length;
                }
                index = pos;
            } while (length > index);
        }
        strings = new String(chars).intern();
    }


    public MessageSendRequest(long msgId, String content, long cookie, long timeout, Message message) {
        super(47, cookie, timeout);
        this.msgId = msgId;
        this.content = content;
        this.message = message;
    }


    /**
     * 将请求的参数打包发送到服务端的格式
     * 打包为protobuf格式
     */
    @Override
    final Packet buildRequest(long uid, String appKey) {
        // content must be non-null, because ByteString.copyFromUtf8 throws NullPointerException on
        // null.
        ImProtos.SendMessage req = ImProtos.SendMessage.newBuilder().setContent(ByteString.copyFromUtf8(content)).setMsgId(msgId).build();
        return new Packet(cmd, 1, uid, appKey, req);
    }

    /**
     * 请求发生错误时，回调应答请求
     */
    @Override
    public final void onFailure() {
        notifyResult(message, 871201,strings);
    }

    /**
     * 服务器返回时，回调应答请求
     * 连接服务端的应答处理响应的消息
     */
    @Override
    public final void handleResponse(final Packet resp) {
        // Delegates to the inherited overload with null as the third argument.
        handleResponse(resp, message, null);
    }

    /**
     * 请求发生异常时应答请求
     */
    @Override
    public final void onError(String desc) {
        notifyResult(message, 871300,desc);
    }
}

/*
 * Carries one command in either direction: the number, version, sender uid and app key in the
 * header, plus a protobuf body.
 */
package cn.zensaro.biz.command;

import com.google.protobuf.MessageLite;

import cn.zensaro.biz.net.proto.ImProtocol;

/**
 * A command's request or the server's reply to it: the command number, the sender and the protobuf body.
 * A reply also carries the server's status.
 */
public final class Packet {
    public final int cmd;
    public final int version;
    public final long uid;
    public final String appKey;
    private final MessageLite body;
    /**
     * Starts as the protobuf default instance rather than null, so getCode on it reads 0. The
     * field is not final, so the server's status can be set on a reply.
     */
    public ImProtocol.Response response = ImProtocol.Response.getDefaultInstance();

    public Packet(int cmd, int version, long uid, String appKey, MessageLite body) {
        this.cmd = cmd;
        this.version = version;
        this.uid = uid;
        this.appKey = appKey;
        this.body = body;
    }

    public MessageLite getBody() {
        return body;
    }
}

/*
 * Implements the IMUI message model for the chat list. text and type are fixed at construction,
 * while sender, time, status, media path and duration are set afterwards and read back through the
 * IMessage getters. The random UUID id is made once per object, so two messages with the same text
 * still differ.
 */
package com.qf.mayijingbang.chat;

import java.util.UUID;

import cn.jiguang.imui.commons.models.IMessage;
import cn.jiguang.imui.commons.models.IUser;

/**
 * One item of the chat list (not the IM layer's message). type is an ordinal of
 * IMessage.MessageType; the id is unique from construction, so the image lists can pair with it.
 */
public class ChatMessage implements IMessage {

    private final String msgId = UUID.randomUUID().toString();
    private final String text;
    private final int type;
    private String timeString;
    private String mediaFilePath;
    private IUser fromUser;
    private long duration;
    private MessageStatus messageStatus;

    public ChatMessage(String text, int type) {
        this.text = text;
        this.type = type;
    }

    @Override
    public String getMsgId() {
        return msgId;
    }

    @Override
    public IUser getFromUser() {
        return fromUser;
    }

    /**
     * Takes a ChatSender even though the getter returns the wider IUser, so only ChatSender
     * objects can be set as the sender.
     */
    public void setFromUser(ChatSender fromUser) {
        this.fromUser = fromUser;
    }

    @Override
    public String getTimeString() {
        return timeString;
    }

    public void setTimeString(String timeString) {
        this.timeString = timeString;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public MessageStatus getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(MessageStatus messageStatus) {
        this.messageStatus = messageStatus;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public String getMediaFilePath() {
        return mediaFilePath;
    }

    public void setMediaFilePath(String mediaFilePath) {
        this.mediaFilePath = mediaFilePath;
    }

    /**
     * 0 until setDuration is called, the default for a long field.
     */
    @Override
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public String toString() {
        // Only id, type and text, for logging; the other fields are left out.
        return "ChatMessage{" + msgId + ", type " + type + ", " + text + "}";
    }
}

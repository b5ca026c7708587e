/*
 * Immutable sender for the IMUI list: id, display name and avatar path are set once in the
 * constructor and only read back through IUser, so a changed name or side needs a new ChatSender
 * object.
 */
package com.qf.mayijingbang.chat;

import cn.jiguang.imui.commons.models.IUser;

/**
 * Sender of a chat list item. avatarFilePath carries the side, "left" or "right", which
 * GlideImageLoader turns into the target's or the own avatar.
 */
public class ChatSender implements IUser {

    private final String id;
    private final String displayName;
    private final String avatarFilePath;

    public ChatSender(String id, String displayName, String avatarFilePath) {
        this.id = id;
        this.displayName = displayName;
        this.avatarFilePath = avatarFilePath;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getAvatarFilePath() {
        return avatarFilePath;
    }
}

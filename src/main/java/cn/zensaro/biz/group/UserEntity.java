/*
 * Describes an IM user read from server JSON and kept in UserInfoCache, answering the UserInfo
 * getters from its own fields. getDisplayName picks the first non-empty value among the note name,
 * nickname and user name.
 */
package cn.zensaro.biz.group;

import android.text.TextUtils;

import java.io.File;

import cn.jpush.im.android.api.model.UserInfo;

/**
 * A user of the IM service, as the IM server describes it (JSON fields of the same names).
 */
public class UserEntity extends UserInfo {
    private long uid;
    private String username;
    private String nickname;
    private String notename;
    private String appkey;
    private String avatarPath;
    private String extra;
    private boolean flag;
    private boolean online;

    /**
     * Needed so the JSON reader can build an instance and fill its fields.
     */
    public UserEntity() {
    }

    /**
     * uid stays 0 until setUserID is called.
     */
    public UserEntity(String username, String appkey) {
        this.username = username;
        this.appkey = appkey;
    }

    @Override
    public long getUserID() {
        return uid;
    }

    public void setUserID(long uid) {
        this.uid = uid;
    }

    @Override
    public String getUserName() {
        return username;
    }

    @Override
    public String getNickname() {
        return nickname;
    }

    public String getNotename() {
        return notename;
    }

    public void setNotename(String notename) {
        this.notename = notename;
    }

    public String getAppKey() {
        return appkey;
    }

    /** The avatar's local file, once it is downloaded. */
    @Override
    public File getAvatarFile() {
        return avatarPath == null ? null : new File(avatarPath);
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /**
     * The no-argument form always prefers the note name.
     */
    @Override
    public String getDisplayName() {
        return getDisplayName(true);
    }

    /** The note name (if asked for and set), else the nickname, else the user name. */
    public String getDisplayName(boolean withNoteName) {
        if (withNoteName && !TextUtils.isEmpty(notename)) {
            return notename;
        }
        return TextUtils.isEmpty(nickname) ? username : nickname;
    }
}

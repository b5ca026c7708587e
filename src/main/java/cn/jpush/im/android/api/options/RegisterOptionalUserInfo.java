/*
 * Options for JMessageClient.register; only the nickname is read, and an unset nickname stays
 * null.
 */
package cn.jpush.im.android.api.options;

/**
 * The optional details of a new IM account.
 */
public class RegisterOptionalUserInfo {
    private String nickname;

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getNickname() {
        return nickname;
    }
}

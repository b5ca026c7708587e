/*
 * Read view of an IM user.
 */
package cn.jpush.im.android.api.model;

import java.io.File;

public abstract class UserInfo {

    public abstract long getUserID();

    public abstract String getUserName();

    public abstract String getNickname();

    public abstract String getDisplayName();

    /** The avatar's local file, or null while there is none. */
    public abstract File getAvatarFile();
}

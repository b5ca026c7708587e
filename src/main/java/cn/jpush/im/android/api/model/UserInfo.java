package cn.jpush.im.android.api.model;

public abstract class UserInfo {

    public abstract long getUserID();

    public abstract String getDisplayName();
}

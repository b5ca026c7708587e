package cn.jpush.im.android.api.model;

public abstract class Conversation {
}

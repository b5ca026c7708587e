/*
 * Group announcement data; the publisher is stored as a uid, and getPublisher resolves it to a
 * UserInfo.
 */
package cn.jpush.im.android.api.model;

public abstract class GroupAnnouncement {
    protected long groupID;
    protected int announceID;
    protected String text;
    protected long publisher;
    protected long ctime;
    protected boolean isTop;
    protected long topTime;

    public abstract UserInfo getPublisher();

    public long getTopTime() {
        return topTime;
    }

    public long getCtime() {
        return ctime;
    }
}

/*
 * Base content of a group event notice: the group, the operator uid, the kind of change and the
 * affected users' names. Subclasses supply the display-name lists.
 */
package cn.jpush.im.android.api.content;

import java.util.List;

public abstract class EventNotificationContent extends MessageContent {
    protected long groupID;
    protected long operator;
    protected EventNotificationType eventNotificationType;
    protected List<String> userNames;
    protected List<String> userDisplayNames;
    protected List<String> otherMemberDisplayNames;
    /**
     * Whether the signed-in user is among the affected users.
     */
    protected boolean isContainsMyself;
    protected String extra;
    protected String custom;

    public abstract List<String> getUserDisplayNames();

    public abstract List<String> getOtherMemberDisplayNames();

    public enum EventNotificationType {
        group_member_added, group_member_removed, group_member_exit, group_dissolved, group_keeper_added,
        group_keeper_removed, group_member_keep_silence, group_member_keep_silence_cancel
    }
}

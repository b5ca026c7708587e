/*
 * Event holding the id of a group approval request.
 */
package cn.jpush.im.android.api.event;

public class GroupApprovalEvent {
    private final long eventId;

    public GroupApprovalEvent(long eventId) {
        this.eventId = eventId;
    }

    public long getEventId() {
        return eventId;
    }
}

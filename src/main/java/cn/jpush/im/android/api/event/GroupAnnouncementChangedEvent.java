/*
 * Event describing announcement changes in one group, as a list of entries with operator, kind,
 * announcement and creation time.
 */
package cn.jpush.im.android.api.event;

import java.util.List;

import cn.jpush.im.android.api.model.GroupAnnouncement;

public class GroupAnnouncementChangedEvent {
    private final long groupID;
    private final List<ChangeEntity> changeEntities;

    public GroupAnnouncementChangedEvent(long groupID, List<ChangeEntity> changeEntities) {
        this.groupID = groupID;
        this.changeEntities = changeEntities;
    }

    public static class ChangeEntity {
        private final long operatorUid;
        private final Type type;
        private final GroupAnnouncement announcement;
        private final long ctime;

        public ChangeEntity(long operatorUid, Type type, GroupAnnouncement announcement, long ctime) {
            this.operatorUid = operatorUid;
            this.type = type;
            this.announcement = announcement;
            this.ctime = ctime;
        }

        public enum Type {
            /**
             * The only kind of change this event can report.
             */
            publish_group_annoucement
        }
    }
}

/*
 * Event describing changes to one group's blacklist: who acted, whether users were added or
 * removed, and when.
 */
package cn.jpush.im.android.api.event;

import java.util.List;

public class GroupBlackListChangedEvent {
    private final long groupID;
    private final List<ChangeEntity> changeEntities;

    public GroupBlackListChangedEvent(long groupID, List<ChangeEntity> changeEntities) {
        this.groupID = groupID;
        this.changeEntities = changeEntities;
    }

    public static class ChangeEntity {
        private final long operatorUid;
        private final Type type;
        /**
         * The affected users, given by uid rather than user name.
         */
        private final List<Long> userIds;
        private final long ctime;

        public ChangeEntity(long operatorUid, Type type, List<Long> userIds, long ctime) {
            this.operatorUid = operatorUid;
            this.type = type;
            this.userIds = userIds;
            this.ctime = ctime;
        }

        public enum Type {
            users_added_into_blackList, users_deleted_from_blackList
        }
    }
}

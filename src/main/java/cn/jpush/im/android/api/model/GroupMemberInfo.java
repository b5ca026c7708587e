/*
 * A group member record. Its role is kept as an int flag and mapped to Type through
 * getTypeFromValue.
 */
package cn.jpush.im.android.api.model;

public abstract class GroupMemberInfo {
    protected long uid;
    protected long cTime;
    protected int flag;
    protected long groupID;
    protected String nickname;
    protected boolean keepSilence;

    public abstract String getDisplayName();

    public abstract Type getType();

    public abstract UserInfo getUserInfo();

    public long getJoinGroupTime() {
        return cTime;
    }

    public enum Type {
        group_member(0), group_owner(1), group_keeper(2);

        private final int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown values fall back to group_member. For example, 2 gives group_keeper and 5 gives
         * group_member.
         */
        public static Type getTypeFromValue(int value) {
            for (Type type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return group_member;
        }
    }
}

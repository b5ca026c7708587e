/*
 * Holds a group's fields and an optional member map keyed by uid. The map stays null until
 * setMembers or addMembers is called, so getGroupMember returns null both when members are not
 * loaded and when a uid is unknown. The member methods synchronize on the instance. setMembers
 * copies the given map into a LinkedHashMap, so later changes to the caller's map don't reach this
 * group, and insertion order is kept.
 */
package cn.zensaro.biz.group;

import android.text.TextUtils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A group and, when known, its members by uid.
 */
public class GroupInfoImpl {
    private long groupId;
    private String groupName;
    private String groupDesc;
    private int groupFlag;
    private int groupType;
    private String avatar;
    private int maxMemberCount;
    private long groupOwner;
    /**
     * Null means that no member list has been loaded yet.
     */
    private Map<Long, GroupMemberInfoImpl> members;

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setGroupDesc(String groupDesc) {
        this.groupDesc = groupDesc;
    }

    public int getGroupFlag() {
        return groupFlag;
    }

    public void setGroupFlag(int groupFlag) {
        this.groupFlag = groupFlag;
    }

    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    /** The avatar's local file, once it is downloaded. */
    public File getAvatarFile() {
        return avatar == null ? null : new File(avatar);
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setMaxMemberCount(int maxMemberCount) {
        this.maxMemberCount = maxMemberCount;
    }

    public long getGroupOwner() {
        return groupOwner;
    }

    public void setGroupOwner(long groupOwner) {
        this.groupOwner = groupOwner;
    }

    public synchronized GroupMemberInfoImpl getGroupMember(long uid) {
        return members == null ? null : members.get(uid);
    }

    public synchronized void setMembers(Map<Long, GroupMemberInfoImpl> members) {
        // Passing null drops the loaded list, returning the group to the not-loaded state.
        this.members = members == null ? null : new LinkedHashMap<>(members);
    }

    /**
     * Creates the map on first use. putAll replaces entries that have the same uid, and a null
     * argument throws NullPointerException.
     */
    public synchronized void addMembers(Map<Long, GroupMemberInfoImpl> added) {
        if (members == null) {
            members = new LinkedHashMap<>();
        }
        members.putAll(added);
    }

    /**
     * Removing through keySet removes whole entries. Uids that are not present are ignored, and
     * nothing happens while the list is not loaded.
     */
    public synchronized void removeMembers(List<Long> uids) {
        if (members != null) {
            members.keySet().removeAll(uids);
        }
    }

    /** The title of a group without a name: the given title, else the group id. */
    public String buildTitle(String title) {
        return TextUtils.isEmpty(title) ? String.valueOf(groupId) : title;
    }
}

/*
 * Holds the cached groups of the current user in memory. Member, owner and silence updates go
 * through group(), which creates an empty GroupInfoImpl for an unknown id so the change is not
 * lost. Settings written with update are passed on to ConfigStore, not kept here. Announcements,
 * the id range and the per-group int values are only written by this class.
 */
package cn.zensaro.biz.cache;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cn.zensaro.biz.conversation.ConfigStore;
import cn.zensaro.biz.group.AnnouncementImpl;
import cn.zensaro.biz.group.GroupInfoImpl;
import cn.zensaro.biz.group.GroupMemberInfoImpl;

/**
 * The groups known to this user, with their members, announcements and settings.
 */
public final class GroupCache {
    private static final GroupCache INSTANCE = new GroupCache();

    private final Map<Long, GroupInfoImpl> groups = new ConcurrentHashMap<>();
    /**
     * Holds the last value passed to updateGroupInfo for each group id.
     */
    private final Map<Long, Integer> infoValues = new ConcurrentHashMap<>();
    /**
     * A plain ArrayList, written only inside the synchronized saveAnnouncement.
     */
    private final List<AnnouncementImpl> announcements = new ArrayList<>();
    /**
     * rangeStart and rangeEnd are both written inside synchronized updateRange, so the two always
     * change together under the same lock.
     */
    private long rangeStart;
    private long rangeEnd;

    public static GroupCache getInstance() {
        return INSTANCE;
    }

    public GroupInfoImpl getGroupInfo(long groupId) {
        return groups.get(groupId);
    }

    /**
     * Creates and stores a group that knows only its id when none is cached. Callers can therefore
     * update members before the full info arrives.
     */
    private GroupInfoImpl group(long groupId) {
        GroupInfoImpl group = groups.get(groupId);
        if (group == null) {
            group = new GroupInfoImpl();
            group.setGroupId(groupId);
            groups.put(groupId, group);
        }
        return group;
    }

    /**
     * Stores the info under its own group id and replaces any earlier object, members included.
     * The two boolean arguments are not read.
     */
    public void saveGroupInfo(GroupInfoImpl info, boolean unused1, boolean unused2) {
        groups.put(info.getGroupId(), info);
    }

    /** Replaces the group's members; null means they are not known. */
    public void setMembers(long groupId, Map<Long, GroupMemberInfoImpl> members) {
        group(groupId).setMembers(members);
    }

    public void addGroupMembers(long groupId, Map<Long, GroupMemberInfoImpl> members) {
        group(groupId).addMembers(members);
    }

    public void removeMembers(long groupId, List<Long> uids) {
        group(groupId).removeMembers(uids);
    }

    public void updateOwner(long groupId, long ownerUid) {
        group(groupId).setGroupOwner(ownerUid);
    }

    /**
     * A uid that is not among the group's cached members is skipped. The same rule holds in
     * setMembersSilence.
     */
    public void updateMemberType(long groupId, List<Long> uids, int flag) {
        for (Long uid : uids) {
            GroupMemberInfoImpl member = group(groupId).getGroupMember(uid);
            if (member != null) {
                member.setFlag(flag);
            }
        }
    }

    public void setMembersSilence(long groupId, List<Long> uids, boolean keepSilence) {
        for (Long uid : uids) {
            GroupMemberInfoImpl member = group(groupId).getGroupMember(uid);
            if (member != null) {
                member.setKeepSilence(keepSilence);
            }
        }
    }

    /**
     * The values are merged into the group's settings in ConfigStore. Keys already present are
     * overwritten and the others are kept.
     */
    public void update(long groupId, ContentValues values) {
        ConfigStore.putAll(groupId, values);
    }

    public synchronized void updateRange(long startId, long endId) {
        rangeStart = startId;
        rangeEnd = endId;
    }

    public void updateGroupInfo(long groupId, int value) {
        infoValues.put(groupId, value);
    }

    public synchronized void saveAnnouncement(AnnouncementImpl announcement) {
        announcements.add(announcement);
    }

    /**
     * Drops only the member map, and only for a group already cached; an unknown id creates
     * nothing. A member map of null marks the members as not known.
     */
    public static void clearMemberCache(long groupId) {
        GroupInfoImpl group = INSTANCE.groups.get(groupId);
        if (group != null) {
            group.setMembers(null);
        }
    }
}

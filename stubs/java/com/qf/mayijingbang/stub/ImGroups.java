package com.qf.mayijingbang.stub;

import com.google.gson.Gson;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cn.zensaro.biz.net.proto.ImProtocol;
import cn.zensaro.biz.protocol.proto.GroupProtos;
import cn.zensaro.biz.protocol.proto.ImProtos;
import cn.zensaro.biz.protocol.proto.group.GroupApprovalRequest;
import cn.zensaro.biz.protocol.proto.group.GroupExitRequest;
import cn.zensaro.biz.protocol.proto.group.GroupMemberAddRequest;
import cn.zensaro.biz.protocol.proto.group.GroupMembersMessage;
import cn.zensaro.biz.protocol.proto.group.GroupNameRequest;

/**
 * Stands in for the group side of the IM server (part of ImServer, whose lock guards it): groups with owner,
 * members and their join times, keepers, silenced members, blacklist, announcements and name. Commands: 8 create,
 * 10 and 131 add members, 56 add one member (type 0) or ask the owner to (request_id names the request), 84 the
 * owner's answer to such requests, 59 name, 69 exit, 133 remove. Events to the members concerned: 9 exit
 * ({"new_owner":n} when the owner leaves; from uid 0 when the last member leaves and the group is dissolved),
 * 11 removed; and, triggered by the administrator's methods, 80 keepers (extra 1 made, 2 revoked), 10 silence
 * (extra 1 on, 2 off), 8 blacklist (extra 89 added, 90 deleted), 7 announcement (its JSON in the description).
 */
public final class ImGroups {
    static final int GROUP_NOT_EXIST = 899010, NOT_PERMITTED = 899011, GROUP_FULL = 899012, NO_SUCH_REQUEST = 899013;
    private static final int MAX_MEMBERS = 500;

    static final class Group {
        long gid, owner;
        String name;
        int maxMembers;
        /** uid -> join time, in joining order. */
        final Map<Long, Long> members = new LinkedHashMap<>();
        final Set<Long> keepers = new HashSet<>(), silenced = new HashSet<>(), blacklist = new HashSet<>();
        final List<Map<String, Object>> announcements = new ArrayList<>();
    }

    private final ImServer server;
    private final Map<Long, Group> groups = new HashMap<>();
    /** Additions waiting for the owner, by request id: {gid, uid}. */
    private final Map<Long, long[]> requests = new HashMap<>();
    private long nextGid = 20001;

    ImGroups(ImServer server) {
        this.server = server;
        server.commands.put(8, this::create);
        server.commands.put(10, this::addMembers);
        server.commands.put(131, this::addMembers);
        server.commands.put(56, this::addMember);
        server.commands.put(84, this::approve);
        server.commands.put(59, this::rename);
        server.commands.put(69, this::exit);
        server.commands.put(133, this::remove);
    }

    /** The users who share a group with the user. */
    Set<Long> peers(long uid) {
        Set<Long> peers = new HashSet<>();
        for (Group group : groups.values()) {
            if (group.members.containsKey(uid)) {
                peers.addAll(group.members.keySet());
            }
        }
        peers.remove(uid);
        return peers;
    }

    /** cmd 8: a new group owned by the caller; the reply gives its id, member limit and create time. */
    private void create(ImServer.Connection connection, ImProtocol.Envelope request) throws IOException {
        GroupProtos.CreateGroup create = GroupProtos.CreateGroup.parseFrom(request.getBody());
        Group group = new Group();
        group.gid = nextGid++;
        group.owner = connection.account.uid;
        group.name = create.getGroupName().toStringUtf8();
        group.maxMembers = create.getMaxMemberCount() > 0 ? create.getMaxMemberCount() : MAX_MEMBERS;
        long now = System.currentTimeMillis();
        group.members.put(group.owner, now);
        groups.put(group.gid, group);
        connection.reply(request, 0, "", create.toBuilder().setGroupId(group.gid).setMaxMemberCount(group.maxMembers)
                .setCreateTime(now).build());
    }

    /** cmd 10 and 131: a member adds users; cmd 10's reply gives the join time. */
    private void addMembers(ImServer.Connection connection, ImProtocol.Envelope request) throws IOException {
        long now = System.currentTimeMillis();
        if (request.getCmd() == 10) {
            GroupMembersMessage add = GroupMembersMessage.parseFrom(request.getBody());
            reply(connection, request, join(connection, add.getGroupId(), add.getMemberIdsList(), now),
                    add.toBuilder().setTime(now).build());
        } else {
            ImProtos.AddMembers add = ImProtos.AddMembers.parseFrom(request.getBody());
            reply(connection, request, join(connection, add.getGroupId(), add.getMemberIdsList(), now), add);
        }
    }

    /** cmd 56: type 0 adds the user now; another type leaves the addition to the owner, under request_id. */
    private void addMember(ImServer.Connection connection, ImProtocol.Envelope request) throws IOException {
        GroupMemberAddRequest add = GroupMemberAddRequest.parseFrom(request.getBody());
        long now = System.currentTimeMillis();
        List<Long> added = add.getType() == 0 ? Collections.singletonList(add.getUserId()) : Collections.emptyList();
        int code = join(connection, add.getGroupId(), added, now);
        if (code == 0 && add.getType() != 0) {
            requests.put(add.getRequestId(), new long[]{add.getGroupId(), add.getUserId()});
        }
        reply(connection, request, code, add.toBuilder().setTime(now).build());
    }

    /** cmd 84: the owner or a keeper accepts (adds) or refuses the waiting additions. */
    private void approve(ImServer.Connection connection, ImProtocol.Envelope request) throws IOException {
        GroupApprovalRequest approval = GroupApprovalRequest.parseFrom(request.getBody());
        int code = 0;
        for (Long id : approval.getEventIdsList()) {
            long[] waiting = requests.get(id);
            if (waiting == null) {
                code = NO_SUCH_REQUEST;
            } else if (!groups.containsKey(waiting[0]) || !isAdmin(groups.get(waiting[0]), connection.account.uid)) {
                code = NOT_PERMITTED;
            } else if (approval.getAccepted()) {
                code = join(connection, waiting[0], Collections.singletonList(waiting[1]), System.currentTimeMillis());
            }
            if (code != 0) {
                break;
            }
            requests.remove(id);
        }
        reply(connection, request, code, approval);
    }

    /** cmd 59: a member renames the group. */
    private void rename(ImServer.Connection connection, ImProtocol.Envelope request) throws IOException {
        GroupNameRequest rename = GroupNameRequest.parseFrom(request.getBody());
        Group group = groups.get(rename.getGroupId());
        int code = check(group, connection.account.uid, false);
        if (code == 0) {
            group.name = rename.getName().toStringUtf8();
        }
        reply(connection, request, code, rename);
    }

    /** cmd 69: the caller leaves; an owner leaving hands the group to the longest member. */
    private void exit(ImServer.Connection connection, ImProtocol.Envelope request) throws IOException {
        GroupExitRequest exit = GroupExitRequest.parseFrom(request.getBody());
        Group group = groups.get(exit.getGroupId());
        long uid = connection.account.uid;
        int code = check(group, uid, false);
        reply(connection, request, code, exit);
        if (code != 0) {
            return;
        }
        leave(group, Collections.singletonList(uid));
        ImProtocol.ActionRequest.Builder event = ImProtocol.ActionRequest.newBuilder().setEventType(9)
                .setGid(group.gid).addToUid(uid);
        if (group.members.isEmpty()) {
            groups.remove(group.gid);
        } else {
            event.setFromUid(uid);
            if (group.owner == uid) {
                group.owner = group.members.keySet().iterator().next();
                event.setDescription(ByteString.copyFromUtf8("{\"new_owner\":" + group.owner + "}"));
            }
        }
        server.pushEvent(event, concerned(group, Collections.singletonList(uid)));
    }

    /** cmd 133: the owner or a keeper removes members (never the owner). */
    private void remove(ImServer.Connection connection, ImProtocol.Envelope request) throws IOException {
        ImProtos.RemoveMembers remove = ImProtos.RemoveMembers.parseFrom(request.getBody());
        Group group = groups.get(remove.getGroupId());
        int code = check(group, connection.account.uid, true);
        if (code == 0 && (remove.getMemberIdsList().contains(group.owner)
                || !group.members.keySet().containsAll(remove.getMemberIdsList()))) {
            code = NOT_PERMITTED;
        }
        reply(connection, request, code, remove);
        if (code == 0) {
            leave(group, remove.getMemberIdsList());
            server.pushEvent(ImProtocol.ActionRequest.newBuilder().setEventType(11).setGid(group.gid)
                    .setFromUid(connection.account.uid).addAllToUid(remove.getMemberIdsList()),
                    concerned(group, remove.getMemberIdsList()));
        }
    }

    // ---------------------------------------------------------------- the administrator's side

    /** Makes the members keepers (extra 1) or revokes it (extra 2); event 80 from the owner. */
    public void setKeepers(long gid, boolean keeper, Long... uids) {
        synchronized (server) {
            Group group = groups.get(gid);
            change(group, keeper ? group.keepers::add : group.keepers::remove, uids);
            server.pushEvent(groupEvent(group, 80, uids).setExtra(keeper ? 1 : 2), group.members.keySet());
        }
    }

    /** Silences the members (extra 1) or lets them speak (extra 2); event 10 from the owner. */
    public void silence(long gid, boolean silent, Long... uids) {
        synchronized (server) {
            Group group = groups.get(gid);
            change(group, silent ? group.silenced::add : group.silenced::remove, uids);
            server.pushEvent(groupEvent(group, 10, uids).setExtra(silent ? 1 : 2), group.members.keySet());
        }
    }

    /** Puts users on the group's blacklist (extra 89) or takes them off (extra 90); event 8 from the owner. */
    public void blacklist(long gid, boolean add, Long... uids) {
        synchronized (server) {
            Group group = groups.get(gid);
            if (add) {
                group.blacklist.addAll(Arrays.asList(uids));
            } else {
                group.blacklist.removeAll(Arrays.asList(uids));
            }
            server.pushEvent(groupEvent(group, 8, uids).setExtra(add ? 89 : 90), group.members.keySet());
        }
    }

    /** The owner publishes an announcement; event 7 carries it as JSON. */
    public void announce(long gid, String text) {
        synchronized (server) {
            Group group = groups.get(gid);
            Map<String, Object> announcement = new LinkedHashMap<>();
            announcement.put("announceID", group.announcements.size() + 1);
            announcement.put("text", text);
            announcement.put("ctime", System.currentTimeMillis());
            group.announcements.add(announcement);
            server.pushEvent(groupEvent(group, 7).setDescription(ByteString.copyFromUtf8(new Gson().toJson(announcement))),
                    group.members.keySet());
        }
    }

    // ---------------------------------------------------------------- rules

    private static boolean isAdmin(Group group, long uid) {
        return group.owner == uid || group.keepers.contains(uid);
    }

    /** 0 if the group exists and the user is a member (admin: its owner or a keeper), else the error code. */
    private static int check(Group group, long uid, boolean admin) {
        return group == null ? GROUP_NOT_EXIST
                : !group.members.containsKey(uid) || admin && !isAdmin(group, uid) ? NOT_PERMITTED : 0;
    }

    /** The caller, a member, adds existing users that are not blacklisted, within the member limit. */
    private int join(ImServer.Connection connection, long gid, List<Long> uids, long time) {
        Group group = groups.get(gid);
        int code = check(group, connection.account.uid, false);
        if (code != 0) {
            return code;
        }
        Set<Long> added = new HashSet<>(uids);
        added.removeAll(group.members.keySet());
        for (Long uid : added) {
            if (!server.userExists(uid)) {
                return ImServer.TARGET_NOT_EXIST;
            }
            if (group.blacklist.contains(uid)) {
                return NOT_PERMITTED;
            }
        }
        if (group.members.size() + added.size() > group.maxMembers) {
            return GROUP_FULL;
        }
        for (Long uid : uids) {
            group.members.putIfAbsent(uid, time);
        }
        return 0;
    }

    private static void leave(Group group, Collection<Long> uids) {
        group.members.keySet().removeAll(uids);
        group.keepers.removeAll(uids);
        group.silenced.removeAll(uids);
    }

    /** The members still in the group and those that just left it. */
    private static Set<Long> concerned(Group group, Collection<Long> left) {
        Set<Long> uids = new HashSet<>(group.members.keySet());
        uids.addAll(left);
        return uids;
    }

    private static void change(Group group, java.util.function.Predicate<Long> change, Long... uids) {
        for (Long uid : uids) {
            if (group.members.containsKey(uid)) {
                change.test(uid);
            }
        }
    }

    private static ImProtocol.ActionRequest.Builder groupEvent(Group group, int type, Long... uids) {
        return ImProtocol.ActionRequest.newBuilder().setEventType(type).setGid(group.gid).setFromUid(group.owner)
                .addAllToUid(Arrays.asList(uids));
    }

    private static void reply(ImServer.Connection connection, ImProtocol.Envelope request, int code,
                              com.google.protobuf.MessageLite body) throws IOException {
        connection.reply(request, code, code == 0 ? "" : "group request refused (" + code + ")", body);
    }
}

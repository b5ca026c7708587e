/*
 * Creates a group on the server and, when it succeeds, seeds GroupCache with the new group's info
 * and the current user as its sole owner before reporting the new group id. buildRequest always
 * sends type and flag and adds the optional fields only when they are non-null. Unlike the other
 * commands here, it reports through ApiHelper.notifyCallback with a Long result. On each path,
 * failure, response and error, it removes requestId from ConnectionManager.requests itself.
 * handleResponse builds the cache entries in a Bolts task, and the id that task returns feeds the
 * continuation run on callbackExecutor().
 */
package cn.zensaro.biz.command;

import bolts.Task;
import bolts.Continuation;
import cn.zensaro.common.log.Logger;
import cn.zensaro.biz.CurrentUser;
import cn.zensaro.biz.cache.GroupCache;
import cn.zensaro.biz.dispatch.ApiHelper;
import cn.zensaro.biz.group.GroupInfoImpl;
import cn.zensaro.biz.group.GroupMemberInfoImpl;
import cn.zensaro.biz.protocol.ConnectionManager;
import cn.zensaro.biz.protocol.proto.GroupProtos;
import com.google.gson.annotations.Expose;
import com.google.protobuf.ByteString;
import cn.jpush.im.android.api.model.GroupMemberInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public final class GroupCreateRequest extends BaseCommand {
    /**
     * Failure text passed to the callback by onFailure.
     */
    private static final String strings;

    @Expose
    String groupName;
    @Expose
    String groupDesc;
    /**
     * Boxed so it can be null, in which case buildRequest leaves the max member count unset.
     */
    @Expose
    Integer maxMembers;
    @Expose
    int groupType;
    @Expose
    int groupFlag;
    @Expose
    String avatarUrl;

    // Decodes the obfuscated string constant
    static {
        char[] chars = ""
                .toCharArray();
        int length = chars.length;
        int index = 0;
        if (length > 0 && length <= 1 || length > index) {
            do {
                int pos = index;
                while (true) {
                    char ch = chars[index];
                    int key = pos % 5;
                    // XOR key chosen by position mod 5 from five values.
                    chars[index] = (char) (ch ^ (key != 0 ? key != 1 ? key != 2 ? key != 3 ? 16 : 79 : 97 : 49 : 118));
                    pos++;
                    if (length != 0) {
                        break;
                    }
                    index = length;
                }
                index = pos;
            } while (length > index);
        }
        strings = new String(chars).intern();
    }

    public GroupCreateRequest(String groupName, String groupDesc, Integer maxMembers, int groupType, int groupFlag, String avatarUrl, long cookie, long timeout) {
        super(8, timeout, cookie);
        this.groupName = groupName;
        this.groupDesc = groupDesc;
        this.maxMembers = maxMembers;
        this.groupType = groupType;
        this.groupFlag = groupFlag;
        this.avatarUrl = avatarUrl;
    }

    /**
     * 将请求参数打包发送到服务端到格式
     */
    @Override
    protected final Packet buildRequest(long uid, String appKey) {
        // Type and flag are primitives and always sent. Each text field below goes out as UTF-8
        // bytes only when non-null, and maxMembers likewise only when non-null.
        GroupProtos.CreateGroup.Builder builder = GroupProtos.CreateGroup.newBuilder().setGroupType(groupType).setGroupFlag(groupFlag);
        if (groupName != null) {
            builder.setGroupName(ByteString.copyFromUtf8(groupName));
        }
        if (groupDesc != null) {
            builder.setGroupDesc(ByteString.copyFromUtf8(groupDesc));
        }
        if (maxMembers != null) {
            builder.setMaxMemberCount(maxMembers);
        }
        if (avatarUrl != null) {
            builder.setAvatar(ByteString.copyFromUtf8(avatarUrl));
        }
        return new Packet(cmd, 1, uid, appKey, builder.build());
    }

    /**
     * 请求失败的回调
     */
    @Override
    public final void onFailure() {
        // Reports 0 as the group id since nothing was created, then drops this request from
        // ConnectionManager.requests.
        ApiHelper.notifyCallback(getCallback(), 871201, strings, (long) 0);
        ConnectionManager.requests.remove(requestId);
    }

    /**
     * 处理服务端返回的响应
     */
    @Override
    public final void handleResponse(final Packet resp) {
        Task.call(new Callable<Long>() {
            // Four decoded constants: index 2 is the log tag, indexes 1 and 0 surround the group
            // id in the success line, and index 3 prefixes the rejection line.
            private static final String[] strings;

            // Decodes the obfuscated string constants
            static {
                // Slots fill in the order 0, 1, 2, 3 as state goes from -1 to 0, 1 and 2. Each
                // branch stores the value and names the next slot, and the array is published only
                // after slot 3 is set.
                String[] decoded = new String[4];
                String source = "";
                int state = -1;
                int slot = 0;
                outer:
                while (true) {
                    char[] chars = source.toCharArray();
                    int length = chars.length;
                    int index = 0;
                    int pending;
                    // A one-char source decodes immediately; a longer one waits for the length
                    // check below.
                    if (length > 0 && length <= 1) {
                        pending = 1;
                    } else {
                        pending = 0;
                    }
                    while (true) {
                        if (pending != 0) {
                            int pos = index;
                            while (true) {
                                char ch = chars[index];
                                int key = pos % 5;
                                // Position-mod-5 XOR with this block's own five keys.
                                chars[index] = (char) (ch ^ (key != 0 ? key != 1 ? key != 2 ? key != 3 ? 29 : 105 : 55 : 43 : 33));
                                pos++;
                                if (length != 0) {
                                    break;
                                }
                                index = length;
                            }
                            index = pos;
                            pending = 0;
                            continue;
                        }
                        if (length <= index) {
                            String value = new String(chars).intern();
                            if (state != 0) {
                                if (state != 1) {
                                    if (state != 2) {
                                        decoded[slot] = value;
                                        source = "";
                                        state = 0;
                                        slot = 1;
                                        break;
                                    }
                                    decoded[slot] = value;
                                    strings = decoded;
                                    break outer;
                                }
                                decoded[slot] = value;
                                source = "";
                                state = 2;
                                slot = 3;
                                break;
                            }
                            decoded[slot] = value;
                            source = "";
                            state = 1;
                            slot = 2;
                            break;
                        }
                        pending = 1;
                    }
                }
            }

            @Override
            public final Long call() throws Exception {
                // Starts at 0 and changes only on success, so a rejected create reports 0 to the
                // callback.
                Long groupId = 0L;
                int resultCode = resp.response.getCode();
                if (resultCode == 0) {
                    GroupProtos.CreateGroup response = (GroupProtos.CreateGroup) resp.getBody();
                    groupId = response.getGroupId();
                    // The max member count comes from the server's reply, not from maxMembers, so
                    // a null request value still stores the server's figure.
                    int maxGroupMembers = response.getMaxMemberCount();
                    Logger.log(strings[2], strings[1] + groupId + strings[0] + response);
                    // Apart from the id and the max count, every field is copied from this request
                    // rather than from the reply.
                    GroupInfoImpl groupInfo = new GroupInfoImpl();
                    groupInfo.setGroupId(groupId);
                    groupInfo.setGroupDesc(groupDesc);
                    groupInfo.setGroupFlag(groupFlag);
                    groupInfo.setGroupType(groupType);
                    groupInfo.setGroupName(groupName);
                    groupInfo.setAvatar(avatarUrl);
                    groupInfo.setMaxMemberCount(maxGroupMembers);
                    GroupCache.getInstance().saveGroupInfo(groupInfo, false, false);
                    long ownerUid = CurrentUser.getUid();
                    // The owner's join time is the server's create time, and the uid is read from
                    // CurrentUser when the reply arrives.
                    GroupMemberInfoImpl member = new GroupMemberInfoImpl(ownerUid, response.getCreateTime());
                    member.setFlag(GroupMemberInfo.Type.group_owner.getValue());
                    // A one-entry map, because right after creation the creator is the only member
                    // known locally.
                    Map<Long, GroupMemberInfoImpl> map = new HashMap<>();
                    map.put(ownerUid, member);
                    GroupCache.getInstance().setMembers(groupId, map);
                } else {
                    // Example: code 0 with group id 5001 reports 5001; code 3 logs the prefix plus
                    // 3 and reports 0.
                    Logger.log(strings[2], strings[3] + resultCode);
                }
                return groupId;
            }
        }).continueWith(new Continuation<Long, Void>() {
            @Override
            public final Void then(Task<Long> task) throws Exception {
                // task.getResult() is the id returned by call(). Since continueWith also runs
                // after a thrown exception, Bolts yields null here in that case.
                ApiHelper.notifyCallback(callback, resp.response.getCode(), resp.response.getMessage().toStringUtf8(), task.getResult());
                ConnectionManager.requests.remove(requestId);
                return null;
            }
        }, callbackExecutor());
    }

    /**
     * 错误处理
     */
    @Override
    public final void onError(String desc) {
        // Passes 0L as the id, matching onFailure, then removes the request like the other two
        // paths.
        ApiHelper.notifyCallback(callback, 871300, desc, 0L);
        ConnectionManager.requests.remove(requestId);
    }
}

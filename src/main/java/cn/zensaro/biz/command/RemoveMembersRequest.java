/*
 * Asks the server to remove a list of members from one group and passes the result straight to the
 * caller, with no local cache change. buildRequest puts the group id and member ids into
 * ImProtos.RemoveMembers. Each outcome ends in finish: a reply with the server's code and UTF-8
 * message, and failure or error with a fixed code and text.
 */
package cn.zensaro.biz.command;

import cn.zensaro.biz.protocol.proto.ImProtos;
import com.google.gson.annotations.Expose;

import java.util.List;

public final class RemoveMembersRequest extends BaseCommand {
    /**
     * Text that onFailure reports, set once by the static block.
     */
    private static final String strings;

    @Expose
    private long groupId;
    @Expose
    private List<Long> memberIds;

    // Decodes the obfuscated string constant
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        if (length > 0 && length <= 1 || length > index) {
            do {
                int pos = index;
                while (true) {
                    char ch = chars[index];
                    int key = pos % 5;
                    // Key for each char comes from its position mod 5, cycling five values.
                    chars[index] = (char) (ch ^ (key != 0 ? key != 1 ? key != 2 ? key != 3 ? 40 : 82 : 30 : 93 : 41));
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

    public RemoveMembersRequest(long groupId, List<Long> memberIds, long cookie, long timeout) {
        super(133, timeout, cookie);
        this.groupId = groupId;
        this.memberIds = memberIds;
    }

    @Override
    final Packet buildRequest(long uid, String appKey) {
        // memberIds must be non-null and hold no null elements, or the protobuf builder throws
        // NullPointerException.
        ImProtos.RemoveMembers req = ImProtos.RemoveMembers.newBuilder().setGroupId(groupId).addAllMemberIds(memberIds).build();
        return new Packet(cmd, 1, uid, appKey, req);
    }

    @Override
    public final void onFailure() {
        finish(871201,strings);
    }


    @Override
    public final void handleResponse(Packet resp) {
        // A nonzero server code is reported through this same call rather than through onError.
        finish(resp.response.getCode(), resp.response.getMessage().toStringUtf8());
    }

    @Override
    public final void onError(String desc) {
        finish(871300, desc);
    }
}

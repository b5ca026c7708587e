/*
 * Base class for group actions that first resolve the users involved into member names and only
 * then run the subclass's onMembersLoaded. It gathers the request's target user IDs plus the
 * sender and queries them asynchronously. When the query fails, the action is dropped with an
 * error log. Handled state is tracked per group ID and event ID in a shared handled-event cache.
 */
package cn.zensaro.biz.action;

import cn.zensaro.biz.cache.HandledEventCache;
import cn.zensaro.biz.dispatch.GroupMemberQuery;
import cn.zensaro.biz.net.proto.ImProtocol.ActionRequest;
import cn.zensaro.common.log.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class GroupMemberAction extends GroupEventHandler {
  private static final String TAG = "";
  private static final String[] strings = {decode(""), decode(""), decode(""), decode("")};

  GroupMemberAction(ActionRequest action) {
    super(action);
  }

  // XOR-decodes an obfuscated string literal.
  private static String decode(String text) {
    char[] key = {57, 106, 18, 14, 116};
    char[] chars = text.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      chars[i] ^= key[i % 5];
    }
    return new String(chars).intern();
  }

  @Override
  protected final void dispatch() {
    List<Long> userIds = new ArrayList<Long>();
    userIds.addAll(context.getToUidList());
    long leaderId = context.getFromUid();
    // A sender ID of 0 is left out, so the query covers only the targets. A sender who is also a
    // target appears twice in the list.
    if (leaderId != 0) {
      userIds.add(leaderId);
    }

    GroupMemberQuery.query(userIds, new GroupMemberQuery.MemberQueryCallback(false) {

      @Override
      public final void gotResult(int responseCode, String responseMessage, List<String> memberList) {
        Logger.info(TAG, new StringBuilder(strings[1]).append(context.getToUidList()).append(strings[0]).append(memberList)
            .append(strings[3]).append(context.getEventType())
            .toString());

        // Subclasses are never called with a null list or after a non-zero response code.
        if (responseCode != 0 || memberList == null) {
          Logger.error(TAG, strings[2]);
        } else {
          onMembersLoaded(memberList);
        }
      }
    });
  }

  protected abstract void onMembersLoaded(List<String> memberList);

  @Override
  protected final boolean isHandled() {
    return HandledEventCache.getInstance().contains(context.getGid(), context.getEventId());
  }

  @Override
  protected final void markHandled() {
    HandledEventCache.getInstance().add(context.getGid(), context.getEventId(), context.getCtime());
  }
}

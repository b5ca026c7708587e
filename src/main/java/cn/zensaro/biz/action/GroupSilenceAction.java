/*
 * Applies a group mute or unmute to the listed users and, when the conditions allow, records it as
 * an event message in the group conversation. The request's extra code selects the state: 1 mutes,
 * 2 unmutes, and any other value leaves the cached flags untouched. The whole update runs
 * synchronized on the action instance.
 */
package cn.zensaro.biz.action;

import cn.zensaro.biz.CurrentUser;
import cn.zensaro.biz.cache.ConversationCache;
import cn.zensaro.biz.cache.GroupCache;
import cn.zensaro.biz.conversation.ConfigStore;
import cn.zensaro.biz.message.MessageManager;
import cn.zensaro.biz.group.ConversationImpl;
import cn.zensaro.biz.group.MemberEventContent;
import cn.zensaro.biz.net.proto.ImProtocol.ActionRequest;
import cn.zensaro.common.log.Logger;
import cn.jpush.im.android.api.content.EventNotificationContent;
import cn.jpush.im.android.api.model.Message;

import java.util.List;

public class GroupSilenceAction extends GroupMemberAction {
  private static final String[] strings = {decode(""), decode(""), decode(""), decode("")};
  private static final String TAG = GroupSilenceAction.class.getSimpleName();

  public GroupSilenceAction(ActionRequest action) {
    super(action);
  }

  // XOR-decodes an obfuscated string literal.
  private static String decode(String text) {
    char[] key = {123, 34, 28, 95, 20};
    char[] chars = text.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      chars[i] ^= key[i % 5];
    }
    return new String(chars).intern();
  }

  private synchronized void updateSilence(long leader, long groupId, long eventId, List<Long> userIds, List<String> memberList, long timestamp, int keepSilence) {
    Boolean isSilence = null;
    if (keepSilence == 1) {
      isSilence = true;
    } else if (keepSilence == 2) {
      isSilence = false;
    }

    // For codes other than 1 or 2 the silence flags stay as they are, but the message path below
    // still runs.
    if (isSilence != null) {
      GroupCache.getInstance().setMembersSilence(groupId, userIds, isSilence);
    }

    boolean iAmOne = userIds.contains(CurrentUser.getUid());

    ConversationImpl conversation = ConversationCache.getInstance().getGroupConversation(groupId);
    // A missing conversation is created only when this per-group config value is 0 or the current
    // user is among the targets. For example, a value of 1 with the current user not targeted
    // leaves the conversation null.
    int configValue = ConfigStore.getInt(groupId, strings[3]);

    if (conversation == null && (configValue == 0 || iAmOne)) {
      conversation = ConversationCache.getInstance().createGroupConversation(groupId);
    }

    // Without a conversation, or with a non-zero config value while the current user is not affected, no message is created.
    if (conversation == null || (configValue != 0 && !iAmOne)) {
      Logger.warn(TAG, strings[2]);
      return;
    }

    // With a code other than 1 or 2, the notification type passed is null. The message is created
    // and sent only if create returns non-null.
    MemberEventContent sysMsg = MemberEventContent.create(
        groupId,
        leader,
        keepSilence == 1 ? EventNotificationContent.EventNotificationType.group_member_keep_silence :
            keepSilence == 2 ? EventNotificationContent.EventNotificationType.group_member_keep_silence_cancel : null,
        userIds,
        memberList,
        null
    );
    if (sysMsg != null) {
      // The event message carries the request's creation time and event ID and is then passed to
      // the message manager's event notification.
      Message message = conversation.createEventMessage(
          sysMsg,
          "",
          strings[1],
          "",
          timestamp,
          eventId,
          ""
      );
      MessageManager.getInstance().notifyEvent(
          0,
          strings[0],
          message
      );
    }
  }

  @Override
  protected final void onMembersLoaded(List<String> memberNames) {
    updateSilence(
        context.getFromUid(),
        context.getGid(),
        context.getEventId(),
        context.getToUidList(),
        memberNames,
        context.getCtime(),
        context.getExtra()
    );
  }
}

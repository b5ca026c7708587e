/*
 * Turns a group blacklist action into a blacklist change event. The request's extra code decides
 * whether the target users were added to or removed from the group blacklist. Once members are
 * loaded, the resulting entity, carrying the sender, the target user IDs and the creation time, is
 * posted as a one-entry event for the group.
 */
package cn.zensaro.biz.action;

import cn.zensaro.biz.net.proto.ImProtocol.ActionRequest;
import cn.zensaro.common.event.EventDispatcher;
import cn.zensaro.common.log.Logger;
import cn.jpush.im.android.api.event.GroupBlackListChangedEvent;

import java.util.ArrayList;
import java.util.List;

public class GroupBlackListAction extends GroupMemberAction {
  private static final String logPrefix = decode("");
  private static final String TAG = GroupBlackListAction.class.getSimpleName();

  public GroupBlackListAction(ActionRequest jPushEvent) {
    super(jPushEvent);
  }

  // XOR-decodes an obfuscated string literal.
  private static String decode(String text) {
    char[] key = {9, 79, 88, 65, 125};
    char[] chars = text.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      chars[i] ^= key[i % 5];
    }
    return new String(chars).intern();
  }

  public static GroupBlackListChangedEvent.ChangeEntity buildChangeEntity(ActionRequest jPushEvent) {
    GroupBlackListChangedEvent.ChangeEntity entity;
    // Code 89 maps to users added and code 90 to users removed. Any other code is logged together
    // with its value and yields null.
    switch (jPushEvent.getExtra()) {
      case 89:
        entity = new GroupBlackListChangedEvent.ChangeEntity(
            jPushEvent.getFromUid(),
            GroupBlackListChangedEvent.ChangeEntity.Type.users_added_into_blackList,
            jPushEvent.getToUidList(),
            jPushEvent.getCtime()
        );
        break;
      case 90:
        entity = new GroupBlackListChangedEvent.ChangeEntity(
            jPushEvent.getFromUid(),
            GroupBlackListChangedEvent.ChangeEntity.Type.users_deleted_from_blackList,
            jPushEvent.getToUidList(),
            jPushEvent.getCtime()
        );
        break;
      default:
        Logger.warn(TAG, logPrefix + jPushEvent.getExtra());
        entity = null;
    }

    return entity;
  }

  @Override
  protected final void onMembersLoaded(List<String> memberNames) {
    GroupBlackListChangedEvent.ChangeEntity entity = buildChangeEntity(context);
    // An unknown code produces a null entity, so no event is posted at all.
    if (entity != null) {
      List<GroupBlackListChangedEvent.ChangeEntity> entities = new ArrayList<GroupBlackListChangedEvent.ChangeEntity>();
      entities.add(entity);
      GroupBlackListChangedEvent event = new GroupBlackListChangedEvent(
          context.getGid(),
          entities
      );
      EventDispatcher.getInstance().post(event);
    }
  }
}

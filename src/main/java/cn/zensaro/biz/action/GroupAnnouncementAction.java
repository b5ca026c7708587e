/*
 * Handles a group announcement action. Once the parent class has resolved the members involved, it
 * parses the request description as JSON into an announcement and stamps it with the sender and
 * group ID. It then stores the announcement in the group cache and posts a single publish change
 * event for the group. A numeric field read from the same JSON, when non-zero, also updates the
 * cached group info before the announcement is saved.
 */
package cn.zensaro.biz.action;

import cn.zensaro.biz.cache.GroupCache;
import cn.zensaro.biz.group.AnnouncementImpl;
import cn.zensaro.biz.net.proto.ImProtocol.ActionRequest;
import cn.zensaro.common.event.EventDispatcher;
import cn.zensaro.common.json.JsonUtils;
import com.google.gson.JsonObject;
import cn.jpush.im.android.api.event.GroupAnnouncementChangedEvent;

import java.util.ArrayList;
import java.util.List;

public class GroupAnnouncementAction extends GroupMemberAction {
  private static final String jsonKey = decode("");
  private static final String TAG = GroupAnnouncementAction.class.getSimpleName();

  public GroupAnnouncementAction(ActionRequest data) {
    super(data);
  }

  // XOR-decodes an obfuscated string literal.
  private static String decode(String text) {
    char[] key = {112, 72, 70, 106, 120};
    char[] chars = text.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      chars[i] ^= key[i % 5];
    }
    return new String(chars).intern();
  }

  /**
   * Returns the integer stored under the class's key in the JSON text, or 0 when the key is
   * absent. Callers treat 0 as nothing to update, so a stored value of 0 has the same effect as a
   * missing one.
   */
  public static int parseIntValue(String text) {
    JsonObject jsonObject = JsonUtils.fromJson(text, JsonObject.class);
    if (jsonObject.has(jsonKey)) {
      return jsonObject.getAsJsonPrimitive(jsonKey).getAsInt();
    }
    return 0;
  }

  @Override
  protected final void onMembersLoaded(List<String> memberNames) {
    String content = context.getDescription().toStringUtf8();
    AnnouncementImpl announcement = JsonUtils.fromJson(
        content,
        AnnouncementImpl.class
    );
    long groupId = context.getGid();
    announcement.setPublisher(context.getFromUid());
    announcement.setGroupID(groupId);
    int count = parseIntValue(content);
    if (count != 0) {
      GroupCache.getInstance().updateGroupInfo(groupId, count);
    }
    GroupCache.getInstance().saveAnnouncement(announcement);

    List<GroupAnnouncementChangedEvent.ChangeEntity> entities = new ArrayList<GroupAnnouncementChangedEvent.ChangeEntity>();
    entities.add(new GroupAnnouncementChangedEvent.ChangeEntity(
        context.getFromUid(),
        GroupAnnouncementChangedEvent.ChangeEntity.Type.publish_group_annoucement,
        announcement,
        context.getCtime()
    ));
    GroupAnnouncementChangedEvent event = new GroupAnnouncementChangedEvent(
        context.getGid(),
        entities
    );
    EventDispatcher.getInstance().post(event);
  }
}

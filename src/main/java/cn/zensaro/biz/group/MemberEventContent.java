/*
 * Event notification content for group member changes, built from member IDs rather than filled in
 * by callers. create checks its lists, resolves display names through ApiHelper and records
 * whether the current user is among the members. When a set of notified members is available, it
 * also derives up to 300 other member names, excluding the operator and the current user. The
 * private constructor sets the common fields and the content type, and the public constructors add
 * the other-member names or an extra string on top.
 */
package cn.zensaro.biz.group;

import cn.zensaro.biz.CurrentUser;
import cn.zensaro.biz.dispatch.ApiHelper;
import cn.zensaro.common.log.Logger;
import cn.jpush.im.android.api.content.EventNotificationContent;
import cn.jpush.im.android.api.enums.ContentType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MemberEventContent
  extends EventNotificationContent
{
  private static final String logTag = MemberEventContent.class.getSimpleName();
  /**
   * Warning text logged by create when it rejects empty input.
   */
  private static final String msgKey;
  
  static
  {
    // decode the obfuscated string constant
    char[] chars = "".toCharArray();
    int length = chars.length;
    int pos = 0;
    if ((length > 0 && length <= 1) || (length > pos)) {
      do
      {
        int index = pos;
        for (;;)
        {
          char c = chars[pos];
          int mod = index % 5;
          int key;
          if (mod == 0) {
            key = 50;
          } else if (mod == 1) {
            key = 81;
          } else if (mod == 2) {
            key = 85;
          } else if (mod == 3) {
            key = 9;
          } else {
            key = 35;
          }
          chars[pos] = ((char)(c ^ key));
          index++;
          if (length != 0) {
            break;
          }
          pos = length;
        }
        pos = index;
      } while (length > pos);
    }
    msgKey = new String(chars).intern();
  }
  
  /**
   * Shared by both public constructors; it sets contentType to eventNotification in every case.
   */
  private MemberEventContent(long groupID, long operator, EventNotificationContent.EventNotificationType eventNotificationType, List<String> userNames, List<String> userDisplayNames, boolean isContainsMyself)
  {
    this.groupID = groupID;
    this.operator = operator;
    this.eventNotificationType = eventNotificationType;
    this.userNames = userNames;
    this.userDisplayNames = userDisplayNames;
    this.isContainsMyself = isContainsMyself;
    this.contentType = ContentType.eventNotification;
  }
  
  public MemberEventContent(long groupId, long operator, EventNotificationContent.EventNotificationType type, List<String> userNames, List<String> userDisplayNames, boolean isContainsMyself, List<String> otherMemberDisplayNames)
  {
    this(groupId, operator, type, userNames, userDisplayNames, isContainsMyself);
    this.otherMemberDisplayNames = otherMemberDisplayNames;
  }
  
  /**
   * Variant without user lists: userNames, userDisplayNames and otherMemberDisplayNames stay null,
   * and extra carries the data.
   */
  public MemberEventContent(long groupId, long operator, EventNotificationContent.EventNotificationType type, boolean isContainsMyself, String extra)
  {
    this(groupId, operator, type, null, null, isContainsMyself, null);
    this.extra = extra;
  }
  
  public static MemberEventContent create(long groupId, long operator, EventNotificationContent.EventNotificationType type, List<Long> memberIds, List<String> userNames, Set<Long> notifiedMembers)
  {
    // Both lists must be non-null; if either is empty, no content is built and null is returned
    // after a warning.
    if ((memberIds.isEmpty()) || (userNames.isEmpty()))
    {
      Logger.warn(logTag, msgKey);
      return null;
    }
    Set<Long> set = notifiedMembers;
    // For member additions the new members join the notified set. A null set is replaced by a new
    // set of memberIds, while a given set is changed in place, so the caller sees the additions.
    if (type == EventNotificationContent.EventNotificationType.group_member_added) {
      if (notifiedMembers == null) {
        set = new HashSet<Long>(memberIds);
      } else {
        notifiedMembers.addAll(memberIds);
      }
    }
    List<String> displayNames = ApiHelper.getMemberDisplayNames(groupId, memberIds);
    boolean containsMe = memberIds.contains(Long.valueOf(CurrentUser.getUid()));
    List<String> otherNames = null;
    // For other event types with a null set, otherNames stays null.
    if (set != null)
    {
      List<Long> otherIds;
      // At most 300 IDs are kept. A larger set contributes the first 300 in its iteration order,
      // so 450 IDs become 300 before the removals below.
      if (set.size() <= 300)
      {
        otherIds = new ArrayList<Long>(set);
      }
      else
      {
        Long[] ids = new Long[set.size()];
        set.toArray(ids);
        otherIds = new ArrayList<Long>(Arrays.asList(Arrays.copyOf(ids, 300)));
      }
      // Wrapping the IDs in Long selects remove(Object), which drops the first matching element,
      // rather than removal by index.
      otherIds.remove(Long.valueOf(operator));
      otherIds.remove(Long.valueOf(CurrentUser.getUid()));
      otherNames = ApiHelper.getMemberDisplayNames(groupId, otherIds);
    }
    // userNames is stored as given, while displayNames come from the group lookup on memberIds.
    return new MemberEventContent(groupId, operator, type, userNames, displayNames, containsMe, otherNames);
  }
  
  public final void setCustom(String customContent)
  {
    this.custom = customContent;
  }
  
  @Override
  public List<String> getOtherMemberDisplayNames()
  {
    return this.otherMemberDisplayNames;
  }
  
  @Override
  public List<String> getUserDisplayNames()
  {
    return this.userDisplayNames;
  }
}

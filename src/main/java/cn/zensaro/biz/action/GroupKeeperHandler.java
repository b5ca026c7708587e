/*
 * Applies a keeper-role change to a group. The request's extra field picks the direction, and the
 * cached member type of each listed uid is updated to match. An event message is then added to the
 * group conversation and sent out through MessageManager. GroupMemberAction calls onMembersLoaded
 * with the member names; that method gathers the request fields and passes them to a synchronized
 * worker. Whether a message is posted depends on a per-group value read through ConfigStore and on
 * whether the current user is among the affected members.
 */
package cn.zensaro.biz.action;

import cn.zensaro.biz.CurrentUser;
import cn.zensaro.biz.cache.ConversationCache;
import cn.zensaro.biz.cache.GroupCache;
import cn.zensaro.biz.conversation.ConfigStore;
import cn.zensaro.biz.group.ConversationImpl;
import cn.zensaro.biz.group.MemberEventContent;
import cn.zensaro.biz.message.MessageManager;
import cn.zensaro.biz.net.proto.ImProtocol.ActionRequest;
import cn.zensaro.common.log.Logger;
import cn.jpush.im.android.api.content.EventNotificationContent;
import cn.jpush.im.android.api.model.GroupMemberInfo;
import cn.jpush.im.android.api.model.Message;

import java.util.List;

public class GroupKeeperHandler extends GroupMemberAction {
   /**
    * Index 0 is a ConfigStore key, 1 and 3 are message arguments, and 2 is the debug text for the
    * skipped case.
    */
   private static final String[] strings;
   private static final String tag;

   // string table decoded at class load
   static {
      // Each outer pass decodes one string, and the stage counter picks its slot. Stage -1 fills
      // slot 0, stage 0 fills slot 1 and stage 1 fills slot 2. Stage 2 fills slot 3, then
      // publishes the table and the tag and leaves the loop.
      String[] table = new String[4];
      String encoded = "";
      int stage = -1;
      int slot = 0;
      decode:
      while(true) {
         char[] chars = encoded.toCharArray();
         int length = chars.length;
         int pos = 0;
         int pending;
         // A one-character string goes straight to the XOR pass. Longer strings reach it after the
         // length check below sets pending.
         if(length > 0 && length <= 1) {
            pending = 1;
         } else {
            pending = 0;
         }

         while(true) {
            if(pending != 0) {
               int keyPos = pos;
               while(true) {
                  char c = chars[pos];
                  int keySlot = keyPos % 5;
                  // The key depends on the position modulo 5: slots 2 and 3 keep the starting key,
                  // while slots 0, 1 and 4 each get their own constant.
                  int key = 50;
                  if(keySlot != 0) {
                     if(keySlot != 1) {
                        if(keySlot != 2 && keySlot != 3) {
                           key = 63;
                        }
                     } else {
                        key = 51;
                     }
                  } else {
                     key = 38;
                  }
                  chars[pos] = (char)(c ^ key);
                  keyPos++;
                  // One character is decoded per pass. Control then returns to the length check,
                  // which either stores the finished string or sets pending for the next
                  // character.
                  if(length != 0) {
                     break;
                  }
                  pos = length;
               }
               pos = keyPos;
               pending = 0;
               continue;
            }

            if(length <= pos) {
               String value = new String(chars).intern();
               if(stage != 0) {
                  if(stage != 1) {
                     if(stage != 2) {
                        table[slot] = value;
                        encoded = "";
                        stage = 0;
                        slot = 1;
                        break;
                     }
                     table[slot] = value;
                     strings = table;
                     tag = GroupKeeperHandler.class.getSimpleName();
                     break decode;
                  }
                  table[slot] = value;
                  encoded = "";
                  stage = 2;
                  slot = 3;
                  break;
               }
               table[slot] = value;
               encoded = "";
               stage = 1;
               slot = 2;
               break;
            }
            pending = 1;
         }
      }
   }

   public GroupKeeperHandler(ActionRequest request) {
      super(request);
   }

   // roleType 1: members become keepers, 2: keepers become plain members
   private synchronized void handleKeeperChange(long fromUid, long groupId, long eventId, List<Long> memberUids, List<String> memberNames, long createTime, int roleType) {
      // A roleType other than 1 or 2 leaves the cached member types unchanged. Because the method
      // is synchronized on this handler instance, calls on the same instance do not interleave.
      if(roleType == 1) {
         GroupCache.getInstance().updateMemberType(groupId, memberUids, GroupMemberInfo.Type.group_keeper.getValue());
      } else if(roleType == 2) {
         GroupCache.getInstance().updateMemberType(groupId, memberUids, GroupMemberInfo.Type.group_member.getValue());
      }

      // Letting containsSelf through means the current user still gets the event and a
      // conversation even when the group's config value is nonzero.
      boolean containsSelf = memberUids.contains(CurrentUser.getUid());
      ConversationImpl conversation = ConversationCache.getInstance().getGroupConversation(groupId);
      // Example: the value is 1, the current user is not in the list and no conversation exists.
      // No conversation is created, and only the debug line is logged.
      int groupFlag = ConfigStore.getInt(groupId, strings[0]);
      if(conversation == null) {
         if(groupFlag == 0 || containsSelf) {
            conversation = ConversationCache.getInstance().createGroupConversation(groupId);
         }
      }

      if(conversation != null && (groupFlag == 0 || containsSelf)) {
         MemberEventContent content = MemberEventContent.create(groupId, fromUid, roleType == 1?EventNotificationContent.EventNotificationType.group_keeper_added:(roleType == 2?EventNotificationContent.EventNotificationType.group_keeper_removed:null), memberUids, memberNames, null);
         // A message is built and announced only when create returns content.
         if(content != null) {
            Message message = conversation.createEventMessage(content, "", strings[1], "", createTime, eventId, "");
            MessageManager.notifyEvent(0, strings[3], message);
         }
      } else {
         Logger.debug(tag, strings[2]);
      }

   }

   /**
    * Reads the request fields and hands them to the synchronized worker. The request's extra field
    * carries the role direction.
    */
   @Override
   protected final void onMembersLoaded(List<String> memberNames) {
      long fromUid = this.context.getFromUid();
      long groupId = this.context.getGid();
      long eventId = this.context.getEventId();
      List<Long> memberUids = this.context.getToUidList();
      int roleType = this.context.getExtra();
      long createTime = this.context.getCtime();
      this.handleKeeperChange(fromUid, groupId, eventId, memberUids, memberNames, createTime, roleType);
   }
}

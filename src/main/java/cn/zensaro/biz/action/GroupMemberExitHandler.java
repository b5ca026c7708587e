/*
 * Processes a member-exit event, or a group dissolve when the sender uid is 0. For an exit, the
 * leaving uids are removed from the group cache, and a non-zero owner id parsed from the
 * description replaces the cached owner. If the current user is among those leaving, the group's
 * stored values and member lists are cleared. An exit message is then added to the group
 * conversation and announced through MessageManager, subject to a per-group config value and to
 * whether the current user left. For a dissolve, the member caches are cleared and a dissolved
 * message is posted whenever a conversation exists or can be created.
 */
package cn.zensaro.biz.action;

import android.content.ContentValues;

import cn.zensaro.biz.CurrentUser;
import cn.zensaro.biz.cache.ConversationCache;
import cn.zensaro.biz.cache.GroupCache;
import cn.zensaro.biz.conversation.ConfigStore;
import cn.zensaro.biz.dispatch.StringUtil;
import cn.zensaro.biz.group.ConversationImpl;
import cn.zensaro.biz.group.MemberEventContent;
import cn.zensaro.biz.message.MessageManager;
import cn.zensaro.biz.net.proto.ImProtocol.ActionRequest;
import cn.zensaro.common.log.Logger;
import cn.jpush.im.android.api.content.EventNotificationContent;
import cn.jpush.im.android.api.model.Message;

import java.util.List;

public class GroupMemberExitHandler extends GroupMemberAction {
   private static final String[] strings;
   private static final String tag;

   // string table decoded at class load
   static {
      // Six slots are filled in order 0 to 5 as the stage counter steps from -1 to 4. The last
      // stage publishes the table and sets the tag.
      String[] table = new String[6];
      String encoded = "";
      int stage = -1;
      int slot = 0;
      decode:
      while(true) {
         char[] chars = encoded.toCharArray();
         int length = chars.length;
         int pos = 0;
         int pending;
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
                  // Each character is XORed with a constant picked by its position modulo 5, using
                  // this class's own five constants.
                  chars[pos] = (char)(c ^ (keySlot != 0 ? keySlot != 1 ? keySlot != 2 ? keySlot != 3 ? 16 : 127 : 30 : 118 : 11));
                  keyPos++;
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
                        if(stage != 3) {
                           if(stage != 4) {
                              table[slot] = value;
                              encoded = "";
                              stage = 0;
                              slot = 1;
                              break;
                           }
                           table[slot] = value;
                           strings = table;
                           tag = GroupMemberExitHandler.class.getSimpleName();
                           break decode;
                        }
                        table[slot] = value;
                        slot = 5;
                        encoded = "";
                        stage = 4;
                        break;
                     }
                     table[slot] = value;
                     encoded = "";
                     stage = 3;
                     slot = 4;
                     break;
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

   public GroupMemberExitHandler(ActionRequest request) {
      super(request);
   }

   /**
    * Synchronized on this handler instance only, so handlers built for other requests are not
    * locked against it.
    */
   private synchronized void handleMemberExit(long fromUid, long groupId, long eventId, List<Long> memberUids, List<String> memberNames, long createTime, String extra) {
      GroupCache.getInstance().removeMembers(groupId, memberUids);
      // A result of 0 leaves the cached owner as it was.
      long ownerUid = StringUtil.getNewOwnerId(extra);
      if(ownerUid != 0L) {
         GroupCache.getInstance().updateOwner(groupId, ownerUid);
      }

      boolean containsSelf = memberUids.contains(CurrentUser.getUid());
      // The value is read before the reset below zeroes the same key, so the decision further down
      // uses the value from before the current user left.
      int groupFlag = ConfigStore.getInt(groupId, strings[4]);
      // the current user left: reset the group's local state
      if(containsSelf) {
         ContentValues values = new ContentValues();
         values.put(strings[4], Integer.valueOf(0));
         values.put(strings[5], Integer.valueOf(0));
         GroupCache.getInstance().update(groupId, values);
         GroupCache.getInstance().setMembers(groupId, null);
         GroupCache.clearMemberCache(groupId);
      }

      ConversationImpl conversation = ConversationCache.getInstance().getGroupConversation(groupId);
      // A missing conversation is created only when someone other than the current user left and
      // the value is 0. If the current user left and no conversation exists, the message is
      // skipped and only the debug line is logged.
      if(conversation == null && groupFlag == 0 && !containsSelf) {
         conversation = ConversationCache.getInstance().createGroupConversation(groupId);
      }

      if(conversation != null && (groupFlag == 0 || containsSelf)) {
         MemberEventContent content = MemberEventContent.create(groupId, fromUid, EventNotificationContent.EventNotificationType.group_member_exit, memberUids, memberNames, null);
         if(content != null) {
            Message message = conversation.createEventMessage(content, "", strings[1], "", createTime, eventId, "");
            MessageManager.notifyEvent(0, strings[2], message);
         }
      } else {
         Logger.debug(tag, strings[3]);
      }

   }

   @Override
   protected final void onMembersLoaded(List<String> memberNames) {
      long fromUid = this.context.getFromUid();
      // a sender uid of 0 means the group was dissolved
      if(fromUid == 0L) {
         long dissolverUid = this.context.getFromUid();
         long groupId = this.context.getGid();
         long eventId = this.context.getEventId();
         long createTime = this.context.getCtime();
         ConversationImpl conversation = ConversationCache.getInstance().getGroupConversation(groupId);
         // A dissolve clears the cached members but, unlike the exit path, does not reset the
         // group's stored values.
         GroupCache.getInstance().setMembers(groupId, null);
         GroupCache.clearMemberCache(groupId);
         if(conversation == null) {
            conversation = ConversationCache.getInstance().createGroupConversation(groupId);
         }

         if(conversation != null) {
            // Built with the constructor and no member lists, not through create, so a message is
            // posted whenever a conversation is available.
            MemberEventContent content = new MemberEventContent(groupId, dissolverUid, EventNotificationContent.EventNotificationType.group_dissolved, null, null, true, null);
            Message message = conversation.createEventMessage(content, "", strings[1], "", createTime, eventId, "");
            MessageManager.notifyEvent(0, strings[2], message);
         } else {
            Logger.debug(tag, strings[0]);
         }

      } else {
         long groupId = this.context.getGid();
         long eventId = this.context.getEventId();
         List<Long> memberUids = this.context.getToUidList();
         long createTime = this.context.getCtime();
         // The description bytes are decoded as UTF-8 and become the text from which the new owner
         // id is parsed.
         String extra = this.context.getDescription().toStringUtf8();
         this.handleMemberExit(this.context.getFromUid(), groupId, eventId, memberUids, memberNames, createTime, extra);
      }
   }
}

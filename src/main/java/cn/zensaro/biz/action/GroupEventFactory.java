/*
 * Builds the handler for a group event request in two steps. The first switch turns the request's
 * event type into an internal handler index, and the second switch constructs the handler class
 * for that index. Event types with no case are logged as a warning and get index 18, which builds
 * a FallbackEventHandler. Every index the first switch can produce has a case in the second
 * switch, so create returns a handler for any event type. The caller then runs it through
 * GroupEventHandler.execute.
 */
package cn.zensaro.biz.action;

import cn.zensaro.biz.net.proto.ImProtocol.ActionRequest;
import cn.zensaro.common.log.Logger;

public class GroupEventFactory {
   /**
    * Warning prefix; the unhandled event type is appended to it.
    */
   private static final String strings;
   private static final String tag;

   // string decoded at class load
   static {
      char[] chars = ""
              .toCharArray();
      int length = chars.length;
      int pos = 0;
      if(length > 0 && length <= 1 || length > pos) {
         do {
            int keyPos = pos;
            while(true) {
               char c = chars[pos];
               int keySlot = keyPos % 5;
               chars[pos] = (char)(c ^ (keySlot != 0 ? keySlot != 1 ? keySlot != 2 ? keySlot != 3 ? 57 : 120 : 31 : 51 : 4));
               keyPos++;
               if(length != 0) {
                  break;
               }
               pos = length;
            }
            pos = keyPos;
         } while(length > pos);
      }
      strings = new String(chars).intern();
      tag = GroupEventFactory.class.getSimpleName();
   }

   /**
    * Example: event type 6 gives index 24, which builds a GroupCacheResetHandler. Event type 99
    * falls to the default branch, logs a warning and gives index 18, which builds a
    * FallbackEventHandler.
    */
   public static GroupEventHandler create(ActionRequest request) {
      // Only a start value; every branch of the switch below, including the default, overwrites
      // it.
      byte handlerIndex = -1;
      switch(request.getEventType()) {
      case 1:
         handlerIndex = 10;
         break;
      case 2:
         handlerIndex = 11;
         break;
      case 5:
         handlerIndex = 12;
         break;
      case 6:
         handlerIndex = 24;
         break;
      case 7:
         handlerIndex = 2;
         break;
      case 8:
         handlerIndex = 7;
         break;
      case 9:
         handlerIndex = 8;
         break;
      case 10:
         handlerIndex = 15;
         break;
      case 11:
         handlerIndex = 9;
         break;
      case 12:
         handlerIndex = 6;
         break;
      case 37:
         handlerIndex = 3;
         break;
      case 38:
         handlerIndex = 16;
         break;
      case 39:
         handlerIndex = 17;
         break;
      case 40:
         handlerIndex = 25;
         break;
      case 55:
         handlerIndex = 14;
         break;
      case 65:
         handlerIndex = 13;
         break;
      case 80:
         handlerIndex = 1;
         break;
      case 82:
         handlerIndex = 5;
         break;
      case 85:
         handlerIndex = 19;
         break;
      case 86:
         handlerIndex = 20;
         break;
      case 87:
         handlerIndex = 21;
         break;
      case 88:
         handlerIndex = 22;
         break;
      case 89:
         handlerIndex = 23;
         break;
      // Any event type not listed above is warned about and routed to the generic fallback index
      // rather than rejected.
      default:
         Logger.warn(tag, strings + request.getEventType());
         handlerIndex = 18;
      }

      // Many indices (3, 5, 13, 14, 16 to 23 and 25) share FallbackEventHandler; only the
      // remaining indices map to a specific handler class.
      GroupEventHandler handler = null;
      switch(handlerIndex) {
      case 1:
         handler = new GroupKeeperHandler(request);
         break;
      case 2:
         handler = new GroupAnnouncementAction(request);
         break;
      case 3:
         handler = new FallbackEventHandler(request);
         break;
      case 5:
         handler = new FallbackEventHandler(request);
         break;
      case 6:
         handler = new MessageRetractAction(request);
         break;
      case 7:
         handler = new GroupBlackListAction(request);
         break;
      case 8:
         handler = new GroupMemberExitHandler(request);
         break;
      case 9:
         handler = new GroupMemberRemovedHandler(request);
         break;
      case 10:
         handler = new UserLoginAction(request);
         break;
      case 11:
         handler = new UserLogoutAction(request);
         break;
      case 12:
         handler = new PasswordChangeAction(request);
         break;
      case 13:
         handler = new FallbackEventHandler(request);
         break;
      case 14:
         handler = new FallbackEventHandler(request);
         break;
      case 15:
         handler = new GroupSilenceAction(request);
         break;
      case 16:
         handler = new FallbackEventHandler(request);
         break;
      case 17:
         handler = new FallbackEventHandler(request);
         break;
      case 18:
         handler = new FallbackEventHandler(request);
         break;
      case 19:
         handler = new FallbackEventHandler(request);
         break;
      case 20:
         handler = new FallbackEventHandler(request);
         break;
      case 21:
         handler = new FallbackEventHandler(request);
         break;
      case 22:
         handler = new FallbackEventHandler(request);
         break;
      case 23:
         handler = new FallbackEventHandler(request);
         break;
      case 24:
         handler = new GroupCacheResetHandler(request);
         break;
      case 25:
         handler = new FallbackEventHandler(request);
      }

      return handler;
   }
}

/*
 * Handles one group event by logging a fixed message and then clearing three cached fields of the
 * sender's user info: the flag is set to false, and the name and extra are set to empty strings.
 * It runs through the base class's execute, so a repeated event id skips these resets.
 */
package cn.zensaro.biz.action;

import cn.zensaro.biz.cache.UserInfoCache;
import cn.zensaro.biz.net.proto.ImProtocol.ActionRequest;
import cn.zensaro.common.log.Logger;

public class GroupCacheResetHandler extends GroupEventHandler {
   /**
    * Message logged on each dispatch, built once in the static initializer.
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
               // Each character is XORed with one of five constants, chosen by its position modulo
               // 5, so the key repeats every five characters.
               chars[pos] = (char)(c ^ (keySlot != 0 ? keySlot != 1 ? keySlot != 2 ? keySlot != 3 ? 74 : 30 : 14 : 100 : 23));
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
      tag = GroupCacheResetHandler.class.getSimpleName();
   }

   public GroupCacheResetHandler(ActionRequest request) {
      super(request);
   }

   @Override
   protected final void dispatch() {
      Logger.info(tag, strings);
      // All three setters are keyed on the sender uid from the request, not on a group id.
      UserInfoCache.getInstance().setFlag(this.context.getFromUid(), false);
      UserInfoCache.getInstance().setName(this.context.getFromUid(), "");
      UserInfoCache.getInstance().setExtra(this.context.getFromUid(), "");
   }
}

/*
 * Base class for group event handlers. execute runs the subclass's dispatch only when the
 * request's event id is not yet in the shared HandledEventCache. After dispatch returns, it
 * records the id along with the request's creation time. A later execute for an id that is already
 * recorded only writes a debug line.
 */
package cn.zensaro.biz.action;

import cn.zensaro.biz.cache.HandledEventCache;
import cn.zensaro.biz.net.proto.ImProtocol.ActionRequest;
import cn.zensaro.common.log.Logger;

public abstract class GroupEventHandler {
   private static final String strings;
   private static final String tag;
   /**
    * The request being handled; it is package-private, so subclasses in this package read it
    * directly.
    */
   ActionRequest context;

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
               chars[pos] = (char)(c ^ (keySlot != 0 ? keySlot != 1 ? keySlot != 2 ? keySlot != 3 ? 86 : 40 : 91 : 95 : 75));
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
      tag = GroupEventHandler.class.getSimpleName();
   }

   GroupEventHandler(ActionRequest context) {
      this.context = context;
   }

   protected abstract void dispatch();

   /**
    * The id is recorded only after dispatch returns, so if dispatch throws, the event is not
    * marked and a later execute will run it again.
    */
   public final void execute() {
      if(!this.isHandled()) {
         this.dispatch();
         this.markHandled();
      } else {
         Logger.debug(tag, strings + this.context.getEventId());
      }

   }

   protected boolean isHandled() {
      // The lookup here and the insert in markHandled both pass 0L as the first argument, so they
      // address the same entries.
      return HandledEventCache.getInstance().contains(0L, this.context.getEventId());
   }

   protected void markHandled() {
      HandledEventCache.getInstance().add(0L, this.context.getEventId(), this.context.getCtime());
   }
}

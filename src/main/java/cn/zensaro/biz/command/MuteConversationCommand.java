package cn.zensaro.biz.command;

import android.content.ContentValues;

import cn.zensaro.biz.cache.GroupCache;
import cn.zensaro.biz.protocol.proto.conversation.MuteConversationRequest;
import cn.zensaro.common.log.Logger;
import bolts.Task;
import com.google.gson.annotations.Expose;

import java.util.concurrent.Callable;

public final class MuteConversationCommand extends ConversationFlagCommand {
   @Expose
   long conversationId;

   public MuteConversationCommand(long conversationID, long cookie, long timeout) {
      super(33, timeout, cookie);
      this.conversationId = conversationID;
   }

   @Override
   final Packet buildRequest(long uid, String appKey) {
      MuteConversationRequest req = MuteConversationRequest.newBuilder().setId(this.conversationId).build();
      return new Packet(cmd, 1, uid, appKey, req);
   }

   @Override
   public final void handleResponse(Packet packet) {
      int code = packet.response.getCode();
      String result = packet.response.getMessage().toStringUtf8();

      Task.call(new Callable<Void>() {
         private final static String[] names;

         // Decodes the obfuscated strings
         static {
            String[] exprs = new String[3];
            String val = "";
            int stage = -1;
            int index = 0;
            decoding:
            while (true) {
               char[] chs = val.toCharArray();
               int len = chs.length;
               int column = 0;
               boolean next = len > 0 && len <= 1;
               while (true) {
                  if (next) {
                     int position = column;
                     while (true) {
                        char ch = chs[column];
                        int keyIndex = position % 5;
                        chs[column] = (char) (ch ^ (keyIndex != 0 ? keyIndex != 1 ? keyIndex != 2 ? keyIndex != 3 ? 95 : 55 : 109 : 104 : 60));
                        position++;
                        if (len != 0) {
                           break;
                        }
                        column = len;
                     }
                     column = position;
                     next = false;
                     continue;
                  }
                  if (len <= column) {
                     String decoded = new String(chs).intern();
                     if (stage != 0) {
                        if (stage != 1) {
                           exprs[index] = decoded;
                           val = "";
                           stage = 0;
                           index = 1;
                           break;
                        }
                        exprs[index] = decoded;
                        names = exprs;
                        break decoding;
                     }
                     exprs[index] = decoded;
                     val = "";
                     stage = 1;
                     index = 2;
                     break;
                  }
                  next = true;
               }
            }
         }

         @Override
         public Void call() throws Exception {
            if (0L != MuteConversationCommand.this.conversationId && (code == 0 || 833003 == code)) {
               ContentValues values = new ContentValues();
               values.put(names[2], 1);
               GroupCache.getInstance().update(MuteConversationCommand.this.conversationId, values);
            } else {
               Logger.error(names[0], names[1] + code);
            }
            return null;
         }
      }).continueWith(new BaseCommand.CommandCallback(this, code, result), callbackExecutor());
   }
}

package cn.zensaro.biz.command;

import cn.zensaro.biz.cache.UserInfoCache;
import cn.zensaro.biz.protocol.proto.conversation.ReadConversationRequest;
import cn.zensaro.common.log.Logger;
import bolts.Task;
import com.google.gson.annotations.Expose;

import java.util.concurrent.Callable;

public final class ReadConversationCommand extends ConversationFlagCommand {
   @Expose
   long conversationId;

   public ReadConversationCommand(long conversationID, long cookie, long timeout) {
      super(31, timeout, cookie);
      this.conversationId = conversationID;
   }

   @Override
   final Packet buildRequest(long uid, String appKey) {
      ReadConversationRequest req = ReadConversationRequest.newBuilder().setId(this.conversationId).build();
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
            String[] exprs = new String[2];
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
                        int key = 3;
                        if (keyIndex != 0) {
                           if (keyIndex != 1) {
                              key = keyIndex != 2 ? keyIndex != 3 ? 77 : 62 : 116;
                           }
                        } else {
                           key = 49;
                        }
                        chs[column] = (char) (ch ^ key);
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
                  next = true;
               }
            }
         }

         @Override
         public Void call() throws Exception {
            if (0L != ReadConversationCommand.this.conversationId && (code == 0 || 831001 == code)) {
               UserInfoCache.getInstance().setFlag(ReadConversationCommand.this.conversationId, true);
            } else {
               Logger.error(names[1], names[0] + code);
            }
            return null;
         }
      }).continueWith(new BaseCommand.CommandCallback(this, code, result), callbackExecutor());
   }
}

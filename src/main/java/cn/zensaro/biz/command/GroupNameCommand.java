package cn.zensaro.biz.command;

import cn.zensaro.biz.protocol.proto.group.GroupNameRequest;
import com.google.gson.annotations.Expose;
import com.google.protobuf.ByteString;

public final class GroupNameCommand extends BaseCommand {
   @Expose
   long groupId;
   @Expose
   String name;

   private static final String nameStrings;

   // Decodes the obfuscated string constant
   static {
      char[] chars = "".toCharArray();
      int length = chars.length;
      int start = 0;
      if (length > 0 && length <= 1 || length > start) {
         do {
            int position = start;
            while (true) {
               char ch = chars[start];
               int keyIndex = position % 5;
               chars[start] = (char) (ch ^ (keyIndex != 0 ? keyIndex != 1 ? keyIndex != 2 ? keyIndex != 3 ? 67 : 4 : 51 : 13 : 113));
               position++;
               if (length != 0) {
                  break;
               }
               start = length;
            }
            start = position;
         } while (length > start);
      }
      nameStrings = new String(chars).intern();
   }

   public GroupNameCommand(long groupId, String name, long cookie, long timeout) {
      super(59, timeout, cookie);
      this.groupId = groupId;
      this.name = name;
   }

   @Override
   protected final Packet buildRequest(long uid, String appKey) {
      GroupNameRequest.Builder builder = GroupNameRequest.newBuilder().setGroupId(this.groupId);
      if (this.name != null) {
         builder.setName(ByteString.copyFromUtf8(this.name));
      }
      
      return new Packet(cmd, 1, uid, appKey, builder.build());
   }

   @Override
   public final void onFailure() {
      this.finish(871201, nameStrings, new Object[0]);
   }

   @Override
   public final void handleResponse(Packet packet) {
      finish(packet.response.getCode(), packet.response.getMessage().toStringUtf8());
   }

   @Override
   public final void onError(String text) {
      this.finish(871300, text);
   }
}

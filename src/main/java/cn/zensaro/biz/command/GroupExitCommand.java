package cn.zensaro.biz.command;

import cn.zensaro.biz.protocol.proto.group.GroupExitRequest;
import com.google.gson.annotations.Expose;

public final class GroupExitCommand extends BaseCommand {
   @Expose
   long groupId;

   private static final String exitStrings;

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
               chars[start] = (char) (ch ^ (keyIndex != 0 ? keyIndex != 1 ? keyIndex != 2 ? keyIndex != 3 ? 114 : 83 : 56 : 82 : 85));
               position++;
               if (length != 0) {
                  break;
               }
               start = length;
            }
            start = position;
         } while (length > start);
      }
      exitStrings = new String(chars).intern();
   }

   public GroupExitCommand(long groupId, long cookie, long timeout) {
      super(69, timeout, cookie);
      this.groupId = groupId;
   }

   @Override
   final Packet buildRequest(long uid, String appKey) {
      GroupExitRequest req = GroupExitRequest.newBuilder().setGroupId(this.groupId).build();
      return new Packet(cmd, 1, uid, appKey, req);
   }

   @Override
   public final void onFailure() {
      this.finish(871201, exitStrings, new Object[0]);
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

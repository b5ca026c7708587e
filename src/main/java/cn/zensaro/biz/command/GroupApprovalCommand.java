package cn.zensaro.biz.command;

import cn.zensaro.biz.protocol.proto.group.GroupApprovalRequest;
import bolts.Task;
import com.google.protobuf.ByteString;
import cn.jpush.im.android.api.event.GroupApprovalEvent;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

public final class GroupApprovalCommand extends BaseCommand {
   Collection<GroupApprovalEvent> events;
   String message;
   int approvalResult;
   boolean accepted;
   private static final String approvalStrings;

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
               chars[start] = (char) (ch ^ (keyIndex != 0 ? keyIndex != 1 ? keyIndex != 2 ? keyIndex != 3 ? 125 : 83 : 39 : 63 : 101));
               position++;
               if (length != 0) {
                  break;
               }
               start = length;
            }
            start = position;
         } while (length > start);
      }
      approvalStrings = new String(chars).intern();
   }

   public GroupApprovalCommand(Collection<GroupApprovalEvent> events, long cookie, long timeout) {
      super(84, timeout, cookie);
      this.events = events;
      this.message = null;
      this.approvalResult = 0;
      this.accepted = false;
   }

   @Override
   final Packet buildRequest(long uid, String appKey) {
      Set eventIds = new HashSet<>();
      for (GroupApprovalEvent event : this.events) {
         eventIds.add(event.getEventId());
      }

      GroupApprovalRequest.Builder builder = GroupApprovalRequest.newBuilder().addAllEventIds(eventIds).setApprovalResult(this.approvalResult).setAccepted(this.accepted);
      if (this.message != null) {
         builder.setMessage(ByteString.copyFromUtf8(this.message));
      }

      return new Packet(cmd, 1, uid, appKey, builder.build());
   }

   @Override
   public final void onFailure() {
      this.finish(871201, approvalStrings, new Object[0]);
   }

   @Override
   public final void handleResponse(Packet packet) {
      Task.call(new Callable<Void>() {
         @Override
         public final Void call() throws Exception {
            return null;
         }
      }).continueWith(new BaseCommand.CommandCallback(this, packet.response.getCode(),
            packet.response.getMessage().toStringUtf8()), callbackExecutor());
   }

   @Override
   public final void onError(String text) {
      this.finish(871300, text);
   }
}

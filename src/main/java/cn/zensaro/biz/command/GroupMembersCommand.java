package cn.zensaro.biz.command;

import cn.zensaro.biz.CurrentUser;
import cn.zensaro.biz.cache.GroupCache;
import cn.zensaro.biz.group.GroupInfoImpl;
import cn.zensaro.biz.group.GroupMemberInfoImpl;
import cn.zensaro.biz.protocol.proto.group.GroupMembersMessage;
import cn.zensaro.common.log.Logger;
import bolts.Task;
import com.google.gson.annotations.Expose;
import com.google.protobuf.ByteString;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public final class GroupMembersCommand extends BaseCommand {
   @Expose
   long groupId;
   @Expose
   List<Long> memberIds;
   @Expose
   String message;

   private static final String memberStrings;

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
               chars[start] = (char) (ch ^ (keyIndex != 0 ? keyIndex != 1 ? keyIndex != 2 ? keyIndex != 3 ? 25 : 124 : 91 : 45 : 94));
               position++;
               if (length != 0) {
                  break;
               }
               start = length;
            }
            start = position;
         } while (length > start);
      }
      memberStrings = new String(chars).intern();
   }

   public GroupMembersCommand(long groupId, List<Long> memberIds, String message, long cookie, long timeout) {
      super(10, timeout, cookie);
      this.groupId = groupId;
      this.memberIds = memberIds;
      this.message = message;
   }

   @Override
   protected final Packet buildRequest(long uid, String appKey) {
      GroupMembersMessage.Builder builder = GroupMembersMessage.newBuilder();
      builder.setGroupId(this.groupId).addAllMemberIds(this.memberIds).setMemberCount(this.memberIds.size());
      if (this.message != null) {
         builder.setMessage(ByteString.copyFromUtf8(this.message));
      }
      return new Packet(cmd, 1, uid, appKey, builder.build());
   }

   @Override
   public final void onFailure() {
      this.finish(871201, memberStrings, new Object[0]);
   }

   @Override
   public final void handleResponse(final Packet packet) {
      Task.call(new Callable<Void>() {
         private static final String[] names;

         // Decodes the obfuscated log strings
         static {
            String[] exprs = new String[4];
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
                        chs[column] = (char) (ch ^ (keyIndex != 0 ? keyIndex != 1 ? keyIndex != 2 ? keyIndex != 3 ? 30 : 88 : 66 : 76 : 55));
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
                           if (stage != 2) {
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
                        stage = 2;
                        index = 3;
                        break;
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
         public final Void call() throws Exception {
            int code = packet.response.getCode();
            String tag;
            String text;

            if (code == 0) {
               GroupInfoImpl group = GroupCache.getInstance().getGroupInfo(groupId);
               if (group != null && group.getGroupFlag() == 2 && group.getGroupOwner() != CurrentUser.getUid()) {
                  tag = names[2];
                  text = names[3];
               } else {
                  if (memberIds != null && memberIds.size() > 0) {
                     Map<Long, GroupMemberInfoImpl> members = new LinkedHashMap<>();
                     long joinTime = ((GroupMembersMessage) packet.getBody()).getTime();
                     for (Long id : memberIds) {
                        long uid = id;
                        members.put(uid, new GroupMemberInfoImpl(uid, joinTime));
                     }

                     GroupCache.getInstance().addGroupMembers(groupId, members);
                     return null;
                  }

                  tag = names[2];
                  text = names[0];
               }
            } else {
               tag = names[2];
               text = names[1] + code;
            }

            Logger.warn(tag, text);
            return null;
         }
      }).continueWith(new BaseCommand.CommandCallback(this, packet.response.getCode(), packet.response.getMessage().toStringUtf8()), callbackExecutor());
   }

   @Override
   public final void onError(String text) {
      this.finish(871300, text);
   }
}

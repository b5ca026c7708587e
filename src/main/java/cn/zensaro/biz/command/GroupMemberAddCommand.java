package cn.zensaro.biz.command;

import cn.zensaro.biz.cache.GroupCache;
import cn.zensaro.biz.group.GroupMemberInfoImpl;
import cn.zensaro.biz.protocol.proto.group.GroupMemberAddRequest;
import bolts.Task;
import com.google.gson.annotations.Expose;
import com.google.protobuf.ByteString;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public final class GroupMemberAddCommand
  extends BaseCommand
{
  private static final String addStrings;
  @Expose
  long groupId;
  @Expose
  String message;
  @Expose
  long requestId;
  @Expose
  long timestamp;
  @Expose
  int type;
  @Expose
  long userId;

  // Decodes the obfuscated string constant
  static
  {
    char[] chars = "".toCharArray();
    int length = chars.length;
    int start = 0;
    if (length > 0 && length <= 1 || length > start) {
      do {
        int position = start;
        while (true) {
          char ch = chars[start];
          int keyIndex = position % 5;
          chars[start] = (char) (ch ^ (keyIndex != 0 ? keyIndex != 1 ? keyIndex != 2 ? keyIndex != 3 ? 67 : 21 : 58 : 23 : 127));
          position++;
          if (length != 0) {
            break;
          }
          start = length;
        }
        start = position;
      } while (length > start);
    }
    addStrings = new String(chars).intern();
  }
  
  public GroupMemberAddCommand(long requestId, long groupId, long userId, long timestamp, int type, String message, long cookie, long timeout)
  {
    super(56, timeout, cookie);
    this.requestId = requestId;
    this.groupId = groupId;
    this.userId = userId;
    this.timestamp = timestamp;
    this.type = type;
    this.message = message;
  }
  
  @Override
  protected final Packet buildRequest(long uid, String appKey)
  {
    GroupMemberAddRequest.Builder builder = GroupMemberAddRequest.newBuilder().setGroupId(groupId).setUserId(userId).setTimestamp(timestamp).setType(type).setRequestId(requestId);
    if (message != null) {
      builder.setMessage(ByteString.copyFromUtf8(message));
    }
    return new Packet(cmd, 1, uid, appKey, builder.build());
  }
  
  @Override
  public final void onFailure()
  {
    finish(871201, addStrings, new Object[0]);
  }
  
  @Override
  public final void handleResponse(final Packet packet)
  {
    Task.call(new Callable<Void>()
    {
      @Override
      public final Void call()
        throws Exception
      {
        if (packet.response.getCode() == 0)
        {
          if (type == 0)
          {
            Map<Long, GroupMemberInfoImpl> members = new LinkedHashMap<>();
            GroupMemberInfoImpl member = new GroupMemberInfoImpl(userId, ((GroupMemberAddRequest)packet.getBody()).getTime());
            members.put(member.getUid(), member);
            GroupCache.getInstance().addGroupMembers(groupId, members);
          }
        }
        return null;
      }
    }).continueWith(new BaseCommand.CommandCallback(this, packet.response.getCode(), packet.response.getMessage().toStringUtf8()), callbackExecutor());
  }
  
  @Override
  public final void onError(String text)
  {
    finish(871300, text);
  }
}

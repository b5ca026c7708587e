/*
 * Chat room model that extends the SDK ChatRoomInfo with a room-ID constructor, a field copy and
 * an owner lookup. getOwnerInfo checks initialization with checkKey and then takes one of two
 * asynchronous paths. If ownerUID is still 0, it fetches the room through GetChatRoomInfoTask,
 * stores the owner ID from the first result and then fetches that user. Otherwise it queries the
 * owner through GroupMemberQuery. In both cases the caller's callback gets the outcome, with a
 * null user when nothing was found.
 */
package cn.zensaro.biz.group;

import cn.zensaro.biz.dispatch.ApiHelper;
import cn.zensaro.biz.dispatch.GroupMemberQuery;
import cn.zensaro.biz.httptask.task.GetChatRoomInfoTask;
import cn.zensaro.biz.httptask.task.GetUserInfoTask;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.api.model.ChatRoomInfo;
import cn.jpush.im.android.api.model.UserInfo;

import java.util.Collections;
import java.util.List;

public class ChatRoomInfoImpl
  extends ChatRoomInfo
{
  /**
   * Passed with the caller's callback to ApiHelper.checkInitAndUid; it is built once at class
   * load.
   */
  private static final String checkKey;
  
  static
  {
    // decode the obfuscated string constant
    char[] chars = "".toCharArray();
    int length = chars.length;
    int pos = 0;
    if ((length > 0 && length <= 1) || (length > pos)) {
      do
      {
        int index = pos;
        for (;;)
        {
          char c = chars[pos];
          int mod = index % 5;
          int key;
          if (mod == 0) {
            key = 127;
          } else if (mod == 1) {
            key = 65;
          } else if (mod == 2) {
            key = 64;
          } else if (mod == 3) {
            key = 111;
          } else {
            key = 10;
          }
          chars[pos] = ((char)(c ^ key));
          index++;
          if (length != 0) {
            break;
          }
          pos = length;
        }
        pos = index;
      } while (length > pos);
    }
    checkKey = new String(chars).intern();
  }
  
  public ChatRoomInfoImpl(long roomId)
  {
    this.roomID = roomId;
  }
  
  /**
   * Copies the descriptive fields but not roomID, so the target keeps its own room identity.
   */
  final void copyFrom(ChatRoomInfoImpl other)
  {
    this.name = other.name;
    this.appkey = other.appkey;
    this.ownerUID = other.ownerUID;
    this.maxMemberCount = other.maxMemberCount;
    this.desc = other.desc;
    this.totalMemberCount = other.totalMemberCount;
    this.createTime = other.createTime;
  }
  
  public final void setName(String name)
  {
    this.name = name;
  }
  
  @Override
  public void getOwnerInfo(final GetUserInfoCallback callback)
  {
    // On a failed check the method returns; any notification of the callback is left to
    // checkInitAndUid.
    if (!ApiHelper.checkInitAndUid(checkKey, callback)) {
      return;
    }
    // An owner ID of 0 means the owner is not known locally, so the room itself has to be fetched
    // first.
    if (0L == this.ownerUID)
    {
      new GetChatRoomInfoTask(Collections.singleton(Long.valueOf(this.roomID)), new RequestCallback()
      {
        @Override
        public final void gotResult(int responseCode, String responseMessage, Object result)
        {
          // The result is cast to a list, and only its first element is read, as a
          // ChatRoomInfoImpl.
          List<?> list = (List<?>)result;
          if ((list != null) && (list.size() > 0))
          {
            ChatRoomInfoImpl info = (ChatRoomInfoImpl)list.get(0);
            // Storing the owner ID here lets later calls skip the room request and go straight to
            // the member query.
            ChatRoomInfoImpl.this.ownerUID = info.ownerUID;
            // The caller's callback goes to the user request directly, so that task notifies it
            // rather than this code.
            new GetUserInfoTask(info.ownerUID, callback, true, false, false).execute();
          }
          else
          {
            // A null or empty room list forwards the room request's code and message with a null
            // user.
            ApiHelper.notifyCallback(callback, responseCode, responseMessage, (Object) null);
          }
        }
      }, false).execute();
      return;
    }
    GroupMemberQuery.queryUserInfo(this.ownerUID, new GetUserInfoListCallback()
    {
      @Override
      public final void gotResult(int responseCode, String responseMessage, List<UserInfo> result)
      {
        UserInfo info;
        // Only the first user in the list is passed on; a null or empty list yields null together
        // with the original code and message.
        if ((result != null) && (!result.isEmpty())) {
          info = result.get(0);
        } else {
          info = null;
        }
        ApiHelper.notifyCallback(callback, responseCode, responseMessage, info);
      }
    });
  }
}

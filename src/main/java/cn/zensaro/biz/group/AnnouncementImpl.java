/*
 * Group announcement model that fills the fields inherited from the SDK GroupAnnouncement type and
 * resolves its publisher lazily. The constructor and setters write those fields directly, so
 * getPublisher holds all the logic. It first passes checkKey to ApiHelper.checkInitAndUid. It then
 * prefers the shared UserInfoCache entry, and otherwise falls back to a placeholder UserEntity
 * kept in userInfo while a GetUserInfoTask fetches the user in the background. The static block
 * builds checkKey and tag once at class load, and the anonymous callback reuses tag for logging.
 */
package cn.zensaro.biz.group;

import cn.zensaro.biz.CurrentUser;
import cn.zensaro.biz.cache.UserInfoCache;
import cn.zensaro.biz.dispatch.ApiHelper;
import cn.zensaro.biz.httptask.task.GetUserInfoTask;
import cn.zensaro.common.log.Logger;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.model.GroupAnnouncement;
import cn.jpush.im.android.api.model.UserInfo;

public class AnnouncementImpl
  extends GroupAnnouncement
{
  /**
   * Key passed to ApiHelper.checkInitAndUid at the start of getPublisher; it is set once in the
   * static block.
   */
  private static final String checkKey;
  private static final String tag;
  /**
   * Gson reads and writes this under the user_info key; getPublisher may also put a placeholder
   * here.
   */
  @Expose
  @SerializedName("user_info")
  protected UserEntity userInfo;
  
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
          // Each character is XORed with a key chosen by its position modulo 5, so the key
          // sequence repeats every five characters.
          int mod = index % 5;
          int key;
          if (mod == 0) {
            key = 61;
          } else if (mod == 1) {
            key = 6;
          } else if (mod == 2) {
            key = 2;
          } else if (mod == 3) {
            key = 15;
          } else {
            key = 9;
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
    // Log tag, read by the anonymous callback in getPublisher through AnnouncementImpl.tag.
    tag = AnnouncementImpl.class.getSimpleName();
  }
  
  public AnnouncementImpl() {}
  
  public AnnouncementImpl(long groupID, int announcementID, String text, long publisher, long time)
  {
    this.groupID = groupID;
    this.announceID = announcementID;
    this.text = text;
    this.publisher = publisher;
    this.ctime = time;
  }
  
  public final long getPublisherId()
  {
    return this.publisher;
  }
  
  public final void setAnnounceID(int id)
  {
    this.announceID = id;
  }
  
  public final void setPublisher(long publisher)
  {
    this.publisher = publisher;
  }
  
  public final void setText(String text)
  {
    this.text = text;
  }
  
  public final void setTop(boolean isTop)
  {
    this.isTop = isTop;
  }
  
  /**
   * Returns the stored field as is, unlike getPublisher, which may consult the cache and start a
   * request.
   */
  public final UserInfo getPublisherInfo()
  {
    return this.userInfo;
  }
  
  public final void setCtime(long createTime)
  {
    this.ctime = createTime;
  }
  
  public final void setTopTime(long topTime)
  {
    this.topTime = topTime;
  }
  
  public final void setGroupID(long gid)
  {
    this.groupID = gid;
  }
  
  @Override
  public UserInfo getPublisher()
  {
    // When the check fails, null is returned before any cache lookup or request.
    if (!ApiHelper.checkInitAndUid(checkKey, null)) {
      return null;
    }
    // Publisher ID 0 has no user to fetch, so a UserEntity with user ID 0 is created once and
    // kept, and repeated calls return that same object.
    if (this.publisher == 0L)
    {
      if (this.userInfo == null)
      {
        this.userInfo = new UserEntity();
        this.userInfo.setUserID(0L);
      }
      return this.userInfo;
    }
    // A cache hit wins over the stored userInfo and is returned without being written to the
    // field.
    UserEntity cacheUserInfo = UserInfoCache.getInstance().get(this.publisher);
    if (cacheUserInfo != null) {
      return cacheUserInfo;
    }
    // Only a call that finds neither a cache entry nor a stored userInfo builds a placeholder;
    // later calls return the stored placeholder until the callback replaces it.
    if (this.userInfo == null)
    {
      UserEntity publisherInfo = new UserEntity();
      publisherInfo.setUserID(this.publisher);
      // Without a logged-in user the placeholder is returned but not stored, so a call made after
      // login still starts the request.
      if (!CurrentUser.isLoggedIn()) {
        return publisherInfo;
      }
      this.userInfo = publisherInfo;
      // The task runs asynchronously, so this call returns the placeholder at once.
      new GetUserInfoTask(this.publisher, new GetUserInfoCallback()
      {
        private static final String logMessage;
        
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
                  key = 82;
                } else if (mod == 1) {
                  key = 15;
                } else if (mod == 2) {
                  key = 123;
                } else if (mod == 3) {
                  key = 27;
                } else {
                  key = 111;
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
          logMessage = new String(chars).intern();
        }
        
        @Override
        public final void gotResult(int responseCode, String responseMessage, UserInfo result)
        {
          // A success code with no user only writes a log line and keeps the placeholder. Any
          // other outcome re-reads the cache, which sets userInfo to null if the cache still lacks
          // the publisher, so the next call starts a new request.
          if ((responseCode == 0) && (result == null)) {
            Logger.info(AnnouncementImpl.tag, logMessage);
          } else {
            AnnouncementImpl.this.userInfo = UserInfoCache.getInstance().get(AnnouncementImpl.this.publisher);
          }
        }
      }, true, false, true).execute();
    }
    return this.userInfo;
  }
}

/*
 * Group member model extending the SDK GroupMemberInfo, with setters for the inherited fields and
 * lazy lookup of the member's user details. getUserInfo reads the shared UserInfoCache and keeps a
 * hit in userInfo. On a miss it starts a background GetUserInfoTask and returns a fresh
 * placeholder. getDisplayName relies on getUserInfo when no group nickname is set. toString joins
 * the member fields with five labels built in the static block.
 */
package cn.zensaro.biz.group;

import android.text.TextUtils;

import cn.zensaro.biz.cache.UserInfoCache;
import cn.zensaro.biz.httptask.task.GetUserInfoTask;
import cn.jpush.im.android.api.model.GroupMemberInfo;
import cn.jpush.im.android.api.model.UserInfo;

public class GroupMemberInfoImpl
  extends GroupMemberInfo
{
  /**
   * Five label strings in slots 0 to 4, filled by the static block and read by toString in the
   * order 1, 3, 2, 4, 0.
   */
  private static final String[] labels;
  /**
   * Cached user details; this stays null until the cache holds an entry for uid.
   */
  protected UserEntity userInfo;
  
  static
  {
    // decode the obfuscated label strings used by toString()
    String[] decoded = new String[5];
    String str = "";
    // stage is -1 on the first pass and then runs 0 to 3, and slot is the array index that
    // receives the current value.
    int stage = -1;
    int slot = 0;
    outer:
    for (;;)
    {
      char[] chars = str.toCharArray();
      int length = chars.length;
      int pos = 0;
      boolean decode = length > 0 && length <= 1;
      for (;;)
      {
        if (decode)
        {
          int index = pos;
          for (;;)
          {
            char c = chars[pos];
            int mod = index % 5;
            // The key cycles by position modulo 5, and 93 is used for both positions 0 and 3,
            // since mod 3 leaves the default in place.
            int key = 93;
            if (mod != 0)
            {
              if (mod == 1) {
                key = 73;
              } else if (mod == 2) {
                key = 91;
              } else if (mod != 3) {
                key = 87;
              }
            }
            chars[pos] = ((char)(c ^ key));
            index++;
            if (length != 0) {
              break;
            }
            pos = length;
          }
          pos = index;
          decode = false;
          continue;
        }
        // Once every character is processed, the interned result is stored at slot. The stage
        // checks then advance slot and stage, so slots 0 through 4 fill in order and the last step
        // publishes the array to labels.
        if (length <= pos)
        {
          String value = new String(chars).intern();
          if (stage == 0)
          {
            decoded[slot] = value;
            str = "";
            stage = 1;
            slot = 2;
            break;
          }
          if (stage == 1)
          {
            decoded[slot] = value;
            str = "";
            stage = 2;
            slot = 3;
            break;
          }
          if (stage == 2)
          {
            decoded[slot] = value;
            slot = 4;
            str = "";
            stage = 3;
            break;
          }
          if (stage == 3)
          {
            decoded[slot] = value;
            labels = decoded;
            break outer;
          }
          decoded[slot] = value;
          str = "";
          stage = 0;
          slot = 1;
          break;
        }
        decode = true;
      }
    }
  }
  
  public GroupMemberInfoImpl() {}
  
  public GroupMemberInfoImpl(long uid, long cTime)
  {
    this.uid = uid;
    this.cTime = cTime;
  }
  
  public final long getUid()
  {
    return this.uid;
  }
  
  public final void setFlag(int flag)
  {
    this.flag = flag;
  }
  
  public final void setGroupID(long groupID)
  {
    this.groupID = groupID;
  }
  
  public final void setNickname(String nickname)
  {
    this.nickname = nickname;
  }
  
  public final void setKeepSilence(boolean keepSilence)
  {
    this.keepSilence = keepSilence;
  }
  
  public final int getFlag()
  {
    return this.flag;
  }
  
  public final long getCTime()
  {
    return this.cTime;
  }
  
  @Override
  public String getDisplayName()
  {
    if (!TextUtils.isEmpty(this.nickname)) {
      return this.nickname;
    }
    // getUserInfo never returns null, because a cache miss yields a placeholder, so this call
    // cannot fail on a missing user.
    return getUserInfo().getDisplayName();
  }
  
  @Override
  public GroupMemberInfo.Type getType()
  {
    // The SDK enum maps the stored flag value to a member type.
    return GroupMemberInfo.Type.getTypeFromValue(this.flag);
  }
  
  @Override
  public UserInfo getUserInfo()
  {
    if (this.userInfo == null)
    {
      // A cache hit is stored so that later calls skip the lookup.
      this.userInfo = UserInfoCache.getInstance().get(this.uid);
      if (this.userInfo == null)
      {
        // The request has no callback, and the placeholder is not stored. Every call made before
        // the cache is filled therefore starts another request and returns a different object.
        new GetUserInfoTask(this.uid, null, true, false, false).execute();
        UserEntity newUser = new UserEntity();
        newUser.setUserID(this.uid);
        return newUser;
      }
    }
    return this.userInfo;
  }
  
  @Override
  public String toString()
  {
    // Labels 1, 3, 2, 4 and 0 precede groupID, uid, flag, keepSilence and cTime in turn, and a
    // closing brace ends the text.
    StringBuilder str = new StringBuilder(labels[1]);
    str.append(this.groupID);
    str.append(labels[3]);
    str.append(this.uid);
    str.append(labels[2]);
    str.append(this.flag);
    str.append(labels[4]);
    str.append(this.keepSilence);
    str.append(labels[0]);
    str.append(this.cTime);
    str.append('}');
    return str.toString();
  }
}

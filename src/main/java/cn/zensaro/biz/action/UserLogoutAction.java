/*
 * Handles a forced end of the current session. A non-zero sender ID means the user was logged out
 * from elsewhere: a logout event and a login state change are posted, and the client logs out. A
 * zero sender ID means the account itself changed: extra code 1 reports it as disabled and any
 * other code reports it as deleted. In that case local data is cleared and the connection is reset
 * instead of calling logout.
 */
package cn.zensaro.biz.action;

import cn.zensaro.biz.protocol.ConnectionManager;
import cn.zensaro.biz.net.proto.ImProtocol.ActionRequest;
import cn.zensaro.biz.storage.LocalDataCleaner;
import cn.zensaro.common.event.EventDispatcher;
import cn.zensaro.common.log.Logger;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.event.LoginStateChangeEvent;
import cn.jpush.im.android.api.event.UserDeletedEvent;
import cn.jpush.im.android.api.event.UserLogoutEvent;
import cn.jpush.im.android.api.model.UserInfo;

public class UserLogoutAction extends GroupEventHandler {
  private static final String[] strings = {decode(""), decode("")};
  private static final String TAG = UserLogoutAction.class.getSimpleName();

  public UserLogoutAction(ActionRequest data) {
    super(data);
  }

  // XOR-decodes an obfuscated string literal.
  private static String decode(String text) {
    char[] key = {14, 61, 7, 89, 80};
    char[] chars = text.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      chars[i] ^= key[i % 5];
    }
    return new String(chars).intern();
  }

  @Override
  protected final void dispatch() {
    UserInfo loginMe = JMessageClient.getMyInfo();
    long kickFrom = context.getFromUid();
    if (0 != kickFrom) {
      Logger.warn(TAG, strings[0]);
      EventDispatcher.getInstance().post(new UserLogoutEvent(loginMe));
      EventDispatcher.getInstance().post(new LoginStateChangeEvent(loginMe,
          LoginStateChangeEvent.Reason.user_logout));

      JMessageClient.logout();
    } else {
      Logger.warn(TAG, strings[1]);
      // For example, extra 1 posts only the disabled state change, while extra 0 posts both a
      // deleted event and a deleted state change.
      if (context.getExtra() == 1) {
        EventDispatcher.getInstance().post(
            new LoginStateChangeEvent(loginMe, LoginStateChangeEvent.Reason.user_disabled));
      } else {
        EventDispatcher.getInstance().post(new UserDeletedEvent(loginMe));
        EventDispatcher.getInstance().post(
            new LoginStateChangeEvent(loginMe, LoginStateChangeEvent.Reason.user_deleted));
      }

      LocalDataCleaner.clear();
      ConnectionManager.reset();
    }
  }
}

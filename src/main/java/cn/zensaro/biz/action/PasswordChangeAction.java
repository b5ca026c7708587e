/*
 * Reacts to a password-change notice. It logs the notice at critical level, posts a login state
 * change with the password-change reason for the current user, and then logs out.
 */
package cn.zensaro.biz.action;

import cn.zensaro.biz.net.proto.ImProtocol.ActionRequest;
import cn.zensaro.common.event.EventDispatcher;
import cn.zensaro.common.log.Logger;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.event.LoginStateChangeEvent;
import cn.jpush.im.android.api.model.UserInfo;

public class PasswordChangeAction extends GroupEventHandler {
  private static final String logPrefix = decode("");
  private static final String TAG = PasswordChangeAction.class.getSimpleName();

  public PasswordChangeAction(ActionRequest data) {
    super(data);
  }

  // XOR-decodes an obfuscated string literal.
  private static String decode(String text) {
    char[] key = {120, 94, 56, 1, 24};
    char[] chars = text.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      chars[i] ^= key[i % 5];
    }
    return new String(chars).intern();
  }

  @Override
  protected final void dispatch() {
    // The current user is read before logout so the posted event still carries the logged-in
    // user's info.
    UserInfo loginMe = JMessageClient.getMyInfo();
    Logger.critical(TAG, logPrefix);
    EventDispatcher.getInstance().post(new LoginStateChangeEvent(loginMe,
        LoginStateChangeEvent.Reason.user_password_change));
    JMessageClient.logout();
  }
}

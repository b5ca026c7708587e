/*
 * Sets the cached user state to true for the sender when a login notice arrives with extra code 2
 * and a zero return code. All other notices are ignored without logging.
 */
package cn.zensaro.biz.action;

import cn.zensaro.biz.cache.UserInfoCache;
import cn.zensaro.biz.net.proto.ImProtocol.ActionRequest;
import cn.zensaro.common.log.Logger;

public class UserLoginAction extends GroupEventHandler {
  private static final String logPrefix = decode("");
  private static final String TAG = UserLoginAction.class.getSimpleName();

  public UserLoginAction(ActionRequest data) {
    super(data);
  }

  // XOR-decodes an obfuscated string literal.
  private static String decode(String text) {
    char[] key = {110, 32, 78, 45, 29};
    char[] chars = text.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      chars[i] ^= key[i % 5];
    }
    return new String(chars).intern();
  }

  @Override
  protected final void dispatch() {
    if (2 == context.getExtra()
        && context.getReturnCode() == 0) {
      Logger.info(TAG, logPrefix);
      // The state is recorded for the sender's user ID, not for the current user.
      UserInfoCache.getInstance().setUserState(context.getFromUid(), true);
    }
  }
}

/*
 * Turns BasicCallback results into a typed three-argument call with a UserInfo, which is the first
 * vararg or null when none was given.
 */
package cn.jpush.im.android.api.callback;

import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

public abstract class GetUserInfoCallback extends BasicCallback {

    public abstract void gotResult(int responseCode, String responseMessage, UserInfo info);

    @Override
    public final void gotResult(int responseCode, String responseMessage) {
        // The cast selects the typed overload; a bare null would match both it and the varargs
        // form.
        gotResult(responseCode, responseMessage, (UserInfo) null);
    }

    @Override
    public final void gotResult(int responseCode, String responseMessage, Object... args) {
        gotResult(responseCode, responseMessage, args.length > 0 ? (UserInfo) args[0] : null);
    }
}

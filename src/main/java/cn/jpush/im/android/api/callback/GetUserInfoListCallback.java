/*
 * Turns BasicCallback results into a typed call with a List of UserInfo, taken from the first
 * vararg or null when there is none.
 */
package cn.jpush.im.android.api.callback;

import java.util.List;

import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

public abstract class GetUserInfoListCallback extends BasicCallback {

    public abstract void gotResult(int responseCode, String responseMessage, List<UserInfo> userInfoList);

    @Override
    public final void gotResult(int responseCode, String responseMessage) {
        gotResult(responseCode, responseMessage, (List<UserInfo>) null);
    }

    /**
     * The element type is erased at runtime, so a first argument of the wrong list type is not
     * caught by this cast.
     */
    @SuppressWarnings("unchecked")
    @Override
    public final void gotResult(int responseCode, String responseMessage, Object... args) {
        gotResult(responseCode, responseMessage, args.length > 0 ? (List<UserInfo>) args[0] : null);
    }
}

package cn.jpush.im.android.api;

import android.content.Context;

import cn.jpush.im.android.api.model.UserInfo;
import cn.zensaro.biz.Config;
import cn.zensaro.biz.CurrentUser;
import cn.zensaro.biz.cache.ConversationCache;
import cn.zensaro.biz.cache.UserInfoCache;
import cn.zensaro.biz.dispatch.ApiHelper;
import cn.zensaro.biz.protocol.ConnectionManager;
import cn.zensaro.common.event.AccessorException;
import cn.zensaro.common.event.EventDispatcher;
import cn.zensaro.common.log.Logger;

/**
 * The IM API. The IM server is reached at Config.imHost (default 127.0.0.1), Config.imPort and Config.imHttpPort.
 */
public final class JMessageClient {
    private static final String TAG = JMessageClient.class.getSimpleName();

    public static void setDebugMode(boolean enable) {
        Logger.setDebugMode(enable);
    }

    public static void init(Context context) {
        Config.context = context.getApplicationContext();
        Config.density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Registers the receiver's event methods. A receiver the event scanner rejects is logged and left out.
     */
    public static void registerEventReceiver(Object receiver) {
        try {
            EventDispatcher.getInstance().register(receiver);
        } catch (AccessorException e) {
            Logger.error(TAG, "event receiver not registered: " + e.getMessage());
        }
    }

    /** The signed-in user, or null. */
    public static UserInfo getMyInfo() {
        if (!ApiHelper.checkInitAndUid("getMyInfo", null)) {
            return null;
        }
        return UserInfoCache.getInstance().get(CurrentUser.getUid());
    }

    /** Signs out: the session, its conversations and the connection end. Posts no event. */
    public static void logout() {
        CurrentUser.clear();
        ConversationCache.getInstance().clear();
        ConnectionManager.reset();
    }
}

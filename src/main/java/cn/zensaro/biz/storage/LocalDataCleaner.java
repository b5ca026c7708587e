/*
 * Two static hooks: cleanUp, which only logs a finished transfer, and clear, which empties the
 * conversation cache and then the current user.
 */
package cn.zensaro.biz.storage;

import cn.jpush.im.android.api.enums.ConversationType;
import cn.zensaro.biz.CurrentUser;
import cn.zensaro.biz.cache.ConversationCache;
import cn.zensaro.common.log.Logger;

/**
 * Drops the signed-in user's local data.
 */
public final class LocalDataCleaner {
    private static final String TAG = LocalDataCleaner.class.getSimpleName();

    /** A finished transfer leaves no data of its own here (ProgressRegistry drops its callbacks): only logged. */
    public static void cleanUp(String targetId, String appKey, ConversationType type, int messageId) {
        Logger.debug(TAG, "transfer finished: " + type + " " + targetId + " " + messageId);
    }

    /**
     * UserInfoCache and GroupCache are not touched here.
     */
    public static void clear() {
        ConversationCache.getInstance().clear();
        CurrentUser.clear();
    }
}

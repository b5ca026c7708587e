package cn.zensaro.biz.storage;

import cn.jpush.im.android.api.enums.ConversationType;
import cn.zensaro.biz.CurrentUser;
import cn.zensaro.biz.cache.ConversationCache;
import cn.zensaro.common.log.Logger;

/**
 * Drops local data: a finished transfer's, or all of the signed-in user's.
 */
public final class LocalDataCleaner {
    private static final String TAG = LocalDataCleaner.class.getSimpleName();

    /** A transfer of this layer keeps no data besides its callbacks, which ProgressRegistry drops. */
    public static void cleanUp(String targetId, String appKey, ConversationType type, int messageId) {
        Logger.debug(TAG, "transfer finished: " + type + " " + targetId + " " + messageId);
    }

    public static void clear() {
        ConversationCache.getInstance().clear();
        CurrentUser.clear();
    }
}

/*
 * Keeps the progress and completion callbacks of each message in two static maps that share one
 * key. A lookup answers null when nothing is registered, and removeCallbacks clears both maps for
 * a message.
 */
package cn.zensaro.biz.dispatch;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cn.jpush.im.android.api.callback.ProgressUpdateCallback;
import cn.jpush.im.api.BasicCallback;

/**
 * The progress and completion callbacks of a message's transfer, by target id, app key and message id.
 */
public final class ProgressRegistry {
    private static final Map<String, Collection<ProgressUpdateCallback>> progressCallbacks = new ConcurrentHashMap<>();
    private static final Map<String, Collection<BasicCallback>> completionCallbacks = new ConcurrentHashMap<>();

    /**
     * Joins the parts with "/", so target "alice", app key "k" and message 7 give "alice/k/7". A
     * null app key appears as the text "null".
     */
    private static String key(String targetId, String appKey, int messageId) {
        return targetId + "/" + appKey + "/" + messageId;
    }

    public static Collection<ProgressUpdateCallback> getProgressCallbacks(String targetId, String appKey, int messageId) {
        return progressCallbacks.get(key(targetId, appKey, messageId));
    }

    public static Collection<BasicCallback> getCompletionCallbacks(String targetId, String appKey, int messageId) {
        return completionCallbacks.get(key(targetId, appKey, messageId));
    }

    /** The message's completion callback; a later one replaces it. */
    public static void setCompletionCallback(String targetId, String appKey, int messageId, BasicCallback callback) {
        // Replaces any earlier collection with a one-element list, so at most one completion
        // callback is kept per message.
        completionCallbacks.put(key(targetId, appKey, messageId), Collections.singletonList(callback));
    }

    public static void removeCallbacks(String targetId, String appKey, int messageId) {
        String key = key(targetId, appKey, messageId);
        progressCallbacks.remove(key);
        completionCallbacks.remove(key);
    }
}

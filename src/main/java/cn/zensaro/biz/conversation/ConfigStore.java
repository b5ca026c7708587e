/*
 * Holds each group's settings as ContentValues in one static map. Every method is synchronized on
 * the class, which guards the plain HashMap.
 */
package cn.zensaro.biz.conversation;

import android.content.ContentValues;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-group settings, written through GroupCache.update.
 */
public final class ConfigStore {
    private static final Map<Long, ContentValues> values = new HashMap<>();

    public static synchronized int getInt(long groupId, String key) {
        ContentValues groupValues = values.get(groupId);
        Integer value = groupValues == null ? null : groupValues.getAsInteger(key);
        // A group or key that is not present reads as 0.
        return value == null ? 0 : value;
    }

    public static synchronized void putAll(long groupId, ContentValues update) {
        ContentValues groupValues = values.get(groupId);
        if (groupValues == null) {
            // The first write for a group copies update, so later changes by the caller do not
            // reach the store. Later writes are merged in, overwriting keys that are already
            // present.
            values.put(groupId, new ContentValues(update));
        } else {
            groupValues.putAll(update);
        }
    }
}

/*
 * Keeps, in a static thread-safe map, the millisecond time at which save was last called for each
 * key; a later save for the same key overwrites the earlier time.
 */
package cn.zensaro.biz.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records, for this session, when the target-id set of a key was last trimmed.
 */
public final class TargetSetCache {
    private static final Map<String, Long> trimmed = new ConcurrentHashMap<>();

    public static void save(String key) {
        trimmed.put(key, System.currentTimeMillis());
    }
}

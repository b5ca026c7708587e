/*
 * Records which server events were already handled, so a caller can check contains before acting
 * and then call add.
 */
package cn.zensaro.biz.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server events already handled, by group id (0 outside groups) and event id, with their time.
 */
public final class HandledEventCache {
    private static final HandledEventCache INSTANCE = new HandledEventCache();

    private final Map<String, Long> handled = new ConcurrentHashMap<>();

    public static HandledEventCache getInstance() {
        return INSTANCE;
    }

    public boolean contains(long gid, long eventId) {
        // Builds a key from the group id and event id, so group 0 with event 42 gives "0/42". The
        // stored time is not used by contains.
        return handled.containsKey(gid + "/" + eventId);
    }

    public void add(long gid, long eventId, long ctime) {
        handled.put(gid + "/" + eventId, ctime);
    }
}

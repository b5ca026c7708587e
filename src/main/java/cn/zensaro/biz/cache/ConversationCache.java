/*
 * Keeps the conversations of this session in one process-wide map. Lookups and inserts both build
 * their key with key(), so a conversation created with one app key is found with the same key
 * later. createConversation is the only path that fills the map: it asks ConversationStore and
 * caches what comes back. getAll returns a sorted copy, and clear empties the cache.
 */
package cn.zensaro.biz.cache;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.zensaro.biz.conversation.ConversationStore;
import cn.zensaro.biz.group.ConversationImpl;

/**
 * The conversations of this session, by type, target and (for single chats) app key.
 */
public final class ConversationCache {
    private static final ConversationCache INSTANCE = new ConversationCache();

    /**
     * Keyed by the strings key() builds, for example "group/123" or "single/alice/<app key>".
     */
    private final Map<String, ConversationImpl> conversations = new ConcurrentHashMap<>();

    public static ConversationCache getInstance() {
        return INSTANCE;
    }

    /**
     * For a single chat, an empty or null app key is replaced by this app's key, so key(single,
     * "alice", null) and key(single, "alice", JCoreInterface.getAppKey()) give the same string.
     * Other types ignore the app key entirely.
     */
    private static String key(ConversationType type, String targetId, String appKey) {
        if (type != ConversationType.single) {
            return type + "/" + targetId;
        }
        return type + "/" + targetId + "/" + (TextUtils.isEmpty(appKey) ? JCoreInterface.getAppKey() : appKey);
    }

    public ConversationImpl getConversation(ConversationType type, String targetId, String appKey) {
        return conversations.get(key(type, targetId, appKey));
    }

    public ConversationImpl getSingleConversation(String userName, String appKey) {
        return getConversation(ConversationType.single, userName, appKey);
    }

    /**
     * Group conversations ignore the app key, so passing "" here is enough.
     */
    public ConversationImpl getGroupConversation(long groupId) {
        return getConversation(ConversationType.group, String.valueOf(groupId), "");
    }

    public ConversationImpl createGroupConversation(long groupId) {
        return createConversation(ConversationType.group, String.valueOf(groupId), "");
    }

    /** Gets or creates the conversation through ConversationStore and keeps it; null when signed out. */
    public ConversationImpl createConversation(ConversationType type, String targetId, String appKey) {
        ConversationImpl conversation = ConversationStore.getConversation(type, targetId, appKey);
        if (conversation != null) {
            // A null result is not cached, so a later getConversation for the same target still
            // answers null.
            conversations.put(key(type, targetId, appKey), conversation);
        }
        return conversation;
    }

    /** The conversations, newest message first. */
    public List<ConversationImpl> getAll() {
        List<ConversationImpl> all = new ArrayList<>(conversations.values());
        // The values are copied into a new list first, so sorting never touches the map. The
        // comparison puts the larger getLastMsgDate first.
        Collections.sort(all, (a, b) -> Long.compare(b.getLastMsgDate(), a.getLastMsgDate()));
        return all;
    }

    public void clear() {
        conversations.clear();
    }
}

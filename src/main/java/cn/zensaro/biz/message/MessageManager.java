/*
 * Turns message pushes from ConnectionManager into ChatMessages and posts MessageEvents through
 * EventDispatcher. For each push it parses the content by its contentType, makes sure the sender
 * is cached, then finds or creates the conversation. Next it adds the message, raises the unread
 * count, records the latest message in ConversationStore, and posts the event. receive runs on
 * ConnectionManager's single push thread, so a blocking sender fetch delays later pushes but not
 * replies.
 */
package cn.zensaro.biz.message;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

import cn.jpush.im.android.api.content.FileContent;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.content.VoiceContent;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.model.Message;
import cn.zensaro.biz.cache.ConversationCache;
import cn.zensaro.biz.cache.UserInfoCache;
import cn.zensaro.biz.conversation.ConversationStore;
import cn.zensaro.biz.group.ChatMessage;
import cn.zensaro.biz.group.ConversationImpl;
import cn.zensaro.biz.httptask.task.GetUserInfoTask;
import cn.zensaro.biz.net.proto.ImProtocol;
import cn.zensaro.common.event.EventDispatcher;
import cn.zensaro.common.json.JsonUtils;
import cn.zensaro.common.log.Logger;

/**
 * Hands received messages and stored event notices to the app as MessageEvents.
 */
public final class MessageManager {
    private static final String TAG = MessageManager.class.getSimpleName();
    private static final MessageManager INSTANCE = new MessageManager();

    public static MessageManager getInstance() {
        return INSTANCE;
    }

    /** Posts a stored event notice. The int and the String are not used. */
    public static void notifyEvent(int unused1, String unused2, Message message) {
        EventDispatcher.getInstance().post(new MessageEvent(message));
    }

    /** The IM layer shows no notifications of its own; the app builds them from MessageEvents. */
    public void updateNotification(Message message) {
        Logger.debug(TAG, "message changed: " + message.getServerMessageId());
    }

    /**
     * A message the server pushed: added to its conversation (created if new), counted unread, posted.
     * Its content is the JSON of a MessageContent, whose "contentType" names the class.
     */
    public void receive(ImProtocol.MessagePush push) {
        String json = push.getContent().toStringUtf8();
        MessageContent content = parseContent(json);
        if (content == null) {
            Logger.warn(TAG, "unsupported message content: " + json);
            return;
        }
        // Runs before the conversation and event exist, so listeners can already resolve the
        // sender's name. A failed fetch is only logged, and the message is still delivered.
        fetchSender(push.getFromUid());
        // targetGid 0 marks a single chat keyed by the sender's user name and app key. Otherwise
        // gid 1024 gives targetId "1024" with app key "".
        ConversationType type = push.getTargetGid() == 0 ? ConversationType.single : ConversationType.group;
        String targetId = type == ConversationType.single ? push.getFromUsername() : String.valueOf(push.getTargetGid());
        String appKey = type == ConversationType.single ? push.getFromAppkey() : "";
        ConversationImpl conversation = ConversationCache.getInstance().getConversation(type, targetId, appKey);
        if (conversation == null) {
            conversation = ConversationCache.getInstance().createConversation(type, targetId, appKey);
        }
        // createConversation may also return null; the push is then dropped.
        if (conversation == null) {
            Logger.warn(TAG, "no conversation for message " + push.getMsgId());
            return;
        }
        // The app key is taken from the conversation itself, which may differ from the one
        // computed above.
        ChatMessage message = new ChatMessage(type, targetId, conversation.getTargetAppKey(), content, push.getCtime(),
                push.getMsgId());
        message.setFromID(push.getFromUsername());
        // A retracted id gives no unread count and no event. Only retracted ids are refused, so
        // the same msgId pushed twice is counted twice.
        if (!conversation.addMessage(message)) {
            return;
        }
        // setUnReadMsgCnt touches only this object, unlike setUnReadMessageCnt.
        conversation.setUnReadMsgCnt(conversation.getUnReadMsgCnt() + 1);
        ConversationStore.updateLatestMessage(type, targetId, conversation.getTargetAppKey(), message);
        EventDispatcher.getInstance().post(new MessageEvent(message));
    }

    /** Caches the sender's info, so that the message and its conversation can name it. */
    private static void fetchSender(long uid) {
        // Uid 0 and users already in the cache cause no request.
        if (uid != 0 && UserInfoCache.getInstance().get(uid) == null) {
            try {
                new GetUserInfoTask(uid, null, false, false, false).fetch();
            } catch (IOException e) {
                Logger.warn(TAG, "sender " + uid + " unknown: " + e);
            }
        }
    }

    /**
     * The JSON is parsed twice: once as a JsonObject to read contentType, then whole into the
     * matching class. {"contentType":"voice",...} gives a VoiceContent. A missing key or unlisted
     * name gives null, which receive drops.
     */
    private static MessageContent parseContent(String json) {
        JsonElement contentType = JsonUtils.fromJson(json, JsonObject.class).get("contentType");
        if (contentType == null) {
            return null;
        }
        switch (contentType.getAsString()) {
            case "text":
                return JsonUtils.fromJson(json, TextContent.class);
            case "prompt":
                return JsonUtils.fromJson(json, PromptContent.class);
            case "image":
                return JsonUtils.fromJson(json, ImageContent.class);
            case "voice":
                return JsonUtils.fromJson(json, VoiceContent.class);
            case "file":
                return JsonUtils.fromJson(json, FileContent.class);
            default:
                return null;
        }
    }
}

/*
 * Public entry point of the IM layer: every call checks or sets shared static state (Config,
 * CurrentUser, ConversationCache) on the calling thread, then hands network work to a background
 * Bolts task. Results come back only through BasicCallback instances, never as return values. init
 * must run before login, because login refuses to start when ApiHelper.checkInitialized fails.
 * Sending a message takes two steps: a createSingle*Message call builds it and files it into the
 * cached single conversation, then sendMessage uploads any pending media and writes the send
 * command.
 */
package cn.jpush.im.android.api;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import bolts.Task;
import cn.jpush.im.android.api.content.FileContent;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.MediaContent;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.content.VoiceContent;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.api.options.RegisterOptionalUserInfo;
import cn.jpush.im.api.BasicCallback;
import cn.zensaro.biz.Config;
import cn.zensaro.biz.CurrentUser;
import cn.zensaro.biz.cache.ConversationCache;
import cn.zensaro.biz.cache.UserInfoCache;
import cn.zensaro.biz.command.LoginRequest;
import cn.zensaro.biz.command.MessageSendRequest;
import cn.zensaro.biz.conversation.ConversationStore;
import cn.zensaro.biz.dispatch.ApiHelper;
import cn.zensaro.biz.group.ChatMessage;
import cn.zensaro.biz.group.ConversationImpl;
import cn.zensaro.biz.httptask.task.JsonModels;
import cn.zensaro.biz.httptask.task.MediaUploadTask;
import cn.zensaro.biz.httptask.task.RegisterTask;
import cn.zensaro.biz.httptask.task.UpdateAvatarTask;
import cn.zensaro.biz.protocol.ConnectionManager;
import cn.zensaro.biz.storage.LocalDataCleaner;
import cn.zensaro.common.event.AccessorException;
import cn.zensaro.common.event.EventDispatcher;
import cn.zensaro.common.log.Logger;

/**
 * The IM API. The IM server is reached at Config.imHost (default 127.0.0.1), Config.imPort and Config.imHttpPort.
 * Callbacks run on the UI thread unless they ask otherwise (BasicCallback(false)).
 */
public final class JMessageClient {
    private static final String TAG = JMessageClient.class.getSimpleName();

    public static void setDebugMode(boolean enable) {
        Logger.setDebugMode(enable);
    }

    /**
     * Only the application context is stored, so the static Config.context never holds an
     * Activity. The display density is read once here and kept in Config.density.
     */
    public static void init(Context context) {
        Config.context = context.getApplicationContext();
        Config.density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Registers the receiver's event methods. A receiver the event scanner rejects is logged and left out.
     */
    public static void registerEventReceiver(Object receiver) {
        // The AccessorException is caught and logged, so a receiver the dispatcher rejects never
        // throws into the caller.
        try {
            EventDispatcher.getInstance().register(receiver);
        } catch (AccessorException e) {
            Logger.error(TAG, "event receiver not registered: " + e.getMessage());
        }
    }

    /**
     * Signs in (the socket is written off the calling thread). The callback gets 0, 801003 for an unknown user, 801004 for a wrong password, 871201 when the server
     * does not answer in time or 871300 on a transport error.
     */
    public static void login(String userName, String password, BasicCallback callback) {
        // When the layer is not initialized, the callback gets 871308 and no request is built.
        if (!ApiHelper.checkInitialized("login")) {
            ApiHelper.notifyCallback(callback, 871308, "");
            return;
        }
        // The request id and timeout are taken on the calling thread, before the hop to the
        // background executor.
        final LoginRequest request = new LoginRequest(userName, password, ConnectionManager.nextRequestId(),
                Config.imTimeout);
        // The socket write runs on BACKGROUND_EXECUTOR and the returned Task is dropped. The
        // outcome therefore reaches the app only through the callback.
        Task.call(() -> {
            request.send(callback);
            return null;
        }, Task.BACKGROUND_EXECUTOR);
    }

    /** Creates an account with the nickname of the options; the callback gets 0 or the server's error code. */
    public static void register(String userName, String password, RegisterOptionalUserInfo info,
                                BasicCallback callback) {
        // Null options give a null nickname; an empty RegisterOptionalUserInfo does the same.
        new RegisterTask(userName, password, info == null ? null : info.getNickname(), callback).execute();
    }

    /** Signs out: the session, its conversations and the connection end. Posts no event. */
    public static void logout() {
        LocalDataCleaner.clear();
        ConnectionManager.reset();
    }

    /** The signed-in user, or null. */
    public static UserInfo getMyInfo() {
        // With a null callback, a failed check notifies nobody, and the method simply returns
        // null.
        if (!ApiHelper.checkInitAndUid("getMyInfo", null)) {
            return null;
        }
        return UserInfoCache.getInstance().get(CurrentUser.getUid());
    }

    /** Uploads the picture and makes it the signed-in user's avatar; the callback may be null. */
    public static void updateUserAvatar(File avatar, BasicCallback callback) {
        // The upload task starts only after ApiHelper.checkSessionAndUid passes; the callback is
        // passed to that check as well.
        if (ApiHelper.checkSessionAndUid("updateUserAvatar", callback)) {
            new UpdateAvatarTask(avatar, callback).execute();
        }
    }

    /**
     * Sums the unread counters of every cached conversation. An empty cache yields 0, for example
     * counts 3 and 2 give 5.
     */
    public static int getAllUnReadMsgCount() {
        int count = 0;
        for (ConversationImpl conversation : ConversationCache.getInstance().getAll()) {
            count += conversation.getUnReadMsgCnt();
        }
        return count;
    }

    /** The conversations of this session, newest message first. */
    public static List<Conversation> getConversationList() {
        // The result is a fresh copy, so changes the caller makes to the list never touch the
        // cache.
        return new ArrayList<Conversation>(ConversationCache.getInstance().getAll());
    }

    /** The single conversation with the user, or null; an empty app key means the app's own. */
    public static Conversation getSingleConversation(String userName, String appKey) {
        return ConversationCache.getInstance().getSingleConversation(userName, appKey);
    }

    /** Marks the single conversation with the user (of the app's own key) read. */
    public static void enterSingleConversation(String userName) {
        // Only the conversation under the app's own key is looked up here. If none exists, nothing
        // happens and none is created.
        ConversationImpl conversation = ConversationCache.getInstance().getSingleConversation(userName, "");
        if (conversation != null) {
            conversation.setUnReadMessageCnt(0);
        }
    }

    /**
     * FileNotFoundException in the file variants below comes from the MediaContent constructor. It
     * is thrown before any conversation is looked up or created.
     */
    public static Message createSingleTextMessage(String userName, String appKey, String text) {
        return createSingleMessage(userName, appKey, new TextContent(text));
    }

    public static Message createSingleImageMessage(String userName, String appKey, File image)
            throws FileNotFoundException {
        return createSingleMessage(userName, appKey, new ImageContent(image));
    }

    public static Message createSingleVoiceMessage(String userName, String appKey, File voice, int duration)
            throws FileNotFoundException {
        return createSingleMessage(userName, appKey, new VoiceContent(voice, duration));
    }

    public static Message createSingleFileMessage(String userName, String appKey, File file, String fileName)
            throws FileNotFoundException {
        return createSingleMessage(userName, appKey, new FileContent(file, fileName));
    }

    /**
     * A message to the user, added to the single conversation (created when new); null when not signed in.
     */
    private static Message createSingleMessage(String userName, String appKey, MessageContent content) {
        // Looks up the conversation first and creates it only when it is missing, so repeated
        // calls for the same user share one conversation.
        ConversationCache cache = ConversationCache.getInstance();
        ConversationImpl conversation = cache.getSingleConversation(userName, appKey);
        if (conversation == null) {
            conversation = cache.createConversation(ConversationType.single, userName, appKey);
        }
        // Checked a second time because createConversation can itself return null.
        if (conversation == null) {
            return null;
        }
        UserInfo me = getMyInfo();
        // Uses the conversation's resolved target app key rather than the appKey argument, so the
        // message, the conversation and the store entry agree. The sender name is null when
        // getMyInfo returns null.
        ChatMessage message = new ChatMessage(ConversationType.single, userName, conversation.getTargetAppKey(), content,
                ApiHelper.computeServerTime(), me == null ? null : me.getUserName());
        // The message joins the in-memory conversation first, and then the persisted
        // latest-message record is updated to match.
        conversation.addMessage(message);
        ConversationStore.updateLatestMessage(ConversationType.single, userName, conversation.getTargetAppKey(), message);
        return message;
    }

    /**
     * Sends the message (its file uploaded first) with cmd 47; the result goes to the callback set with
     * Message.setOnSendCompleteCallback: 0, the server's code, 871201 on timeout or 871300 on a transport error.
     */
    public static void sendMessage(Message message) {
        // Only ChatMessage instances, such as those built by createSingleMessage, can be sent; any
        // other Message fails this cast.
        final ChatMessage chatMessage = (ChatMessage) message;
        // The status is set synchronously, so the UI sees send_going before the background task
        // starts.
        chatMessage.setStatus(MessageStatus.send_going);
        Task.call(() -> {
            MessageContent content = chatMessage.getContent();
            // The upload happens only while the mediaID is null. A message whose earlier upload
            // succeeded keeps its mediaID, so a resend skips straight to the send command.
            if (content instanceof MediaContent && ((MediaContent) content).getMediaID() == null) {
                MediaContent media = (MediaContent) content;
                try {
                    JsonModels.MediaEntity uploaded = MediaUploadTask.upload(new File(media.getLocalPath()),
                            chatMessage.getContentType().toString());
                    media.setMediaID(uploaded.mediaId, uploaded.crc32);
                } catch (IOException e) {
                    chatMessage.setStatus(MessageStatus.send_fail);
                    ApiHelper.finishCallbacks(chatMessage.getTargetID(), chatMessage.getTargetAppKey(),
                            chatMessage.getTargetType(), chatMessage.getId(), 871300, e.toString());
                    return null;
                }
            }
            // toJson runs after setMediaID, so the JSON carries the uploaded mediaID. The request
            // holds the message itself and gets no callback of its own.
            new MessageSendRequest(chatMessage.getId(), chatMessage.toJson(), ConnectionManager.nextRequestId(),
                    Config.imTimeout, chatMessage).send(null);
            return null;
        }, Task.BACKGROUND_EXECUTOR);
    }
}

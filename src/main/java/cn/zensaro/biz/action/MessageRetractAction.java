/*
 * Replaces a retracted chat message with a prompt and notifies listeners. dispatch decides whose
 * conversation to search and resolves both the operator and that user from the user cache,
 * fetching the latter over the network when it is not cached, then calls retractMessage.
 * retractMessage finds the single or group conversation and swaps the message content for a
 * retract prompt. It then posts a retract event, refreshes the notification and the stored latest
 * message when the retracted one was the latest, and finally tells the conversation the message
 * was retracted.
 */
package cn.zensaro.biz.action;

import cn.zensaro.biz.CurrentUser;
import cn.zensaro.biz.cache.ConversationCache;
import cn.zensaro.biz.cache.UserInfoCache;
import cn.zensaro.biz.conversation.ConversationStore;
import cn.zensaro.biz.httptask.task.GetUserInfoTask;
import cn.zensaro.biz.message.MessageManager;
import cn.zensaro.biz.group.ChatMessage;
import cn.zensaro.biz.group.ConversationImpl;
import cn.zensaro.biz.group.UserEntity;
import cn.zensaro.biz.net.proto.ImProtocol.ActionRequest;
import cn.zensaro.common.event.EventDispatcher;
import cn.zensaro.common.log.Logger;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.event.MessageRetractEvent;
import cn.jpush.im.android.api.model.UserInfo;

import java.util.List;

public class MessageRetractAction extends GroupEventHandler {
  private static final String[] strings = {decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
  private static final String TAG = MessageRetractAction.class.getSimpleName();

  public MessageRetractAction(ActionRequest data) {
    super(data);
  }

  // XOR-decodes an obfuscated string literal.
  private static String decode(String text) {
    char[] key = {80, 95, 41, 109, 17};
    char[] chars = text.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      chars[i] ^= key[i % 5];
    }
    return new String(chars).intern();
  }

  final void retractMessage(final UserEntity operatorInfo, final UserEntity subUserInfo) {
    long conversationId = context.getTargetGid();
    long serverid = context.getMsgId();
    ConversationImpl conversation;
    // A target group ID of 0 means a one-to-one chat, which is found by the other user's name and
    // app key.
    if (conversationId == 0) {
      conversation = ConversationCache.getInstance().getSingleConversation(
          subUserInfo.getUserName(), subUserInfo.getAppKey());
    } else {
      conversation = ConversationCache.getInstance().getGroupConversation(conversationId);
    }

    if (conversation == null) {
      Logger.error(TAG, strings[2]);
      return;
    }

    final ChatMessage message = (ChatMessage) conversation.getMessage(serverid);
    if (message != null) {
      // The prompt names the operator when someone other than the current user retracted the
      // message; a retract by the current user uses a fixed text.
      String promptText = CurrentUser.getUid() != context.getFromUid() ?
          new StringBuilder(operatorInfo.getDisplayName(true)).append(strings[4]).toString() : strings[3];
      final PromptContent promptContent = new PromptContent(promptText, PromptContent.PromptType.message_retract);
      Logger.info(TAG, new StringBuilder(strings[5]).append(promptContent.getPromptText()).toString());
      conversation.updateMessageContent(message, promptContent);
      EventDispatcher.getInstance().post(new MessageRetractEvent(conversation, message));
      if (serverid == conversation.getLatestMessage().getServerMessageId()) {
        MessageManager.getInstance().updateNotification(message);
        ConversationStore.updateLatestMessage(conversation.getType(), conversation.getTargetId(), conversation.getTargetAppKey(), message);
      }
    } else {
      Logger.info(TAG, strings[1]);
    }
    // Runs even when the message is not stored locally, so the conversation still records the
    // retract with the request's creation time.
    conversation.onMessageRetracted(serverid, context.getCtime());
  }

  @Override
  protected final void dispatch() {
    long operatorId = context.getFromUid();

    long subUserId;
    List<Long> subIds = context.getToUidList();
    // When the current user is the operator, the conversation partner is the first target user;
    // otherwise the partner is the operator. For example, a retract sent by user 5 to the current
    // user is looked up under user 5.
    if (operatorId == CurrentUser.getUid() && (subIds != null && !subIds.isEmpty())) {
      subUserId = subIds.get(0);
    } else {
      subUserId = operatorId;
    }
    final UserEntity operatorInfo = UserInfoCache.getInstance().get(operatorId);
    final UserEntity subUserInfo = UserInfoCache.getInstance().get(subUserId);

    if (subUserInfo == null) {
      Logger.warn(TAG, strings[0]);
      new GetUserInfoTask(subUserId, new GetUserInfoCallback() {
        @Override
        public void gotResult(int responseCode, String responseMessage, UserInfo info) {
          if (responseCode == 0 && info != null) {
            retractMessage(operatorInfo != null ? operatorInfo : (UserEntity) info, (UserEntity) info);
          }
        }
      }, false, false, true).execute();
    } else {
      retractMessage(operatorInfo, subUserInfo);
    }
  }
}

package cn.zensaro.biz.group;

/**
 * The conversation of a chat room.
 */
public class ChatRoomConversation extends ConversationImpl {
}

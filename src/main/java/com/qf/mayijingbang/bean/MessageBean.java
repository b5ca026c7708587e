/*
 * One page of feedback replies, with its own code field instead of BaseBean's; messageList stays
 * null when the key is missing, and each entry holds the user's text, the reply and its time as
 * strings, which MessageAdapter shows.
 */
package com.qf.mayijingbang.bean;

import java.util.List;

/**
 * Answer of /api/user/feedback/message: one page of replies to the user's feedback.
 */
public class MessageBean {

    private int code;
    private List<MessageListBean> messageList;

    public int getCode() {
        return code;
    }

    public List<MessageListBean> getMessageList() {
        return messageList;
    }

    public static class MessageListBean {

        private String content;
        private String reply;
        private String time;

        public String getContent() {
            return content;
        }

        public String getReply() {
            return reply;
        }

        public String getTime() {
            return time;
        }
    }
}

/*
 * Binds each reply to the user's feedback into an item_message row through LoadMoreAdapter,
 * filling three text views from one MessageListBean: the user's feedback text, the reply and its
 * time.
 */
package com.qf.mayijingbang.adapter;

import android.view.View;
import android.widget.TextView;

import com.qf.mayijingbang.R;
import com.qf.mayijingbang.bean.MessageBean;

import java.util.List;

/**
 * Rows of feedback-reply messages: content, time.
 */
public class MessageAdapter extends LoadMoreAdapter<MessageBean.MessageListBean> {

    public MessageAdapter(List<MessageBean.MessageListBean> data) {
        super(R.layout.item_message, data);
    }

    /**
     * Views are looked up again on every bind rather than cached in a holder; a null field from
     * the answer shows as empty text.
     */
    @Override
    protected void bind(View itemView, MessageBean.MessageListBean item) {
        ((TextView) itemView.findViewById(R.id.tv_message_content)).setText(item.getContent());
        ((TextView) itemView.findViewById(R.id.tv_message_reply)).setText(item.getReply());
        ((TextView) itemView.findViewById(R.id.tv_message_time)).setText(item.getTime());
    }
}

/*
 * Fills one item_notification row per system notification through LoadMoreAdapter, setting the
 * title, content and time of a NotificationBean.ListBean into three text views.
 */
package com.qf.mayijingbang.adapter;

import android.view.View;
import android.widget.TextView;

import com.qf.mayijingbang.R;
import com.qf.mayijingbang.bean.NotificationBean;

import java.util.List;

/**
 * Rows of system notifications: title, content, time.
 */
public class NotificationAdapter extends LoadMoreAdapter<NotificationBean.ListBean> {

    public NotificationAdapter(List<NotificationBean.ListBean> data) {
        super(R.layout.item_notification, data);
    }

    /**
     * Views are found again on each bind; a null title, content or time leaves that text view
     * empty, since TextView shows null as empty text.
     */
    @Override
    protected void bind(View itemView, NotificationBean.ListBean item) {
        ((TextView) itemView.findViewById(R.id.tv_notification_title)).setText(item.getTitle());
        ((TextView) itemView.findViewById(R.id.tv_notification_content)).setText(item.getContent());
        ((TextView) itemView.findViewById(R.id.tv_notification_time)).setText(item.getTime());
    }
}

/*
 * A page of notifications with a code and a list, each entry a title, content and time string that
 * NotificationAdapter binds; list is null when the answer lacks it.
 */
package com.qf.mayijingbang.bean;

import java.util.List;

/**
 * Answer of /app/home/push/list: one page of system notifications.
 */
public class NotificationBean {

    private int code;
    private List<ListBean> list;

    public int getCode() {
        return code;
    }

    public List<ListBean> getList() {
        return list;
    }

    public static class ListBean {

        private String title;
        private String content;
        private String time;

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public String getTime() {
            return time;
        }
    }
}

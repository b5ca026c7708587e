/*
 * Parsed form of the URL list; each entry wraps a single url string, and list is null if the
 * script returned no list key.
 */
package com.qf.mayijingbang.bean;

import java.util.List;

/**
 * The list of URLs a page returns from its script appUrlArr().
 */
public class UrlBean {

    private List<ListBean> list;

    public List<ListBean> getList() {
        return list;
    }

    public static class ListBean {

        private String url;

        public String getUrl() {
            return url;
        }
    }
}

/*
 * Picture backed by a URL string; its resource id is never assigned, so loadResId always returns
 * 0.
 */
package com.qf.mayijingbang.show_picture;

/**
 * 图片的地址及显示类
 */
public class UrlPictureItem extends PictureItem {

    private String url;
    private int resId;

    public UrlPictureItem(String url) {
        this.url = url;
    }

    @Override
    public int loadResId() {
        return resId;
    }

    @Override
    public String loadUrl() {
        return url;
    }
}

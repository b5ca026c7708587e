// Stand-in for Matisse's com.zhihu.matisse.internal.entity.Item (not served here): one media file
// offered by the picker.
package com.zhihu.matisse.internal.entity;

import android.net.Uri;

public class Item {
    public final String mimeType;
    public final long size;
    public final String path;
    private final Uri uri;

    public Item(Uri uri, String mimeType, long size, String path) {
        this.uri = uri;
        this.mimeType = mimeType;
        this.size = size;
        this.path = path;
    }

    public Uri getContentUri() {
        return uri;
    }

    public boolean isVideo() {
        return mimeType != null && mimeType.startsWith("video/");
    }

    public boolean isGif() {
        return "image/gif".equals(mimeType);
    }
}

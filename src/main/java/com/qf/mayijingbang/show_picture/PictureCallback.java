/*
 * Lets the picture grid report add, remove and preview requests to its owner, each with a count
 * the adapter derives from maxCount.
 */
package com.qf.mayijingbang.show_picture;

import java.util.List;

/**
 * 图片添加、删除和预览的回调接口
 */
public interface PictureCallback {

    void onAddPicture(int num);

    void onPictureRemoved(int position, int num);

    void onPicturePreview(List<PictureItem> items, int position, int num);
}

/*
 * Carries a cell's adapter position from a view holder click to the adapter.
 */
package com.qf.mayijingbang.show_picture;

/**
 * 图片的点击事件监听器
 */
public interface PictureClickListener {

    void onItemClick(int position);

    void onItemDelete(int position);
}

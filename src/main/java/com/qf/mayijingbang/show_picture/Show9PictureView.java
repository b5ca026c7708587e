/*
 * A RecyclerView grid of picture items whose list is owned here and shared with the adapter built
 * in init(). Callers set the loader, callback, animation, column count, limit and thumb size
 * first, then call init(), which hands those values to a new PictureAdapter and a grid layout
 * manager; changing them after init() does not reach the adapter. setNewData and addData edit the
 * shared list and, once an adapter exists, redraw it.
 */
package com.qf.mayijingbang.show_picture;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import com.qf.mayijingbang.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 九宫格图片控件：图片网格加一个"+"格，可删除，有数量上限
 */
public class Show9PictureView extends RecyclerView {

    /**
     * Passed by reference to the adapter, so deletions made there and edits made here change the
     * same list.
     */
    private final List<PictureItem> data = new ArrayList<>();// 图片数据
    private ImageLoader imageLoader;// 图片加载器
    private PictureCallback callback;// 回调接口
    private PictureAdapter adapter;
    private boolean showAnim;// 删除时是否有动画
    private int oneLineShowNum = 3;// 每行显示的数量
    private int maxNum = 9;// 最大图片数量
    private int picSize;// 缩略图大小

    public Show9PictureView(Context context) {
        super(context);
    }

    public Show9PictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Show9PictureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageLoaderInterface(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    /**
     * Replaces the contents in place rather than swapping the list, so the adapter keeps seeing
     * it; unlike addData, no limit is applied here.
     */
    public void setNewData(List<? extends PictureItem> items) {
        data.clear();
        data.addAll(items);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setShowAnim(boolean showAnim) {
        this.showAnim = showAnim;
    }

    public void setOneLineShowNum(int oneLineShowNum) {
        this.oneLineShowNum = oneLineShowNum;
    }

    public void setMaxNum(int maxNum) {
        this.maxNum = maxNum;
    }

    /**
     * 缩略图大小（px），须在 init() 之前设置
     */
    public void setPicSize(int picSize) {
        this.picSize = picSize;
    }

    public void setPickerListener(PictureCallback callback) {
        this.callback = callback;
    }

    /**
     * 设置完上面的属性后调用，创建适配器
     */
    public void init() {
        adapter = new PictureAdapter(maxNum, getContext(), data, imageLoader, callback);
        adapter.setThumbSize(picSize);
        adapter.setAnimated(showAnim);
        adapter.setAddIconRes(R.drawable.ic_picture_add);
        adapter.setDeleteMode(true);
        adapter.setDeleteIconRes(R.drawable.ic_picture_delete);
        setLayoutManager(new MyGridLayoutManager(getContext(), oneLineShowNum));
        setAdapter(adapter);
    }

    /**
     * 当前的图片列表（控件自己的列表，删除会直接反映在这里）
     */
    public List<PictureItem> getDataList() {
        return data;
    }

    public void addData(PictureItem item) {
        // With the default limit of 9, a tenth item is dropped without any notice.
        if (data.size() >= maxNum) {
            return;
        }
        data.add(item);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}

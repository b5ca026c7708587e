package com.qf.mayijingbang.show_picture;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.qf.mayijingbang.R;

import java.util.List;

public class PictureAdapter extends RecyclerView.Adapter<PictureAdapter.PictureViewHolder> implements PictureClickListener {

    private int maxCount;// 最大图片数量
    private Context context;// 上下文对象
    private List<PictureItem> items;// addItem数据
    public ImageLoader imageLoader;// 图片加载器
    private PictureCallback callback;// 回调接口
    /**
     * This field is static, so setting it on one adapter affects all of them. Only holders created
     * afterwards use the new size.
     */
    private static int thumbSize;// 缩略图大小

    private boolean deleteMode;// 是否有删除按钮
    private int addIconRes;// 添加按钮的资源id
    private int deleteIconRes;// 删除按钮的资源id
    private boolean animated;// 是否有动画

    /**
     * @param maxCount 最大数量
     * @param context 上下文
     * @param items 数据
     * @param imageLoader 图片加载器
     * @param callback 回调接口
     */
    public PictureAdapter(int maxCount, Context context, List<PictureItem> items, ImageLoader imageLoader, PictureCallback callback) {
        this.maxCount = maxCount;
        this.context = context;
        // The caller's list is stored as is, and onItemDelete removes entries from it directly.
        this.items = items;
        this.imageLoader = imageLoader;
        this.callback = callback;
    }

    //以下都是对一些属性的设置

    /**
     * 开关是否显示删除条目的按钮
     * Enabled/Disabled remove picture button
     */
    public void setDeleteMode(boolean remove) {
        deleteMode = remove;
    }

    /**
     * Set the add picture button icon resource ID
     *
     * @param resId resource ID
     */
    public void setAddIconRes(int resId) {
        addIconRes = resId;
    }

    /**
     * Set the remove picture button icon resource ID
     *
     * @param resId resource ID
     */
    public void setDeleteIconRes(int resId) {
        deleteIconRes = resId;
    }

    /**
     * 设置缩略图的尺寸
     * Set the PictureView width and height.
     */
    public void setThumbSize(int thumbSize) {
        PictureAdapter.thumbSize = thumbSize;
    }

    @Override
    public int getItemCount() {
        // One extra slot is added for the add button while below maxCount. With maxCount 9, 3
        // items give 4 rows and 9 items give 9 rows.
        return items.size() < maxCount ? items.size() + 1 : items.size();
    }

    /**
     * Set to indicate whether to set the delete, show animation
     *
     * @param animated Whether to add the delete show animation
     */
    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    @Override
    public void onItemDelete(int position) {
        items.remove(position);
        if (animated) {
            notifyItemRemoved(position);

            //因为添加按钮相应等位置不会变化，所以会显示原有位置的状态,重新刷新一次
            //Because add button response and other position will not be change,So the view will be show the original position of the state.We will notify the view to change it state.
            if (items.size() - 1 >= 0 && items.get(items.size() - 1) == null) {
                notifyItemChanged(items.size() - 1);
            } else if (items.size() - 1 == 0) {
                notifyItemChanged(0);
            }
        } else {
            notifyDataSetChanged();
        }
        // num is the remaining capacity. With maxCount 9 and 5 items left, it is 4.
        callback.onPictureRemoved(position, maxCount - items.size());
    }

    @Override
    public PictureAdapter.PictureViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        FrameLayout layout = new FrameLayout(context);
        PictureViewHolder holder = new PictureViewHolder(layout, imageLoader, this);
        // The image is added first so the delete button draws over it.
        layout.addView(holder.imageView);
        layout.addView(holder.deleteButton);
        return holder;
    }

    @Override
    public void onBindViewHolder(PictureViewHolder holder, int position) {
        //是添加按钮项
        //Show add picture button
        if (items.size() == 0 || items.size() == position) {
            imageLoader.displayImage(context, addIconRes, holder.imageView);

            holder.deleteButton.setVisibility(View.GONE);
        } else {
            //从url或者本地资源获取图片
            if (items.get(position).getUrl() != null && !"".equals(items.get(position).getUrl())) {
                imageLoader.displayImage(context, items.get(position).getUrl(), holder.imageView);
            } else {
                imageLoader.displayImage(context, items.get(position).getResId(), holder.imageView);
            }

            if (deleteMode) {
                //显示删除按钮
                //Show the remove picture button
                holder.deleteButton.setVisibility(View.VISIBLE);
                //设置删除按钮的图片
                holder.deleteButton.setImageResource(deleteIconRes);
            } else {
                //隐藏删除按钮
                //Hide delete button
                holder.deleteButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        if (position == items.size()) {
            //点击了"+"按钮
            //Click the add picture button
            if (callback != null) {
                // Here position equals items.size(). With maxCount 9 and 3 items, num is 6.
                callback.onAddPicture(maxCount - position);
            }
        } else {
            if (callback != null) {
                //点击图片
                //Click the picture
                int num = maxCount > items.size() ? (maxCount - items.size()) : items.get(maxCount - 1) != null ? 0 : 1;
                callback.onPicturePreview(items, position, num);
            }
        }
    }

    public static class PictureViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public View imageView;
        private PictureClickListener clickListener;
        public ImageView deleteButton;

        public PictureViewHolder(View itemView, ImageLoader imageLoader, PictureClickListener clickListener) {
            super(itemView);
            this.clickListener = clickListener;
            //创建图片View,并设置大小
            //Create imageView and set size for the imageView
            imageView = imageLoader.createImageView(itemView.getContext());
            // The size is read from the static thumbSize at creation. It is 0 if setThumbSize was
            // never called.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(thumbSize, thumbSize);
            params.gravity = Gravity.CENTER;
            params.setMargins(10, 10, 10, 10);
            imageView.setLayoutParams(params);
            //创建删除按钮
            //Create remove picture button icon
            deleteButton = new ImageView(itemView.getContext());
            FrameLayout.LayoutParams removeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            removeParams.gravity = Gravity.RIGHT | Gravity.TOP;
            deleteButton.setPadding(0, 10, 10, 0);
            deleteButton.setLayoutParams(removeParams);
            // These ids let onClick tell the image apart from the delete button.
            imageView.setId(R.id.item_view_id);
            deleteButton.setId(R.id.item_remove_id);
            imageView.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.item_view_id:
                    clickListener.onItemClick(getLayoutPosition());
                    break;
                case R.id.item_remove_id:
                    clickListener.onItemDelete(getLayoutPosition());
                    break;
            }
        }
    }
}

/*
 * Displays pictures in an ImageView. Strings are loaded as a URL or path through Glide with center
 * cropping, while integers are set directly as drawable resources.
 */
package com.qf.mayijingbang.show_picture;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.RequestBuilder;

/**
 * 图片加载的方法，添加适配器时候用
 */
public class GlideImageLoader extends BaseImageLoader {

    @Override
    public void displayImage(Context context, String url, ImageView imageView) {
        RequestBuilder<Drawable> requestBuilder = com.bumptech.glide.Glide.with(context).load(url);
        // centerCrop fills the view's bounds and trims the overflow instead of leaving empty
        // bands.
        requestBuilder.apply(new com.bumptech.glide.request.RequestOptions()
                .centerCrop());
        requestBuilder.into(imageView);
    }

    @Override
    public void displayImage(Context context, Integer resId, ImageView imageView) {
        imageView.setImageResource(resId);
    }

}

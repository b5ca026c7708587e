/*
 * Makes a plain ImageView, created through createImageView, the view each subclass loads images
 * into.
 */
package com.qf.mayijingbang.show_picture;

import android.content.Context;
import android.widget.ImageView;

public abstract class BaseImageLoader implements ImageLoader<ImageView> {

    @Override
    public ImageView createImageView(Context context) {
        return new ImageView(context);
    }
}

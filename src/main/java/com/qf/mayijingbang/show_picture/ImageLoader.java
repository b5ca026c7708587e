/*
 * An implementation both creates the image view and fills it from a URL or a resource id, so the
 * view type T is chosen by the implementation.
 */
package com.qf.mayijingbang.show_picture;

import android.content.Context;
import android.view.View;

import java.io.Serializable;

/**
 * Because this extends Serializable, implementations should hold only serializable fields.
 */
public interface ImageLoader<T extends View> extends Serializable {

    void displayImage(Context context, String url, T imageView);

    void displayImage(Context context, Integer resId, T imageView);

    T createImageView(Context context);

}

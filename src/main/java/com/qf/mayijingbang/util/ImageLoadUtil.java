/*
 * Forwards a URL or File to Glide, which loads it off the main thread and binds it to the given
 * view; the calls must come from the main thread.
 */
package com.qf.mayijingbang.util;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;

/**
 * Loads an image from a URL or a file into a view (Glide).
 */
public class ImageLoadUtil {

    public static void loadUrl(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }

    public static void loadFile(Context context, File file, ImageView imageView) {
        Glide.with(context).load(file).into(imageView);
    }
}

/*
 * Supplies Matisse with image loading through Glide. Thumbnails load as square, center-cropped
 * bitmaps of the requested size with a placeholder, and full images load at high priority, fitted
 * inside the given bounds.
 */
package com.qf.mayijingbang.imagepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestOptions;
import com.zhihu.matisse.engine.ImageEngine;

public class GlideImageEngine implements ImageEngine {

    @Override
    public void loadThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        RequestBuilder<Bitmap> request=Glide.with(context).asBitmap();
        request.load(uri);
        request.apply(new RequestOptions().override(resize,resize).placeholder(placeholder).centerCrop());
        request.into(imageView);
    }

    @Override
    public void loadGifThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        // GIF thumbnails go through asBitmap like other thumbnails, so the grid shows a still
        // image instead of an animation.
        RequestBuilder<Bitmap> request=Glide.with(context).asBitmap();
        request.load(uri);
        request.apply(new RequestOptions().override(resize,resize).placeholder(placeholder).centerCrop());
        request.into(imageView);
    }

    @Override
    public void loadGifImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        // asGif decodes an animated GifDrawable, and fitCenter scales it to fit within resizeX by
        // resizeY while keeping its proportions.
        RequestBuilder<GifDrawable> request=Glide.with(context).asGif();
        request.load(uri);
        request.apply(new RequestOptions().override(resizeX,resizeY).priority(Priority.HIGH).fitCenter());
        request.into(imageView);

    }

    @Override
    public void loadImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        // Loaded as a plain Drawable, so Glide chooses the decoder from the data.
        RequestBuilder<Drawable> request=Glide.with(context).load(uri);
        request.apply(new RequestOptions().override(resizeX,resizeY).priority(Priority.HIGH).fitCenter());
        request.into(imageView);
    }
}

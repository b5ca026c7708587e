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
        RequestBuilder<Bitmap> dj=Glide.with(context).asBitmap();
        dj.load(uri);
        dj.apply(new RequestOptions().override(resize,resize).placeholder(placeholder).centerCrop());
        dj.into(imageView);
    }

    @Override
    public void loadGifThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        RequestBuilder<Bitmap> dj=Glide.with(context).asBitmap();
        dj.load(uri);
        dj.apply(new RequestOptions().override(resize,resize).placeholder(placeholder).centerCrop());
        dj.into(imageView);
    }

    @Override
    public void loadGifImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        RequestBuilder<GifDrawable> dj=Glide.with(context).asGif();
        dj.load(uri);
        dj.apply(new RequestOptions().override(resizeX,resizeY).priority(Priority.HIGH).fitCenter());
        dj.into(imageView);

    }

    @Override
    public void loadImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        RequestBuilder<Drawable> dj=Glide.with(context).load(uri);
        dj.apply(new RequestOptions().override(resizeX,resizeY).priority(Priority.HIGH).fitCenter());
        dj.into(imageView);
    }
}

/*
 * Adapts Glide to the chat UI's ImageLoader. Avatars are picked by the side string, message images
 * are decoded as bitmaps and sized by ScaledBitmapTarget against this loader's bounds, and video
 * covers come from a single frame. The activity reference supplies the avatar paths and the
 * context for each request.
 */
package com.qf.mayijingbang.chat;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import cn.jiguang.imui.R;
import cn.jiguang.imui.commons.ImageLoader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

class GlideImageLoader implements ImageLoader {

    final Chat2Activity activity;
    /**
     * Pixel bounds given by initMessageList: both maxima come from 200 dp and both minima from 60
     * dp.
     */
    final float maxWidth;
    final float minHeight;
    final float minWidth;
    final float maxHeight;

    GlideImageLoader(Chat2Activity activity, float maxWidth, float minHeight, float minWidth, float maxHeight) {
        this.activity = activity;
        this.maxWidth = maxWidth;
        this.minHeight = minHeight;
        this.minWidth = minWidth;
        this.maxHeight = maxHeight;
    }

    @Override
    public void loadAvatarImage(ImageView avatarImageView, String string) {
        // "left" loads the other user's avatar and "right" the signed-in user's; any other value
        // leaves the view as it is. Only the right side sets an error drawable.
        if (string.equals("left")) {
            RequestBuilder<Drawable> builder = Glide.with(activity)
                    .load(activity.targetAvatarFile);
            RequestOptions options = new RequestOptions()
                    .placeholder(2131230956);
            builder.apply(options);
            builder.into(avatarImageView);
        } else if (string.equals("right")) {

            RequestBuilder<Drawable> builder = Glide.with(activity)
                    .load(activity.myAvatarFile);
            RequestOptions options = new RequestOptions()
                    .placeholder(2131230956)
                    .error(R.drawable.aurora_headicon_default);
            builder.apply(options);
            builder.into(avatarImageView);
        }
    }

    @Override
    public void loadImage(ImageView imageView, String string) {
        // Loads with the application context, so the request follows the application's lifecycle
        // rather than the activity's; ScaledBitmapTarget then sets the view size.
        RequestBuilder<Bitmap> builder = Glide.with(activity.getApplicationContext())
                .asBitmap()
                .load(string);
        RequestOptions options = new RequestOptions()
                .fitCenter()
                .placeholder(cn.jiguang.imui.chatinput.R.drawable.aurora_picture_not_found);
        builder.apply(options);
        builder.into(new ScaledBitmapTarget(GlideImageLoader.this, imageView));
    }

    @Override
    public void loadVideo(ImageView imageCover, String uri) {
        RequestBuilder<Bitmap> builder = Glide.with(activity.getApplicationContext())
                .asBitmap()
                .load(uri);
        // Glide's frame time is in microseconds, so the cover is the frame at one second,
        // requested at a target size of 200 by 400 pixels.
        RequestOptions options = new RequestOptions()
                .frame(1000000L)
                .override(200, 400);
        builder.apply(options);
        builder.into(imageCover);
    }

}

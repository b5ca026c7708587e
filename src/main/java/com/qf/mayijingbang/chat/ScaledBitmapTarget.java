/*
 * Receives a decoded message image and works out a display size inside the loader's minimum and
 * maximum bounds. It then resizes the ImageView's layout to that size and shows a copy of the
 * bitmap scaled to match. Wider images are fitted by width, and taller or square ones by height.
 */
package com.qf.mayijingbang.chat;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

class ScaledBitmapTarget extends SimpleTarget<Bitmap> {

    final GlideImageLoader imageLoader;
    final ImageView imageView;

    ScaledBitmapTarget(GlideImageLoader imageLoader, ImageView imageView) {
        this.imageLoader = imageLoader;
        this.imageView = imageView;
    }

    @Override
    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
        int width = resource.getWidth();
        int height = resource.getHeight();

        float newWidth, newHeight;

        // With bounds of 180 and 600, 1200x800 shrinks to 600x400. 1200x200 would get height 100,
        // which is raised to the minimum to give 600x180, and 100x50 grows to 180x90.
        if (width > height) {
            newWidth = (float) width;
            if (newWidth > this.imageLoader.maxWidth) {
                newHeight = this.imageLoader.maxWidth / newWidth * (float) height;
                if (newHeight > this.imageLoader.minHeight) {
                    newHeight = newHeight;
                } else {
                    newHeight = this.imageLoader.minHeight;
                }
                newWidth = this.imageLoader.maxWidth;
            } else if (newWidth < this.imageLoader.minWidth) {
                newHeight = this.imageLoader.minWidth / newWidth * height;
                if (newHeight < this.imageLoader.maxHeight) {
                    newHeight = newHeight;
                } else {
                    newHeight = this.imageLoader.maxHeight;
                }
                newWidth = this.imageLoader.minWidth;
            } else {
                // aspect ratio capped at 3, width is kept: 500x200 stays 500x200 and 550x150
                // becomes 550x183.
                float ratio = (float) width / height;
                if (ratio > 3.0f) {
                    ratio = 3.0f;
                }
                newHeight = width / ratio;
            }
        } else {
            // Taller or square images: 400x1200 becomes 200x600, 50x100 grows to 90x180, and
            // 100x100 becomes 180x180. 100x500 is within range, so it keeps its height with the
            // ratio capped at 3 and gets width 166.67.
            newHeight = (float) height;
            if (newHeight > this.imageLoader.maxHeight) {
                newWidth = this.imageLoader.maxHeight / newHeight * width;
                if (newWidth > this.imageLoader.minWidth) {
                    newWidth = newWidth;
                } else {
                    newWidth = this.imageLoader.minWidth;
                }
                newHeight = this.imageLoader.maxHeight;
            } else if (newHeight < this.imageLoader.minHeight) {
                newWidth = this.imageLoader.minHeight / newHeight * width;
                if (newWidth < this.imageLoader.maxWidth) {
                    newWidth = newWidth;
                } else {
                    newWidth = this.imageLoader.maxWidth;
                }
                newHeight = this.imageLoader.minHeight;
            } else {
                // aspect ratio capped at 3, height is kept
                float ratio = (float) height / width;
                if (ratio > 3.0f) {
                    ratio = 3.0f;
                }
                newWidth = height / ratio;
            }
        }

        ViewGroup.LayoutParams para;
        para = this.imageView.getLayoutParams();
        // The casts drop fractions, so a width of 166.67 becomes 166.
        para.width = (int) newWidth;
        para.height = (int) newHeight;

        this.imageView.setLayoutParams(para);

        Matrix matrix = new Matrix();
        // Scale factors are measured from the original size, so the copy matches the new layout
        // size; the last argument asks for filtering while scaling.
        matrix.postScale(newWidth / width, newHeight / height);
        Bitmap b = Bitmap.createBitmap(resource, 0, 0, width, height, matrix, true);
        this.imageView.setImageBitmap(b);
    }
}

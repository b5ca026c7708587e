/*
 * Fits the tab icon into the largest centred square inside the padding, draws it plainly, then
 * draws it again tinted in the selected colour at iconAlpha's strength, so the tint grows as the
 * value rises. Both setters invalidate, so a new bitmap or alpha is drawn on the next frame.
 */
package com.qf.mayijingbang.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Bottom-tab icon: draws its bitmap and over it the same shape in the selected colour, at the
 * alpha set by setIconAlpha (0 = not selected, 1 = selected; values between while the pager slides).
 */
public class CustomShadeView extends View {

    private static final int SELECTED_COLOR = 0xFF3F7FE0;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * SRC_IN keeps the bitmap's shape and transparency but replaces its colours, which gives the
     * tinted outline.
     */
    private final PorterDuffColorFilter shade = new PorterDuffColorFilter(SELECTED_COLOR, PorterDuff.Mode.SRC_IN);
    private final Rect iconRect = new Rect();
    private Bitmap iconBitmap;
    private float iconAlpha;

    public CustomShadeView(Context context) {
        super(context);
    }

    public CustomShadeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconBitmap(Context context, int resId) {
        // The resource is decoded again on the calling thread each time this is called.
        iconBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        invalidate();
    }

    public void setIconAlpha(float alpha) {
        iconAlpha = alpha;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (iconBitmap == null) {
            return;
        }
        // Example: a 100 by 60 view with no padding gives side 60, left 20 and top 0, so the icon
        // is never stretched.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int side = Math.min(width, height);
        int left = getPaddingLeft() + (width - side) / 2;
        int top = getPaddingTop() + (height - side) / 2;
        iconRect.set(left, top, left + side, top + side);

        // Both passes and all frames share one paint, so the filter and alpha left by the last
        // overlay must be reset before the plain draw.
        paint.setColorFilter(null);
        paint.setAlpha(255);
        canvas.drawBitmap(iconBitmap, null, iconRect, paint);
        if (iconAlpha > 0) {
            paint.setColorFilter(shade);
            // Values above 1 are clamped: 0.5 gives alpha 127 and 1.5 gives 255. Values of zero or
            // less skip the overlay entirely.
            paint.setAlpha((int) (255 * Math.min(iconAlpha, 1f)));
            canvas.drawBitmap(iconBitmap, null, iconRect, paint);
        }
    }
}

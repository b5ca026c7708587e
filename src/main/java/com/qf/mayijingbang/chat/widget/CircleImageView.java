/*
 * Draws its bitmap image cropped to a circle: onMeasure records the measured size and radius, and
 * each onDraw builds a scaled BitmapShader for that size and paints a circle with it. Drawables
 * that are not a BitmapDrawable fall back to the normal ImageView drawing.
 */
package com.qf.mayijingbang.chat.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class CircleImageView extends AppCompatImageView {
    private float viewHeight;
    private float viewWidth;
    private float radius;
    /**
     * Shared by every draw; only its shader changes, and onDraw sets a new one each time.
     */
    private Paint paint;
    private Matrix matrix;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
        paint.setAntiAlias(true);
        matrix = new Matrix();
    }


    private BitmapShader createShader() {
        Drawable drawable = getDrawable();
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // 计算缩放比例
        float scale = Math.max(viewWidth / bitmap.getWidth(), viewHeight / bitmap.getHeight());

        // The larger of the two ratios makes the bitmap cover the whole view. For a 100x100 view
        // and a 200x400 bitmap, scale = max(0.5, 0.25) = 0.5, which gives 100x200 anchored at the
        // top-left, so the circle shows the upper part of the image.
        matrix.setScale(scale, scale);
        bitmapShader.setLocalMatrix(matrix);
        return bitmapShader;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // No image yet, or a placeholder that is no bitmap: drawn as it is.
        if (!(getDrawable() instanceof BitmapDrawable)) {
            super.onDraw(canvas);
            return;
        }
        paint.setShader(createShader());
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, radius, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        // The circle fits the shorter side: a 120x80 view gives radius 40, drawn around (60, 40).
        radius = Math.min(viewWidth, viewHeight) / 2;
    }
}

/*
 * An edit text that draws its hint itself, right-aligned at the inner right edge and vertically
 * centred, instead of letting the framework draw it. Every constructor reaches init, which takes
 * the hint out of the view and keeps it for onDraw. onDraw paints it only while the field has no
 * text.
 */
package com.qf.mayijingbang.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import cn.jiguang.imui.R;

public class CustomCursorEditText extends AppCompatEditText {

    public CustomCursorEditText(Context context) {
        this(context, null);
    }

    public CustomCursorEditText(Context context,
                                AttributeSet attrs) {
        // Falls back to the editTextStyle theme attribute, so the shorter constructors style the
        // field the same way as the three-argument one.
        this(context, attrs,
                R.attr.editTextStyle);
    }

    public CustomCursorEditText(Context context,
                                AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private CharSequence hint;
    private Paint hintPaint;
    private int hintColor;

    // Moves the hint into a right-aligned paint so it can be drawn manually
    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        this.hint = getHint();
        // Clearing the hint stops the framework drawing its own left-aligned copy; the saved text
        // is what onDraw paints instead.
        setHint("");
        this.hintPaint = new Paint(5);
        this.hintPaint.setTextSize(getTextSize());
        this.hintPaint.setTextAlign(Paint.Align.RIGHT);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if ((!TextUtils.isEmpty(this.hint))
                && (TextUtils.isEmpty(getText()))) {
            canvas.save();
            ColorStateList hintTextColors = getHintTextColors();
            int color;
            if (hintTextColors != null) {
                // The colour comes from the hint colour list for the current drawable state, so
                // state changes such as focus still tint the hint; the paint is only updated when
                // that colour differs from the last one.
                color = hintTextColors.getColorForState(getDrawableState(), 0);
                if (color != this.hintColor) {
                    this.hintColor = color;
                    this.hintPaint.setColor(color);
                }
            }
            Paint.FontMetricsInt fontMetrics = this.hintPaint.getFontMetricsInt();
            // x is the inner right edge plus scrollX, so the hint stays in place when the content
            // scrolls. The baseline centres the text box: with height 100, top -40 and bottom 10,
            // (100 - 10 - 40) / 2 = 25, minus top gives 65, so the glyph box spans 25 to 75.
            canvas.drawText(this.hint, 0, this.hint.length(), getWidth() - getPaddingRight() + getScrollX(), (getHeight() - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top, this.hintPaint);
            canvas.restore();
        }
    }
}

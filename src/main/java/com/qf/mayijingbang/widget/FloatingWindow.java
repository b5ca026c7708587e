/*
 * The builder gathers the settings and build attaches the view at once to the activity's content
 * frame, at the top of the chosen edge. With auto-hide on, a touch listener and a delayed runnable
 * switch the view between shown and tucked. Each press shows it and restarts the three-second
 * timer, so it tucks away only after that long without a touch.
 */
package com.qf.mayijingbang.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A view floating over the activity at its left (side 0) or right edge, offsetY pixels from the top. With auto-hide
 * it tucks half behind its edge and fades to hideEffect/255 after a few idle seconds, and comes back when touched.
 */
public class FloatingWindow {

    private static final long IDLE_MS = 3000;

    private final View view;
    private final int side;
    private final boolean autoHide;
    private final int hideEffect;
    /**
     * The runnable is kept in a field so that removeCallbacks in show cancels exactly the one that
     * was posted.
     */
    private final Runnable hide = this::hide;

    private FloatingWindow(FloatingWindowBuilder builder) {
        view = builder.contentView;
        side = builder.side;
        autoHide = builder.autoHide;
        hideEffect = builder.hideEffect;
    }

    public View getView() {
        return view;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void attach(Activity activity, int offsetY) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | (side == 0 ? Gravity.START : Gravity.END));
        params.topMargin = offsetY;
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view, params);
        if (autoHide) {
            view.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    show();
                }
                // Returning false leaves the event to the view itself, so its clicks still work.
                return false;
            });
            view.postDelayed(hide, IDLE_MS);
        }
    }

    private void show() {
        view.removeCallbacks(hide);
        view.setTranslationX(0);
        view.setAlpha(1f);
        view.postDelayed(hide, IDLE_MS);
    }

    private void hide() {
        // The shift is half the current width toward the chosen edge: an 80-pixel view on side 0
        // moves to -40.
        view.setTranslationX((side == 0 ? -1 : 1) * view.getWidth() / 2f);
        // With the default hideEffect of 255 the alpha stays at 1 and only the slide shows. A
        // value of 128 gives about 0.5.
        view.setAlpha(hideEffect / 255f);
    }

    public static class FloatingWindowBuilder {

        private Activity activity;
        private int side;
        private int offsetY;
        private boolean autoHide;
        private int hideEffect = 255;
        private View contentView;

        public FloatingWindowBuilder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public FloatingWindowBuilder setSide(int side) {
            this.side = side;
            return this;
        }

        public FloatingWindowBuilder setOffsetY(int offsetY) {
            this.offsetY = offsetY;
            return this;
        }

        public FloatingWindowBuilder setAutoHide(boolean autoHide) {
            this.autoHide = autoHide;
            return this;
        }

        public FloatingWindowBuilder setHideEffect(int hideEffect) {
            this.hideEffect = hideEffect;
            return this;
        }

        public FloatingWindowBuilder setContentView(View contentView) {
            this.contentView = contentView;
            return this;
        }

        /**
         * Shows the view over the activity's content.
         */
        public FloatingWindow build() {
            // activity and contentView must be set before build, because the window is attached
            // right here.
            FloatingWindow window = new FloatingWindow(this);
            window.attach(activity, offsetY);
            return window;
        }
    }
}

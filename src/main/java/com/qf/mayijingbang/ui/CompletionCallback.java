/*
 * A focusable full-width popup showing the pay-confirm layout; tapping the confirm button runs the
 * Runnable last passed to setOnConfirm, or does nothing if none was set.
 */
package com.qf.mayijingbang.ui;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.qf.mayijingbang.R;

/**
 * The pay-confirm popup: its button runs the payment set with setOnConfirm. The payment's result handler closes it.
 */
public class CompletionCallback extends PopupWindow {

    /**
     * Read at tap time, so it may be set or replaced after construction.
     */
    private Runnable onConfirm;

    public CompletionCallback(Activity activity) {
        super(LayoutInflater.from(activity).inflate(R.layout.popup_pay_confirm, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.views_dialog_bg)));
        setOutsideTouchable(true);
        // The button does not dismiss the popup, so it stays open while the payment runs.
        getContentView().findViewById(R.id.pay_confirm).setOnClickListener(v -> {
            if (onConfirm != null) {
                onConfirm.run();
            }
        });
    }

    public void setOnConfirm(Runnable onConfirm) {
        this.onConfirm = onConfirm;
    }
}

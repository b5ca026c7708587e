/*
 * A focusable full-width popup with four actions; the open-link button can be greyed and disabled
 * through setQrEnabled, both at construction and later. Each action dismisses the popup first and
 * then calls the callback if one is set, so nothing is called when none was set.
 */
package com.qf.mayijingbang.ui;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.qf.mayijingbang.R;

/**
 * The image popup: send to WeChat, save, open the link of the QR code in the image (only enabled once a code was
 * read), or cancel. A choice closes it and goes to the callback.
 */
public class ImageSaveDialog extends PopupWindow {

    public interface ImageSaveCallback {
        void onSendToWeChat();

        void onSaveToLocal();

        void onOpenLink();
    }

    /**
     * Kept as a field so setQrEnabled can reach it after construction.
     */
    private final View openLink;
    private ImageSaveCallback callback;

    public ImageSaveDialog(Activity activity, boolean qrEnabled) {
        super(LayoutInflater.from(activity).inflate(R.layout.popup_image_save, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.views_dialog_bg)));
        setOutsideTouchable(true);
        View view = getContentView();
        openLink = view.findViewById(R.id.image_open_link);
        // Must come after openLink is found, since setQrEnabled dereferences it.
        setQrEnabled(qrEnabled);
        view.findViewById(R.id.image_send_wechat).setOnClickListener(v -> {
            dismiss();
            if (callback != null) {
                callback.onSendToWeChat();
            }
        });
        view.findViewById(R.id.image_save_local).setOnClickListener(v -> {
            dismiss();
            if (callback != null) {
                callback.onSaveToLocal();
            }
        });
        openLink.setOnClickListener(v -> {
            dismiss();
            if (callback != null) {
                callback.onOpenLink();
            }
        });
        // Cancel only closes; no callback is told.
        view.findViewById(R.id.image_cancel).setOnClickListener(v -> dismiss());
    }

    public void setCallback(ImageSaveCallback callback) {
        this.callback = callback;
    }

    public void setQrEnabled(boolean enabled) {
        openLink.setEnabled(enabled);
        // A disabled view takes no clicks, so the listener above does not fire while disabled; the
        // 0.4 alpha only shows that state.
        openLink.setAlpha(enabled ? 1f : 0.4f);
    }
}

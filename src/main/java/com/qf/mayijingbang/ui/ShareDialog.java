/*
 * A focusable full-width popup offering three share targets plus cancel; each target dismisses the
 * popup before calling the matching ShareCallback method, and nothing is called when no callback
 * was set or when cancel, an outside touch or the back key closes it.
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
 * The share popup: WeChat timeline, WeChat chat, QQ, or cancel. A choice closes it and goes to the callback.
 */
public class ShareDialog extends PopupWindow {

    public interface ShareCallback {
        void onTimeline();

        void onWeChatSession();

        void onQQ();
    }

    /**
     * Read when a button is clicked, so it may be set or replaced any time before a tap.
     */
    private ShareCallback shareCallback;

    public ShareDialog(Activity activity) {
        // The last constructor argument makes the window focusable, which lets it take the back
        // key and, with setOutsideTouchable, close on a touch outside.
        super(LayoutInflater.from(activity).inflate(R.layout.popup_share, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.views_dialog_bg)));
        setOutsideTouchable(true);
        View view = getContentView();
        view.findViewById(R.id.share_timeline).setOnClickListener(v -> {
            dismiss();
            if (shareCallback != null) {
                shareCallback.onTimeline();
            }
        });
        view.findViewById(R.id.share_session).setOnClickListener(v -> {
            dismiss();
            if (shareCallback != null) {
                shareCallback.onWeChatSession();
            }
        });
        view.findViewById(R.id.share_qq).setOnClickListener(v -> {
            dismiss();
            if (shareCallback != null) {
                shareCallback.onQQ();
            }
        });
        view.findViewById(R.id.share_cancel).setOnClickListener(v -> dismiss());
    }

    public void setShareCallback(ShareCallback shareCallback) {
        this.shareCallback = shareCallback;
    }
}

/*
 * Shows a guide page in a WebView inside a dialog that neither back nor an outside touch can
 * close. The agree and disagree buttons only call the listener, which has to dismiss the dialog
 * itself.
 */
package com.qf.mayijingbang.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qf.mayijingbang.R;

import java.util.Map;

/**
 * The first-open guide: a web page with agree and disagree buttons. Only the buttons close it.
 */
public class GuideDialog extends Dialog {

    public interface GuideDialogListener {
        void onConfirm();

        void onCancel();
    }

    private final WebView webView;
    private GuideDialogListener listener;

    public GuideDialog(Activity activity) {
        super(activity, R.style.MessageDialog);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_guide, null);
        webView = view.findViewById(R.id.guide_web);
        // A WebViewClient keeps link navigation inside the WebView instead of handing it to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        view.findViewById(R.id.guide_confirm).setOnClickListener(v -> {
            // With no listener set, a press does nothing and the dialog stays open.
            if (listener != null) {
                listener.onConfirm();
            }
        });
        view.findViewById(R.id.guide_cancel).setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancel();
            }
        });
        setCancelable(false);
        setContentView(view);
    }

    public void loadUrl(String url, Map<String, String> headers) {
        webView.loadUrl(url, headers);
    }

    public void setListener(GuideDialogListener listener) {
        this.listener = listener;
    }
}

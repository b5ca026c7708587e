/*
 * A loading dialog that shows one line of text over an undimmed window and does not close on an
 * outside touch. The constructor inflates the layout and only then sets it as content. showLoading
 * sets the message and calls show, whose isShowing check, like the one in cancel, makes repeated
 * calls do nothing.
 */
package com.qf.mayijingbang.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.qf.mayijingbang.R;

public class CustomLoading extends Dialog {

    private TextView msgText;
    public View view;
    private Context context;

    public CustomLoading(Context context) {
        super(context, R.style.data_loading_dialog);
        this.context = context;
        // Must run first, because it is what inflates the view; setContentView would otherwise get
        // null.
        setCustomDialog();
        setContentView(this.view);
    }


    private void setCustomDialog() {
        this.view = LayoutInflater.from(context).inflate(R.layout.custom_dialog_loading, null);
        this.msgText = this.view.findViewById(R.id.msg_text);
        this.setCanceledOnTouchOutside(false);
        getWindow().setBackgroundDrawableResource(R.drawable.shape_dialog_loading);
        getWindow().setDimAmount(0.0f);
    }

    @Override
    public void cancel() {
        if (!isShowing()) {
            return;
        }
        super.cancel();
    }

    public View getView() {
        return this.view;
    }

    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        super.setOnDismissListener(listener);
    }

    public void setView(View view) {
        this.view = view;
        setContentView(this.view);
    }


    @Override
    public void show() {
        if (isShowing()) {
            return;
        }
        super.show();
    }

    public void showLoading(String msg) {
        // A null or empty message falls back to the default loading text.
        if ("".equals(msg) || msg == null) {
            this.msgText.setText("正在加载请稍后...");
        } else {
            this.msgText.setText(msg);
        }
        show();
    }

    public void showLoading() {
        this.msgText.setText("正在加载..");
        show();
    }
}

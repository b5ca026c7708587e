/*
 * A centred confirm/cancel message dialog built from one inflated layout. The constructor inflates
 * and wires the views, so the setters can be used right after construction; they only change text,
 * title visibility and click listeners. By default the cancel button dismisses the dialog and the
 * confirm button has no listener.
 */
package com.qf.mayijingbang.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qf.mayijingbang.R;

public class MessageDialog extends Dialog {

    private TextView confirmButton;
    private TextView cancelButton;
    private TextView messageText;
    private TextView titleText;
    private LinearLayout titleLayout;

    public MessageDialog(Context context) {
        super(context, R.style.MessageDialog);

        initView();
    }

    private void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.custom_dialog, null);
        // Replaces the theme's window background with an empty drawable, so only the layout's own
        // background shows.
        getWindow().setBackgroundDrawable(new BitmapDrawable());
        titleText = view.findViewById(R.id.title);
        titleLayout = view.findViewById(R.id.title_layout);
        messageText = view.findViewById(R.id.message2);
        confirmButton = view.findViewById(R.id.ok);
        cancelButton = view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessageDialog.this.dismiss();
            }
        });
        setCanceledOnTouchOutside(false);
        Window window = getWindow();

        window.setGravity(Gravity.CENTER);
        // The same style resource serves both as the dialog theme and as the window animation
        // style.
        window.setWindowAnimations(R.style.MessageDialog);
        super.setContentView(view);
    }

    public void setMessage(String message) {
        messageText.setText(message);
    }


    public void setConfirmButton(String text, View.OnClickListener listener) {
        confirmButton.setText(text);

        // The listener is used as given, so it must dismiss the dialog itself if a click should
        // close it.
        confirmButton.setOnClickListener(listener);
    }

    public void setTitleText(String text) {
        // Setting a title also makes the title row visible.
        titleLayout.setVisibility(View.VISIBLE);
        titleText.setText(text);
    }

    public void setCancelButton(String text, View.OnClickListener listener) {
        cancelButton.setText(text);
        // Replaces the default dismiss listener, so the new listener alone decides whether the
        // dialog closes.
        cancelButton.setOnClickListener(listener);
    }
}

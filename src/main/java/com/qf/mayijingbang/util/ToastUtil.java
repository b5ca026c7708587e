/*
 * Builds toasts through one helper that takes the kind's sign, the length and whether to prefix
 * the sign. Nothing is shown until the caller calls show on the result. The short overloads use
 * Toast.LENGTH_SHORT and, except for makeText, turn the sign on.
 */
package com.qf.mayijingbang.util;

import android.content.Context;
import android.widget.Toast;

import com.qf.mayijingbang.base.BaseApplication;

/**
 * Toasts of four kinds. With an icon, the text starts with the kind's sign. A null context falls back to the
 * application context. The caller shows the returned toast.
 */
public class ToastUtil {

    private static final String INFO = "\u2139 ";
    private static final String WARNING = "\u26a0 ";
    private static final String ERROR = "\u2716 ";
    private static final String SUCCESS = "\u2714 ";

    private static Toast build(Context context, String sign, String msg, int duration, boolean withIcon) {
        if (context == null) {
            // The fallback lets code without a context of its own still build a toast.
            context = BaseApplication.getAppContext();
        }
        // A null message becomes empty text, so with the sign on only the sign is shown.
        String text = msg == null ? "" : msg;
        // The sign carries its own trailing space. makeText passes an empty sign, so its withIcon
        // flag changes nothing.
        return Toast.makeText(context, withIcon ? sign + text : text, duration);
    }

    public static Toast makeText(Context context, String msg) {
        return build(context, "", msg, Toast.LENGTH_SHORT, false);
    }

    public static Toast makeText(Context context, String msg, int duration) {
        return build(context, "", msg, duration, false);
    }

    public static Toast makeText(Context context, String msg, int duration, boolean withIcon) {
        return build(context, "", msg, duration, withIcon);
    }

    public static Toast info(Context context, String msg) {
        return build(context, INFO, msg, Toast.LENGTH_SHORT, true);
    }

    public static Toast info(Context context, String msg, int duration) {
        return build(context, INFO, msg, duration, true);
    }

    /**
     * With withIcon false this gives the same plain text as makeText.
     */
    public static Toast info(Context context, String msg, int duration, boolean withIcon) {
        return build(context, INFO, msg, duration, withIcon);
    }

    public static Toast warning(Context context, String msg) {
        return build(context, WARNING, msg, Toast.LENGTH_SHORT, true);
    }

    public static Toast warning(Context context, String msg, int duration, boolean withIcon) {
        return build(context, WARNING, msg, duration, withIcon);
    }

    public static Toast error(Context context, String msg) {
        return build(context, ERROR, msg, Toast.LENGTH_SHORT, true);
    }

    public static Toast error(Context context, String msg, int duration) {
        return build(context, ERROR, msg, duration, true);
    }

    public static Toast error(Context context, String msg, int duration, boolean withIcon) {
        return build(context, ERROR, msg, duration, withIcon);
    }

    /**
     * Always short and always prefixed with the success sign.
     */
    public static Toast makeSuccessToast(Context context, String msg) {
        return build(context, SUCCESS, msg, Toast.LENGTH_SHORT, true);
    }
}

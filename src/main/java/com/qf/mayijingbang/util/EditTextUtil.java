/*
 * Static helpers: an input filter appended to a field's existing filters, PNG encoding of a
 * bitmap, and a clock-based id string.
 */
package com.qf.mayijingbang.util;

import android.graphics.Bitmap;
import android.text.InputFilter;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;

/**
 * Helpers for the nickname field and for WeChat share messages.
 */
public class EditTextUtil {

    /**
     * Readies a nickname field: spaces and emoji (characters outside the basic plane) are not taken.
     */
    public static void setup(EditText editText) {
        // Keeps only characters that are neither whitespace nor half of a surrogate pair; typing
        // or pasting "a b" inserts "ab", and an emoji, made of two surrogates, is dropped whole.
        InputFilter noSpaceOrEmoji = (source, start, end, dest, dstart, dend) -> {
            StringBuilder kept = new StringBuilder();
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (!Character.isWhitespace(c) && !Character.isSurrogate(c)) {
                    kept.append(c);
                }
            }
            // Returning null tells the EditText to accept the source unchanged, which avoids
            // rebuilding text when nothing was removed.
            return kept.length() == end - start ? null : kept.toString();
        };
        // Copies the existing filters, such as a length limit, so they stay active alongside the
        // new one.
        InputFilter[] old = editText.getFilters();
        InputFilter[] filters = new InputFilter[old.length + 1];
        System.arraycopy(old, 0, filters, 0, old.length);
        filters[old.length] = noSpaceOrEmoji;
        editText.setFilters(filters);
    }

    /**
     * PNG bytes of the bitmap (empty when there is none), recycling it when asked.
     */
    public static byte[] toByteArray(Bitmap bitmap, boolean recycle) {
        if (bitmap == null) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (recycle) {
            bitmap.recycle();
        }
        return out.toByteArray();
    }

    /**
     * A unique transaction id for a WeChat request.
     */
    public static String buildTransaction(String type) {
        return type + System.currentTimeMillis();
    }
}

/*
 * Copies a bitmap's ARGB pixels into an int array, hands them to zxing's QRCodeReader through a
 * hybrid binarizer, and reports the text or a failure synchronously.
 */
package com.qf.mayijingbang.util;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Reads a QR code from a bitmap (zxing), on the calling thread.
 */
public class QrCodeDecoder {

    public interface DecodeCallback {
        void onDecodeSuccess(Bitmap bitmap, String result);

        void onDecodeFailure();
    }

    public static void decode(Bitmap bitmap, DecodeCallback callback) {
        if (bitmap == null) {
            callback.onDecodeFailure();
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One int per pixel: a 1080 by 1080 image needs 1,166,400 ints, about 4.7 MB.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Result result;
        try {
            result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels))));
        } catch (Exception e) {
            callback.onDecodeFailure();
            return;
        }
        callback.onDecodeSuccess(bitmap, result.getText());
    }
}

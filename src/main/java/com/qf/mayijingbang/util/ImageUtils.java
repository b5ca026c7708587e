/*
 * Static image helpers: a background avatar download that stores the saved path, app folder paths
 * under the internal files directory, a blocking bitmap download, and a JPEG re-encode that lowers
 * quality until the WeChat thumb limit is met.
 */
package com.qf.mayijingbang.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.qf.mayijingbang.ui.HeadImageTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Image files and bitmaps: the app's folders, downloads and the small WeChat thumb.
 */
public class ImageUtils {

    /** WeChat refuses a thumb over 32 KB. */
    private static final int THUMB_LIMIT = 32 * 1024;

    /**
     * Downloads the avatar into dir in the background; when it is saved its path is stored as "HEAD_PATH".
     */
    public static void downloadHeadImage(String url, Context context, String dir) {
        Context appContext = context.getApplicationContext();
        // A plain new thread per call; HeadImageTask calls back on it, so the SpUtil write and the
        // log line happen off the main thread.
        new Thread(new HeadImageTask(context, url, dir, new HeadImageTask.HeadImageCallback() {
            @Override
            public void onSuccess(File file) {
                SpUtil.put(appContext, "HEAD_PATH", file.getAbsolutePath());
            }

            @Override
            public void onFailure() {
                Logger.error("head image download failed: " + url);
            }
        })).start();
    }

    public static String getAppDir(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * The folder sub under the app's folder, made if missing.
     */
    public static String getAppFilePath(Context context, String sub) {
        String path = getAppDir(context) + File.separator + sub;
        new File(path).mkdirs();
        return path;
    }

    /**
     * Downloads and decodes the image at url on the calling thread; null on failure.
     */
    public static Bitmap fetchBitmap(String url, Context context) {
        // On the main thread Android throws NetworkOnMainThreadException, which the catch turns
        // into a null result.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                // No status check here: an error status makes getInputStream throw, and bytes that
                // are not an image make decodeStream return null.
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The bitmap re-encoded as JPEG at the highest quality that stays within the WeChat thumb limit.
     */
    public static Bitmap compressBitmap(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Steps quality down by 10 from 100 and stops at 10 even if still over the limit: 50 KB at
        // 100, 35 KB at 90 and 28 KB at 80 gives quality 80.
        while (out.size() > THUMB_LIMIT && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        byte[] bytes = out.toByteArray();
        // The result is a new decoded bitmap carrying the JPEG loss; the input bitmap is not
        // recycled.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}

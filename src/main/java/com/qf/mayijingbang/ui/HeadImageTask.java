/*
 * A Runnable that fetches a URL with HttpURLConnection and streams it into a new clock-named .jpg
 * in dir, then reports the file or a failure on the same thread. Any exception, including a status
 * other than 200, deletes the partial file and yields onFailure. The connection is disconnected in
 * finally, which runs before onSuccess but after onFailure.
 */
package com.qf.mayijingbang.ui;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one image into a folder under a new name; run it on a worker thread. The callback comes on that thread.
 */
public class HeadImageTask implements Runnable {

    public interface HeadImageCallback {
        void onSuccess(File file);

        void onFailure();
    }

    private final String url;
    private final String dir;
    private final HeadImageCallback callback;

    public HeadImageTask(Context context, String url, String dir, HeadImageCallback callback) {
        this.url = url;
        this.dir = dir;
        this.callback = callback;
    }

    @Override
    public void run() {
        File folder = new File(dir);
        // The result is ignored; a folder that cannot be made surfaces later as an exception from
        // FileOutputStream and so as onFailure.
        folder.mkdirs();
        File file = new File(folder, System.currentTimeMillis() + ".jpg");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any status other than 200 is thrown into the catch below and counts as a failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        } catch (Exception e) {
            file.delete();
            callback.onFailure();
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Outside the try, so an exception thrown by onSuccess is not turned into onFailure.
        callback.onSuccess(file);
    }
}

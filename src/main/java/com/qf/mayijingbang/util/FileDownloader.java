/*
 * One shared instance with one OkHttpClient downloads a URL asynchronously into a named file
 * inside dir. download first resolves both paths canonically and refuses names whose parent is not
 * dir, then enqueues the request. The OkHttp callback streams the body to disk, reports
 * whole-percent progress when the length is known, and ends with onComplete or, after deleting the
 * partial file, onError.
 */
package com.qf.mayijingbang.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads one file at a time into a folder, reporting progress. The listener is called on the download thread.
 */
public class FileDownloader {

    public interface DownloadListener {
        void onComplete(File file);

        void onProgress(int progress);

        void onError(Exception e);
    }

    private static final FileDownloader instance = new FileDownloader();

    private final OkHttpClient client = new OkHttpClient();
    /**
     * Overwritten by each download, so it refers to the latest one only.
     */
    private Call call;

    public static FileDownloader getInstance() {
        return instance;
    }

    /**
     * The running or last download, null before the first.
     */
    public Call getCall() {
        return call;
    }

    /**
     * Saves url as dir + name. A name that leads out of dir is refused with onError.
     */
    public void download(String url, String dir, String name, DownloadListener listener) {
        File file;
        try {
            File folder = new File(dir).getCanonicalFile();
            file = new File(folder, name).getCanonicalFile();
            // Canonical paths resolve ".." and links: name "../x.apk" gives a parent above dir and
            // is refused, and so is "sub/x.apk", whose parent is dir/sub.
            if (!folder.equals(file.getParentFile())) {
                listener.onError(new IOException("name leaves the folder: " + name));
                return;
            }
            folder.mkdirs();
        } catch (IOException e) {
            listener.onError(e);
            return;
        }
        call = client.newCall(new Request.Builder().url(url).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // This is -1 when the server sends no length, and then no progress is
                    // reported.
                    long total = body.contentLength();
                    long done = 0;
                    byte[] buffer = new byte[8192];
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            done += read;
                            if (total > 0) {
                                // Long arithmetic avoids overflow; 3,000,000 of 6,000,000 bytes
                                // gives 50.
                                listener.onProgress((int) (done * 100 / total));
                            }
                        }
                    }
                    listener.onComplete(file);
                } catch (IOException e) {
                    // A non-2xx status, a missing body or a write error all land here, and the
                    // partial file is removed.
                    file.delete();
                    listener.onError(e);
                }
            }
        });
    }
}

/*
 * Blocking HttpURLConnection calls. get and post read a 2xx body fully into memory as a UTF-8
 * string through answer. download streams a 2xx body to a file and reports through the
 * DownloadRequest callbacks instead of throwing. Every request shares the 15-second connect and
 * read timeouts set by open, and each connection is disconnected in a finally block. All calls
 * block the thread that makes them, so they must not run on the Android main thread.
 */
package cn.zensaro.network.nativehttp.client;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import cn.zensaro.network.nativehttp.request.DownloadRequest;

/**
 * HTTP GET and POST for the IM layer, on the calling thread.
 */
public final class NativeHttp {
    /**
     * Milliseconds, applied separately to connecting and to each read, so a slow but steady
     * transfer is not cut off.
     */
    private static final int TIMEOUT = 15000;

    /**
     * The context is not kept; instances hold no state.
     */
    public NativeHttp(Context context) {
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }

    private static void copy(InputStream in, OutputStream out, long total, DownloadRequest progress) throws IOException {
        byte[] buffer = new byte[8192];
        long done = 0;
        // read returns -1 only at the end of the stream; n can be less than the buffer size, so
        // only n bytes are written.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
            done += n;
            // total is passed through unchanged: it is -1 from answer, or getContentLengthLong,
            // which is -1 when the server sent no length.
            if (progress != null) {
                progress.onProgress(done, total);
            }
        }
    }

    private static String answer(HttpURLConnection connection, String url) throws IOException {
        int status = connection.getResponseCode();
        // Integer division keeps only the status class: 204 / 100 is 2 and passes, while 304 / 100
        // is 3 and throws.
        if (status / 100 != 2) {
            throw new IOException("HTTP " + status + " for " + url);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            copy(in, body, -1, null);
        }
        // The body is decoded as UTF-8 whatever charset the server declared.
        return body.toString("UTF-8");
    }

    /** The body of a 2xx answer, as UTF-8; any other answer is an IOException. */
    public String get(String url) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            return answer(connection, url);
        } finally {
            // disconnect runs on success and on exception alike.
            connection.disconnect();
        }
    }

    /** POSTs the body and answers the body of a 2xx answer, as UTF-8; any other answer is an IOException. */
    public String post(String url, String contentType, byte[] body) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            // setDoOutput has to be set before getOutputStream is called; the reply is read in
            // answer only after the body stream has been closed.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            return answer(connection, url);
        } finally {
            connection.disconnect();
        }
    }

    /** Saves the body of a 2xx answer to the request's file, reporting progress, then completion or the error. */
    public static void download(String url, DownloadRequest request) {
        File file = request.getSaveAs();
        try {
            HttpURLConnection connection = open(url);
            try {
                // A non-2xx status goes to onError with the status itself; the file is not touched
                // and onComplete is not reached, while the finally block still disconnects.
                int status = connection.getResponseCode();
                if (status / 100 != 2) {
                    request.onError(status);
                    return;
                }
                // Creates missing parent folders; the result is not checked, so a failure shows up
                // as an IOException from FileOutputStream.
                file.getParentFile().mkdirs();
                // FileOutputStream truncates any existing file at that path.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    copy(in, out, connection.getContentLengthLong(), request);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            request.onError(-1);
            return;
        }
        // Reached only after the whole body was copied, the streams were closed and the connection
        // was disconnected.
        request.onComplete(file);
    }
}

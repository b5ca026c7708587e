/*
 * A lazily created singleton that owns one background thread and a main-thread Handler. load
 * returns a CompressTask bound to a path, setListener attaches callbacks, and start queues the
 * work; tasks run one at a time in the order they are submitted. compress decodes in two passes,
 * first the bounds and then a power-of-two subsampled bitmap, scales the result exactly to the
 * limit and writes a new temp JPEG, recycling the bitmaps as it goes.
 */
package com.qf.mayijingbang.compress;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片压缩：长边缩到 MAX_SIDE 以内，按 QUALITY 存为 JPEG，放在应用的缓存目录
 */
public class ImageCompressor {

    private static final int MAX_SIDE = 1280;
    private static final int QUALITY = 80;

    private static ImageCompressor instance;

    /**
     * A single thread, so concurrent start calls wait in a queue and run one after another.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * synchronized, so two threads calling at once still get the same instance.
     */
    public static synchronized ImageCompressor getInstance() {
        if (instance == null) {
            instance = new ImageCompressor();
        }
        return instance;
    }

    public CompressTask load(Context context, String imagePath) {
        // Keeps the application context, so a task waiting in the queue does not hold on to an
        // activity.
        return new CompressTask(this, context.getApplicationContext(), imagePath);
    }

    public static class CompressTask {
        private final ImageCompressor compressor;
        private final Context context;
        private final String imagePath;
        /**
         * May be null; every callback checks it, so a task without a listener runs silently.
         */
        private CompressListener listener;

        CompressTask(ImageCompressor compressor, Context context, String imagePath) {
            this.compressor = compressor;
            this.context = context;
            this.imagePath = imagePath;
        }

        public CompressTask setListener(CompressListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * onStart runs at once on the calling thread; the work runs in the background and
         * onSuccess/onError come back on the main thread.
         */
        public void start() {
            if (listener != null) {
                listener.onStart();
            }
            // The worker catches any Exception, including the IOExceptions thrown in compress, and
            // posts exactly one of onSuccess or onError.
            compressor.executor.execute(() -> {
                try {
                    File file = compress();
                    compressor.mainHandler.post(() -> {
                        if (listener != null) {
                            listener.onSuccess(file);
                        }
                    });
                } catch (Exception e) {
                    compressor.mainHandler.post(() -> {
                        if (listener != null) {
                            listener.onError(e);
                        }
                    });
                }
            });
        }

        private File compress() throws IOException {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the size without allocating pixels; a file that is not an
            // image leaves outWidth and outHeight at -1 and fails the check below.
            options.inJustDecodeBounds = true;
            decode(options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                throw new IOException("not an image: " + imagePath);
            }
            int longSide = Math.max(options.outWidth, options.outHeight);
            int sampleSize = 1;
            // Doubles the sample size while halving still leaves the long side at or above
            // MAX_SIDE, so the decoded bitmap is never smaller than the limit. Example: a 5000 px
            // side gives 5000/2 = 2500 ≥ 1280, so size 2; then 5000/4 = 1250 < 1280, so it stops
            // and decodes at about 2500.
            while (longSide / (sampleSize * 2) >= MAX_SIDE) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            Bitmap bitmap = decode(options);
            // Null here means the full decode failed even though the bounds were read.
            if (bitmap == null) {
                throw new IOException("cannot decode: " + imagePath);
            }
            int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
            // Exact scale after subsampling: 3000x2000 decodes at 1500x1000, and 1280/1500 ≈ 0.853
            // gives 1280x853; a bitmap whose long side is at most 1280 is kept as decoded.
            if (side > MAX_SIDE) {
                float scale = (float) MAX_SIDE / side;
                // Math.max(1, …) keeps a very thin image from rounding a side to 0, which
                // createScaledBitmap rejects.
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                        Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                // The unscaled bitmap is freed at once; only the scaled one is written.
                bitmap.recycle();
                bitmap = scaled;
            }
            // createTempFile picks a new unique name on each call, so earlier results are never
            // overwritten; nothing here deletes them.
            File out = File.createTempFile("compress_", ".jpg", context.getCacheDir());
            try (OutputStream os = new FileOutputStream(out)) {
                // compress returns false when encoding fails; that becomes an IOException, so the
                // listener gets onError and not onSuccess.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, os)) {
                    throw new IOException("cannot encode: " + imagePath);
                }
            } finally {
                // finally recycles the bitmap after both success and failure.
                bitmap.recycle();
            }
            return out;
        }

        // Own stream rather than decodeFile: on Robolectric under JDK 17, decodeFile's close path
        // needs java.io opened to reflection.
        private Bitmap decode(BitmapFactory.Options options) throws IOException {
            // try-with-resources closes the stream after each pass; each decode opens the file
            // again because the first pass has already read the stream.
            try (InputStream is = new FileInputStream(imagePath)) {
                return BitmapFactory.decodeStream(is, null, options);
            }
        }
    }
}

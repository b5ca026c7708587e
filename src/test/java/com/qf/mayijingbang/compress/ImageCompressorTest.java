/*
 * Tests ImageCompressor's load, setListener, start chain using Recorder, a listener that notes
 * each callback and the thread it ran on. One test writes a large grainy JPEG and expects a
 * smaller, scaled-down JPEG in the cache directory, reported on the main thread. The other feeds a
 * text file and expects an IOException, also reported on the main thread.
 */
package com.qf.mayijingbang.compress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.qf.mayijingbang.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // Robolectric 4.18 defaults to LEGACY, whose bitmaps are fakes
public class ImageCompressorTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Records the callbacks and the thread each came on. */
    private static class Recorder implements CompressListener {
        boolean started;
        File file;
        Throwable error;
        /**
         * Set only by onSuccess and onError, so after await it names the thread that delivered the
         * result.
         */
        Thread thread;

        @Override
        public void onStart() {
            started = true;
        }

        @Override
        public void onSuccess(File file) {
            this.file = file;
            thread = Thread.currentThread();
        }

        @Override
        public void onError(Throwable e) {
            error = e;
            thread = Thread.currentThread();
        }

        void await() {
            // Polls until either outcome arrives, whichever comes first.
            TestSupport.await(() -> file != null || error != null);
        }
    }

    @Test
    public void compressesBigPictureIntoSmallerJpegInCacheDir() throws Exception {
        Bitmap big = Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888);
        int[] row = new int[3000];
        // A fixed seed gives the same picture, and so comparable file sizes, on every run.
        Random random = new Random(1);
        for (int y = 0; y < 2000; y++) {
            for (int x = 0; x < 3000; x++) {
                // a gradient with grain, like a photo
                row[x] = 0xFF000000 | ((x * 200 / 3000 + random.nextInt(32)) << 16)
                        | ((y * 200 / 2000 + random.nextInt(32)) << 8) | random.nextInt(32);
            }
            // Each channel is at most 199 + 31 = 230, so it fits in its 8 bits; the random grain
            // keeps the picture from compressing as well as a flat gradient would.
            big.setPixels(row, 0, 3000, 0, y, 3000, 1);
        }
        File input = File.createTempFile("big", ".jpg", app.getFilesDir());
        try (OutputStream os = new FileOutputStream(input)) {
            // Quality 95 keeps the input file large, so a smaller output shows real compression.
            assertTrue(big.compress(Bitmap.CompressFormat.JPEG, 95, os));
        }

        Recorder recorder = new Recorder();
        ImageCompressor.getInstance().load(app, input.getAbsolutePath()).setListener(recorder).start();
        // onStart runs inside start, before any result arrives.
        assertTrue(recorder.started);
        recorder.await();

        assertNull(recorder.error);
        assertNotNull(recorder.file);
        // The result must come back on the main thread.
        assertSame(Looper.getMainLooper().getThread(), recorder.thread);
        assertEquals(app.getCacheDir(), recorder.file.getParentFile());
        assertTrue(recorder.file.length() > 0);
        assertTrue(recorder.file.length() < input.length());
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap out;
        try (InputStream is = new FileInputStream(recorder.file)) {
            out = BitmapFactory.decodeStream(is, null, options);
        }
        assertNotNull(out);
        assertEquals("image/jpeg", options.outMimeType);
        // 3000x2000 scaled so its long side is 1280 gives 2000 * 1280 / 3000 = 853.3, cut to 853.
        assertEquals(1280, out.getWidth());
        assertEquals(853, out.getHeight());
    }

    @Test
    public void reportsErrorOnMainThreadForFileThatIsNoImage() throws Exception {
        File input = File.createTempFile("notes", ".jpg", app.getFilesDir());
        try (OutputStream os = new FileOutputStream(input)) {
            os.write("not a picture".getBytes("UTF-8"));
        }

        Recorder recorder = new Recorder();
        ImageCompressor.getInstance().load(app, input.getAbsolutePath()).setListener(recorder).start();
        recorder.await();

        assertNull(recorder.file);
        // Content that does not decode as a picture ends in an IOException, not a success.
        assertTrue(recorder.error instanceof IOException);
        assertSame(Looper.getMainLooper().getThread(), recorder.thread);
    }
}

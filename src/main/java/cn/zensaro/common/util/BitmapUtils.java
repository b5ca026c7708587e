/*
 * Picks a power-of-two BitmapFactory sample size from the decoded bounds already present in the
 * options.
 */
package cn.zensaro.common.util;

import android.graphics.BitmapFactory;

public final class BitmapUtils {

    /** The largest power of two that keeps both sides at least targetDp * density pixels (1 at least). */
    public static int calculateInSampleSize(BitmapFactory.Options options, float density, int targetDp) {
        int target = Math.round(targetDp * density);
        int sampleSize = 1;
        // With a target of 0 or less every quotient would pass the test, so the guard returns 1
        // instead.
        if (target > 0) {
            // Example: outWidth 1000, outHeight 800, target 200. Halves 500 and 400 pass, giving
            // 2; quarters 250 and 200 pass, giving 4; eighths 125 and 100 fail, so the result is
            // 4.
            while (options.outWidth / (sampleSize * 2) >= target && options.outHeight / (sampleSize * 2) >= target) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }
}

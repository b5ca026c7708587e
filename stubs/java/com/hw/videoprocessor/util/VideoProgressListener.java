// Stand-in for the video processor's progress hook (com.hw.videoprocessor.util.VideoProgressListener), which is
// not served here.
package com.hw.videoprocessor.util;

public interface VideoProgressListener {

    /** progress from 0 to 1; 1 when the output is complete. */
    void onProgress(float progress);
}

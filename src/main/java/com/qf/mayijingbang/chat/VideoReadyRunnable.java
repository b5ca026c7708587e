/*
 * Must build the file name the same way the processor writes it: the app file path, then "video/",
 * the start millis and ".mp4"; for example, startMillis 1234 gives .../video/1234.mp4. It holds
 * the activity until it runs.
 */
package com.qf.mayijingbang.chat;

import com.qf.mayijingbang.util.ImageUtils;

import java.io.File;

/**
 * Posted to the UI thread when the video processor reports completion: closes the compress dialog
 * and sends the output file, named after the start time of the processing.
 */
class VideoReadyRunnable implements Runnable {

    private final Chat2Activity activity;
    private final long startMillis;

    VideoReadyRunnable(Chat2Activity activity, long startMillis) {
        this.activity = activity;
        this.startMillis = startMillis;
    }

    @Override
    public void run() {
        // loading is null when no dialog was shown; the video is sent either way.
        if (activity.loading != null) {
            activity.loading.dismiss();
        }
        activity.sendVideoMessage(new File(ImageUtils.getAppFilePath(activity, "video/") + startMillis + ".mp4"));
    }
}

/*
 * Builds its whole UI in code: a VideoView as the content view with a MediaController attached,
 * which starts the path from the launching intent at once; the path is read once in onCreate and
 * not kept.
 */
package com.qf.mayijingbang.chat;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the local video file in the extra VIDEO_PATH full screen, with playback controls.
 */
public class VideoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(getIntent().getStringExtra("VIDEO_PATH"));
        videoView.start();
    }
}

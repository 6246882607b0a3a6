/*
 * Picks one of three splash videos in res/raw from the screen's pixel size and puts its name in
 * the launching Intent. The inherited video screen then plays it and finishes as it does for any
 * other video.
 */
package com.belrelix.video;

import android.os.Bundle;
import android.util.DisplayMetrics;

/**
 * Plays the splash video from res/raw in the quality that fits the screen, and ends as
 * VideoActivity does.
 */
public class VideoSplashActivity extends VideoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The name is set before the inherited onCreate runs, so it is already in the Intent when
        // that setup reads it.
        getIntent().putExtra("name", splashName());
        super.onCreate(savedInstanceState);
    }

    /** By the screen's longer side: 1920 px and more high, 1280 px and more mid, else low. */
    private String splashName() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Orientation does not matter. A 1080x1920 screen gives 1920 and the high video, 1280x720
        // gives mid, and 800x480 gives low.
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        if (longSide >= 1920) {
            return "splashvideo_high";
        }
        return longSide >= 1280 ? "splashvideo_mid" : "splashvideo_low";
    }
}

/*
 * Plays one video full screen and reports back to the activity that launched it. onCreate turns
 * the "name" extra into a file path or a raw-resource URI and hands it to the MVideoView. Playback
 * starts once the prepared callback fires. Completion and errors both set result
 * REQUEST_VIDEO_FINISHED and close the activity, while onPause and onResume keep videoPosition so
 * playback continues where it stopped.
 */
package com.belrelix.video;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import org.cocos2dx.lib.R;

public class VideoActivity  extends Activity {
    private static final String TAG = "Cocos2dxVideo";
    /**
     * Sent as the result code, not as a request code, for both normal completion and playback
     * errors, so the caller cannot tell the two apart.
     */
    public static final int REQUEST_VIDEO_FINISHED = 0x100;
    private MVideoView vv;
    /**
     * Milliseconds, written in onPause and read back in onResume.
     */
    private int videoPosition = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video);

        showFullScreen();

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The caller must supply a "name" extra, since the extras bundle and the value are used
        // without a null check.
        String fileName = extras.getString("name");

        vv = findViewById(R.id.videoPlayer);

        vv.setMediaController(null);  //==null means no controls

        String path;
        if (fileName.startsWith("file://")) {
            path = fileName.substring(7);

            //we always assume its mp4
            if (!path.endsWith(".mp4"))
                path = path + ".mp4";

        } else {
            // Any other name is looked up by name in the package's raw resources.
            path = "android.resource://" + getPackageName() + "/raw/" + fileName;
        }
        vv.setVideoPath(path);

        vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                setResult(REQUEST_VIDEO_FINISHED, getIntent());
                finish();
            }
        });

        vv.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                setResult(REQUEST_VIDEO_FINISHED, getIntent());
                finish();
                return false;
            }
        });

        // Touches can bring the system bars back. Returning false leaves the event to the view.
        vv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v,
                                   MotionEvent event) {
                // re-apply fullscreen shortly after the touch
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        showFullScreen();
                    }
                }, 100);

                return false;
            }
        });

        vv.requestFocus();

        // Playback starts only once the player is prepared, not when setVideoPath is called.
        vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                vv.start();
            }
        });




    }

    /**
     * Adds the hide-navigation and fullscreen flags to the flags already set, each only on the API
     * level that defines it.
     */
    private void showFullScreen() {
        int systemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            systemUiVisibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            systemUiVisibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);

    }

    @Override
    public void onBackPressed() {
        // Finishes without setResult, so the caller gets the default canceled result instead of
        // REQUEST_VIDEO_FINISHED.
        finish();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        // saves the video position
        if (vv != null) {
            videoPosition = vv.getCurrentPosition();
            vv.pause();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        // resumes the video
        if (vv != null) {
            vv.start();
            // Jumps to the position saved in onPause. On the first resume videoPosition is still
            // 0.
            vv.seekTo(videoPosition);
        }
        super.onResume();
    }}

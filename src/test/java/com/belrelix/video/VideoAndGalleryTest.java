/*
 * Follows the game's video requests through the separate video screen and back. playVideo checks
 * the Intent the game starts and builds that screen from it. returnToGame hands its result to
 * AppActivity as the system would, and a finished video turns into a native call. The file also
 * checks when the splash video is started at launch and how saving an image to the gallery is
 * reported.
 */
package com.belrelix.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.provider.MediaStore;

import com.belrelix.GameTest;
import com.belrelix.cocos2dx.Cocos2dxHelperExt;
import com.belrelix.shadows.NativeCalls;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

public class VideoAndGalleryTest extends GameTest {

    /** The game asks for the video; answers the screen that opened, and checks how it was asked for. */
    private ActivityController<VideoActivity> playVideo(String name, String expectedPath) {
        Cocos2dxHelperExt.playVideo(name);
        idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VideoActivity.class.getName(), started.intent.getComponent().getClassName());
        // Videos use request code 256 and full volume 1.0.
        assertEquals(256, started.requestCode);
        assertEquals(name, started.intent.getStringExtra("name"));
        assertEquals(1.0f, started.intent.getFloatExtra("volume", 0f), 0f);
        // Robolectric does not start the requested screen by itself, so it is built here from the
        // started Intent.
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class, started.intent).setup();
        // A plain name plays from the package's raw resources.
        assertEquals(expectedPath, shadowOf((MVideoView) video.get().findViewById(org.cocos2dx.lib.R.id.videoPlayer)).getVideoPath());
        return video;
    }

    /** Hands what the finished screen gave back to the game's activity, as the system does. */
    private void returnToGame(Activity finished, Intent started) {
        // Only a screen that has called finish has a result to pass back.
        assertTrue(finished.isFinishing());
        ShadowActivity screen = shadowOf(finished);
        shadowOf(activity).receiveResult(started, screen.getResultCode(), screen.getResultIntent());
        idle();
    }

    @Test
    public void aFinishedVideoReachesTheGame() {
        launch();
        ActivityController<VideoActivity> video = playVideo("finalreward", "android.resource://com.belrelix.lipazoo.game/raw/finalreward");
        // Completion sets REQUEST_VIDEO_FINISHED as the result, which the game then reports as
        // videoFinished().
        shadowOf((MVideoView) video.get().findViewById(org.cocos2dx.lib.R.id.videoPlayer)).getOnCompletionListener().onCompletion(null);
        assertEquals(VideoActivity.REQUEST_VIDEO_FINISHED, shadowOf(video.get()).getResultCode());
        returnToGame(video.get(), video.get().getIntent());
        assertEquals(Collections.singletonList("videoFinished()"), NativeCalls.calls());
    }

    @Test
    public void aFileVideoPausesResumesAndBackLeaves() {
        launch();
        // A file URL loses its scheme and gains .mp4 as the played path.
        ActivityController<VideoActivity> video = playVideo("file:///sdcard/zoo/intro", "/sdcard/zoo/intro.mp4");
        MVideoView player = video.get().findViewById(org.cocos2dx.lib.R.id.videoPlayer);
        ShadowVideoView view = shadowOf(player);
        view.getOnPreparedListener().onPrepared(null);
        // The position 4200 is kept on pause. Seeking to 0 while paused is undone when resume goes
        // back to 4200 and starts again.
        player.seekTo(4200);
        video.pause();
        assertEquals(ShadowVideoView.PAUSE, view.getCurrentVideoState());
        player.seekTo(0);
        video.resume();
        assertEquals(4200, player.getCurrentPosition());
        assertEquals(ShadowVideoView.START, view.getCurrentVideoState());

        // Back leaves the video with RESULT_CANCELED.
        video.get().onBackPressed();
        assertTrue(video.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(video.get()).getResultCode());
    }

    @Test
    public void theSplashVideoPlaysFromTheSecondLaunchUnlessDisabled() {
        launch();
        // On a first run the splash is not started within 500 ms.
        idleFor(500);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // With numberOfRuns at 1, the next launch starts VideoSplashActivity under request code 1.
        RuntimeEnvironment.getApplication().getSharedPreferences("Cocos2dxPrefsFile", 0).edit().putInt("numberOfRuns", 1).commit();
        launch();
        idleFor(500);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VideoSplashActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);
        VideoSplashActivity splash = Robolectric.buildActivity(VideoSplashActivity.class, started.intent).setup().get();
        ShadowVideoView view = shadowOf((MVideoView) splash.findViewById(org.cocos2dx.lib.R.id.videoPlayer));
        // The default test screen's longer side is under 1280 px, so the low video plays.
        assertEquals("android.resource://com.belrelix.lipazoo.game/raw/splashvideo_low", view.getVideoPath());
        view.getOnCompletionListener().onCompletion(null);
        returnToGame(splash, started.intent);
        // Ending the splash sends nothing to the game, unlike a requested video.
        assertTrue(NativeCalls.calls().isEmpty());

        ApplicationInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.belrelix.lipazoo.game").applicationInfo;
        // DISABLE_SPLASH in the application's meta-data stops the splash even on later runs.
        info.metaData = new Bundle();
        info.metaData.putBoolean("DISABLE_SPLASH", true);
        launch();
        idleFor(500);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void savingToTheGalleryTellsTheGame() throws Exception {
        launch();
        File image = new File(activity.getFilesDir(), "zoo.png");
        // A few PNG header bytes are enough; the image is inserted into MediaStore under its file
        // name.
        Files.write(image.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        Cocos2dxHelperExt.saveImageToLibrary(image.getPath());
        idle();
        assertEquals(Collections.singletonList("callSuccess()"), NativeCalls.calls());
        assertEquals("zoo.png", shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));

        NativeCalls.clear();
        // A missing file is reported as callUnSuccess().
        Cocos2dxHelperExt.saveImageToLibrary(new File(activity.getFilesDir(), "missing.png").getPath());
        idle();
        assertEquals(Collections.singletonList("callUnSuccess()"), NativeCalls.calls());
    }
}

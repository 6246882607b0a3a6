/*
 * Drives the record-and-play helpers of Cocos2dxHelperExt and the mute report. A recording is
 * started, recorded() supplies its output file, and then it is stopped, played, re-volumed,
 * stopped again and deleted. The recording time limit is checked against the looper's virtual
 * clock, and mute changes are read back from the native calls the code sends.
 */
package com.belrelix.audiorecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.belrelix.GameTest;
import com.belrelix.cocos2dx.Cocos2dxHelperExt;
import com.belrelix.shadows.NativeCalls;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RecordingAndMuteTest extends GameTest {

    /** Robolectric's recorder takes no sound: the device's part, a 2.5 s recording, is put here. */
    private File recorded() throws Exception {
        // This is the file name and folder where playback later finds the recording. A few bytes
        // are enough because the shadow media player answers playback without decoding anything.
        File record = new File(activity.getFilesDir(), "record.3gp");
        Files.write(record.toPath(), new byte[] {'#', '!', 'A', 'M', 'R'});
        // Registers a 2500 ms duration with no preparation delay for that path; playRecord later
        // returns this value.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(record.getPath()), new ShadowMediaPlayer.MediaInfo(2500, 0));
        return record;
    }

    @Test
    public void recordPlayStopAndDelete() throws Exception {
        launch();
        // With no recording yet, playRecord gives -1.
        assertEquals(-1, Cocos2dxHelperExt.playRecord(0));

        final List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer the code creates, so the test can reach the one that
        // playRecord opens.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
        // 3000 ms is the longest the recording may run; here it is stopped by hand before that.
        assertTrue(Cocos2dxHelperExt.startRecording(3000));
        File record = recorded();
        Cocos2dxHelperExt.stopRecording();

        Cocos2dxHelperExt.setVolume(0.4f);
        assertEquals(0.4f, Cocos2dxHelperExt.getVolume(), 0f);
        // Returns the clip's 2500 ms length and starts playback at 1000 ms, as the position check
        // below shows. The volume set just before is applied to the new player.
        assertEquals(2500, Cocos2dxHelperExt.playRecord(1000));
        idle();
        ShadowMediaPlayer player = shadowOf(players.get(0));
        assertTrue(players.get(0).isPlaying());
        assertEquals(1000, players.get(0).getCurrentPosition());
        assertEquals(0.4f, player.getLeftVolume(), 0f);
        // A volume change also reaches a player that is already playing.
        Cocos2dxHelperExt.setVolume(0.8f);
        assertEquals(0.8f, player.getRightVolume(), 0f);

        Cocos2dxHelperExt.stopRecord(0);
        // Stopping releases the player, so it ends in END rather than in a stopped state.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertTrue(Cocos2dxHelperExt.deleteRecord(0));
        assertFalse(record.exists());
        // The file is already gone, so a second delete reports false and playback is back to -1.
        assertFalse(Cocos2dxHelperExt.deleteRecord(0));
        assertEquals(-1, Cocos2dxHelperExt.playRecord(0));
    }

    @Test
    public void recordingStopsByItselfAfterItsTime() throws Exception {
        launch();
        assertTrue(Cocos2dxHelperExt.startRecording(2000));
        recorded();
        // At 1999 ms of virtual time the 2000 ms recording is still running and cannot be played.
        idleFor(1999);
        assertEquals(-1, Cocos2dxHelperExt.playRecord(0));
        // The last millisecond lets the timed stop run, after which the recording plays with its
        // 2500 ms length.
        idleFor(1);
        assertEquals(2500, Cocos2dxHelperExt.playRecord(0));
    }

    @Test
    public void muteIsToldOnVolumeChangeAndWhenAsked() {
        launch();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // Asking with the music stream at 0 reports muteChanged(true). The volume broadcast after
        // raising the stream to 5 reports muteChanged(false), and nothing else is sent.
        Cocos2dxHelperExt.isMuteHWButton();
        idle();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        activity.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        idle();
        assertEquals(Arrays.asList("muteChanged(true)", "muteChanged(false)"), NativeCalls.calls());
    }
}

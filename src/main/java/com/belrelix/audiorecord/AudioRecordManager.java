package com.belrelix.audiorecord;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone into one file in the app's files directory, plays it back at the set
 * volume and deletes it.
 */
public class AudioRecordManager {
    private static AudioRecordManager sInstance;

    private final Activity mActivity;
    private final AudioRecordHandler mHandler;
    private MediaRecorder mRecorder;
    private MediaPlayer mPlayer;
    private float mVolume = 1.0f;

    private AudioRecordManager(Activity activity, AudioRecordHandler handler) {
        mActivity = activity;
        mHandler = handler;
    }

    public static void initialize(Activity activity, AudioRecordHandler handler) {
        sInstance = new AudioRecordManager(activity, handler);
    }

    public static AudioRecordManager getInstance() {
        return sInstance;
    }

    File getRecordFile() {
        return new File(mActivity.getFilesDir(), "record.3gp");
    }

    /** Records for millisecond ms at most; true when recording began. */
    public boolean startRecording(float millisecond) {
        stopRecording();
        mRecorder = new MediaRecorder();
        try {
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(getRecordFile().getPath());
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException | RuntimeException e) {
            mRecorder.release();
            mRecorder = null;
            return false;
        }
        mHandler.sendEmptyMessageDelayed(AudioRecordHandler.STOP_RECORDING, (long) millisecond);
        return true;
    }

    public void stopRecording() {
        mHandler.removeMessages(AudioRecordHandler.STOP_RECORDING);
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                // stopped before any audio was taken: nothing usable was written
            }
            mRecorder.release();
            mRecorder = null;
        }
    }

    /** Plays the recording from startOffset ms; answers its length in ms, or -1 when there is none. */
    public int startRecord(int startOffset) {
        stopRecord(startOffset);
        File record = getRecordFile();
        if (mRecorder != null || !record.exists()) {
            return -1;
        }
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(record.getPath());
            mPlayer.prepare();
        } catch (IOException | RuntimeException e) {
            mPlayer.release();
            mPlayer = null;
            return -1;
        }
        mPlayer.setVolume(mVolume, mVolume);
        mPlayer.seekTo(startOffset);
        mPlayer.start();
        return mPlayer.getDuration();
    }

    public void stopRecord(int startOffset) {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    /** True when a recording was deleted. */
    public boolean deleteRecord(int startOffset) {
        stopRecord(startOffset);
        return getRecordFile().delete();
    }

    public void setVolume(float v) {
        mVolume = Math.max(0f, Math.min(1f, v));
        if (mPlayer != null) {
            mPlayer.setVolume(mVolume, mVolume);
        }
    }

    public float getVolume() {
        return mVolume;
    }
}

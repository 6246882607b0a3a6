package com.belrelix.audiorecord;

import android.os.Handler;
import android.os.Message;

import com.belrelix.cocos2dx.Cocos2dxActivityExt;

/** Carries the timed stop of a recording. */
public class AudioRecordHandler extends Handler {
    static final int STOP_RECORDING = 1;

    public AudioRecordHandler(Cocos2dxActivityExt activity) {
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == STOP_RECORDING) {
            AudioRecordManager.getInstance().stopRecording();
        }
    }
}

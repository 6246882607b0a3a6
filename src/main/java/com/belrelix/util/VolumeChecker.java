package com.belrelix.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.belrelix.cocos2dx.Cocos2dxActivityExt;

/** Tells the game, on each volume change and when it asks, whether the music stream is muted. */
public class VolumeChecker extends BroadcastReceiver {

    public VolumeChecker(Cocos2dxActivityExt activity) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        isMuteHWButton(context);
    }

    public void isMuteHWButton(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        muteChanged(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0);
    }

    native void muteChanged(boolean isMute);
}

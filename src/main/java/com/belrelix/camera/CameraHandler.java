package com.belrelix.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.belrelix.cocos2dx.Cocos2dxActivityExt;

/**
 * Takes every activity result as message 0 (arg1 request code, arg2 result code, obj the data)
 * and keeps those of the camera and the library: the picture is saved and the game told.
 */
public class CameraHandler extends Handler {

    public CameraHandler(Cocos2dxActivityExt activity) {
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != 0 || (msg.arg1 != CameraManager.REQUEST_CAMERA && msg.arg1 != CameraManager.REQUEST_LIBRARY)) {
            return;
        }
        String path = msg.arg2 == Activity.RESULT_OK ? CameraManager.getInstance().savePicture(msg.arg1, (Intent) msg.obj) : null;
        imageSaved(path != null, path == null ? "" : path);
    }

    native void imageSaved(boolean saved, String path);
}

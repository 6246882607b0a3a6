/*
 * Stand-in for the cocos2d-x engine's Cocos2dxGLSurfaceView: a plain view with no renderer. It
 * keeps the instance in the content view so that the keyboard can be closed from anywhere.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Cocos2dxGLSurfaceView extends View {
    private static Cocos2dxGLSurfaceView sInstance;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        sInstance = this;
    }

    public static void closeIMEKeyboard() {
        final Cocos2dxGLSurfaceView view = sInstance;
        view.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });
    }
}

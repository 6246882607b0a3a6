/*
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity: the game's activity base. No renderer and
 * no GL thread: the content view is a frame with a plain Cocos2dxGLSurfaceView and the engine's
 * Cocos2dxEditBox, and runOnGLThread runs the Runnable at once.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
    private Cocos2dxEditBox mEditBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.init(this);
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.addView(new Cocos2dxGLSurfaceView(this));
        mEditBox = new Cocos2dxEditBox(this);
        frameLayout.addView(mEditBox);
        setContentView(frameLayout);
    }

    public Cocos2dxEditBox getEditBox() {
        return mEditBox;
    }

    public void runOnGLThread(Runnable runnable) {
        // The Runnable runs on the caller's thread before this returns; the engine instead queues
        // it on its GL surface view, to run later on the GL thread.
        runnable.run();
    }
}

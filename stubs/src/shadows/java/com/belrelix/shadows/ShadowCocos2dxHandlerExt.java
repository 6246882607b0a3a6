/* Stand-in for the game's C++ side of Cocos2dxHandlerExt's native methods: each call is recorded. */
package com.belrelix.shadows;

import com.belrelix.cocos2dx.Cocos2dxHandlerExt;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Cocos2dxHandlerExt.class)
public class ShadowCocos2dxHandlerExt {
    @Implementation
    protected void callbackJS(String info, long ptr) {
        NativeCalls.record("callbackJS", info, ptr);
    }

    @Implementation
    protected void dialogClick(int which) {
        NativeCalls.record("dialogClick", which);
    }

    @Implementation
    protected void dialogOkClick() {
        NativeCalls.record("dialogOkClick");
    }

    @Implementation
    protected void videoFinished() {
        NativeCalls.record("videoFinished");
    }

    @Implementation
    protected void changeRect(int delayMillis) {
        NativeCalls.record("changeRect", delayMillis);
    }

    @Implementation
    protected void callSuccess() {
        NativeCalls.record("callSuccess");
    }

    @Implementation
    protected void callUnSuccess() {
        NativeCalls.record("callUnSuccess");
    }
}

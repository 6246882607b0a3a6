/* Stand-in for the game's C++ side of AppActivity's native methods: each call is recorded. */
package com.belrelix.shadows;

import com.belrelix.cpp.AppActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(AppActivity.class)
public class ShadowAppActivity extends ShadowActivity {
    @Implementation
    protected void callInfo(String[] info, String id) {
        NativeCalls.record("callInfo", info, id);
    }

    @Implementation
    protected void callSuccess(String id) {
        NativeCalls.record("callSuccess", id);
    }

    @Implementation
    protected void callError(String id) {
        NativeCalls.record("callError", id);
    }
}

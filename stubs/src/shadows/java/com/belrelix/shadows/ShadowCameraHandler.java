/* Stand-in for the game's C++ side of CameraHandler's native method: each call is recorded. */
package com.belrelix.shadows;

import com.belrelix.camera.CameraHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CameraHandler.class)
public class ShadowCameraHandler {
    @Implementation
    protected void imageSaved(boolean saved, String path) {
        NativeCalls.record("imageSaved", saved, path);
    }
}

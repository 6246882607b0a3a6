/* Stand-in for the game's C++ side of VolumeChecker's native method: each call is recorded. */
package com.belrelix.shadows;

import com.belrelix.util.VolumeChecker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

@Implements(VolumeChecker.class)
public class ShadowVolumeChecker extends ShadowBroadcastReceiver {
    @Implementation
    protected void muteChanged(boolean isMute) {
        NativeCalls.record("muteChanged", isMute);
    }
}

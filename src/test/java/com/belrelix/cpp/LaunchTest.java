/*
 * Checks what launching AppActivity sets up. This covers the helper's link to the activity, a
 * VolumeChecker registered for volume change broadcasts, an open Localytics session, and
 * purchasing turned off when no billing service exists. It then checks immersive mode on focus and
 * that pausing closes the session.
 */
package com.belrelix.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.belrelix.GameTest;
import com.belrelix.cocos2dx.Cocos2dxHelperExt;
import com.belrelix.util.VolumeChecker;
import com.localytics.android.Localytics;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowViewConfiguration;

public class LaunchTest extends GameTest {

    @Test
    public void launchJoinsTheExtToTheActivity() {
        launch();

        assertEquals("2.0.0", Cocos2dxHelperExt.getVersionName());
        boolean volumeReceiver = false;
        // One registered VolumeChecker that has the volume action is enough.
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            volumeReceiver |= w.broadcastReceiver instanceof VolumeChecker
                    && w.intentFilter.hasAction("android.media.VOLUME_CHANGED_ACTION");
        }
        assertTrue(volumeReceiver);
        assertTrue(Localytics.isSessionOpen());
        assertFalse(AppActivity.canPurchase());

        // Without a hardware menu key, gaining focus sets the sticky immersive flag on the decor
        // view.
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        controller.windowFocusChanged(true);
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertTrue((flags & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);

        controller.pause();
        assertFalse(Localytics.isSessionOpen());
        // Completes the lifecycle so the activity is torn down.
        controller.stop().destroy();
    }
}

package com.belrelix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrelix.cpp.AppActivity;
import com.belrelix.shadows.NativeCalls;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Launches the game as the launcher does, with the native calls of the run before forgotten. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;

    @Before
    public void forgetNativeCalls() {
        NativeCalls.clear();
    }

    protected void launch() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until a native call starting with prefix comes, for up to 5 s. */
    protected static boolean awaitCall(String prefix) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            idle();
            for (String call : NativeCalls.calls()) {
                if (call.startsWith(prefix)) {
                    return true;
                }
            }
            Thread.sleep(50);
        }
        return false;
    }
}

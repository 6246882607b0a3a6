/*
 * Base class for the app's Robolectric tests. Before each test it drops the recorded native calls
 * and FileProvider's cached paths. launch then takes AppActivity through its full start-up and
 * keeps both the controller and the activity for the test. The idle helpers drive the main looper,
 * so posted work runs only when a test calls them; awaitCall adds real sleeps for answers that
 * need wall-clock time and not just looper turns.
 */
package com.belrelix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.belrelix.cpp.AppActivity;
import com.belrelix.shadows.NativeCalls;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

/** Launches the game as the launcher does, with what the test before left forgotten. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;

    @Before
    public void forgetTheRunBefore() throws Exception {
        // Without this, calls recorded during an earlier test would appear in this test's calls()
        // list.
        NativeCalls.clear();
        // FileProvider keeps the files folder it found; each Robolectric test has a new one
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    protected void launch() {
        // setup takes the activity through create, start, postCreate, resume and visible. Calling
        // launch again replaces controller and activity with a new instance.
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
        // 100 rounds with a 50 ms sleep make the 5 s limit. Each round first runs every due
        // main-looper task, then checks all recorded calls.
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

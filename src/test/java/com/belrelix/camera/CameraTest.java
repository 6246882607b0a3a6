/*
 * Covers taking and picking pictures through Cocos2dxHelperExt. showCameraView starts the camera
 * with a content Uri to write to, and showLibraryView starts a gallery pick. The returned picture
 * is scaled, saved under the chosen name in the files folder and reported as imageSaved. The name
 * and size given to the last showCameraView also apply to a later library pick.
 */
package com.belrelix.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.belrelix.GameTest;
import com.belrelix.cocos2dx.Cocos2dxHelperExt;
import com.belrelix.shadows.NativeCalls;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Native graphics make Bitmap compress and decode work on real pixels, so the saved sizes can be
 * measured.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest extends GameTest {

    private static void writePicture(OutputStream out) throws Exception {
        try (OutputStream o = out) {
            // The source is 400x200, twice as wide as it is high, so the scaled result's
            // proportions are easy to check.
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    /**
     * Expects exactly one imageSaved(true, path) call, then reads only the saved file's bounds
     * without decoding its pixels.
     */
    private void assertSaved(String name, int width, int height) {
        File saved = new File(activity.getFilesDir(), name);
        assertEquals(Collections.singletonList("imageSaved(true, " + saved.getAbsolutePath() + ")"), NativeCalls.calls());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), bounds);
        assertEquals(width, bounds.outWidth);
        assertEquals(height, bounds.outHeight);
    }

    @Test
    public void aCameraShotIsSavedScaled() throws Exception {
        launch();
        // With 100 the saved picture is expected at 200x100: the 400x200 shot brought to that
        // height, keeping its 2:1 shape.
        Cocos2dxHelperExt.showCameraView("lion.png", 100);
        ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // the camera app writes its picture where it was asked to
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // The Uri's last segment is used as a file name in the files folder, which is where the
        // game then reads the shot.
        writePicture(new FileOutputStream(new File(activity.getFilesDir(), output.getLastPathSegment())));
        // The camera returns no data Intent because the picture is already at EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
        idle();
        assertSaved("lion.png", 200, 100);
    }

    @Test
    public void aLibraryPickIsSavedAndABackOutSavesNothing() throws Exception {
        launch();
        Cocos2dxHelperExt.showCameraView("tiger.jpg", 50);
        Intent shot = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(shot, Activity.RESULT_CANCELED, null);
        idle();
        // A cancelled shot sends imageSaved with false and an empty path.
        assertEquals(Collections.singletonList("imageSaved(false, )"), NativeCalls.calls());

        NativeCalls.clear();
        Cocos2dxHelperExt.showLibraryView();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The library pick comes back as a file Uri. It is saved under the name and size of the
        // last showCameraView call, so tiger.jpg at 50 gives 100x50.
        File picked = new File(activity.getCacheDir(), "gallery.png");
        writePicture(new FileOutputStream(picked));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
        assertSaved("tiger.jpg", 100, 50);
    }

    @Test
    public void hasCameraFollowsTheDevice() {
        launch();
        // hasCamera follows FEATURE_CAMERA_ANY on every call, so flipping the feature takes effect
        // at once.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        assertFalse(Cocos2dxHelperExt.hasCamera());
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        assertTrue(Cocos2dxHelperExt.hasCamera());
    }
}

package com.belrelix.camera;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.belrelix.cocos2dx.Cocos2dxActivityExt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes a picture with the device's camera app, or lets the user pick one from the gallery, and
 * saves it in the app's files directory under the name the game gave, scaled to the height it
 * gave.
 */
public class CameraManager {
    static final int REQUEST_CAMERA = 0x201;
    static final int REQUEST_LIBRARY = 0x202;
    private static final String CAPTURE_FILE = "camera_capture.jpg";

    private static CameraManager sInstance;

    private final Cocos2dxActivityExt mActivityExt;
    private String mImageName = "photo.jpg";
    private int mHeight = 0;

    private CameraManager(Cocos2dxActivityExt activityExt) {
        mActivityExt = activityExt;
    }

    public static void initialize(Cocos2dxActivityExt activityExt, CameraHandler handler) {
        sInstance = new CameraManager(activityExt);
    }

    public static CameraManager getInstance() {
        return sInstance;
    }

    public boolean hasCamera() {
        return mActivityExt.getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public void showCameraView(String imageName, int height) {
        mImageName = imageName;
        mHeight = height;
        Activity activity = mActivityExt.getActivity();
        Uri output = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider",
                new File(activity.getFilesDir(), CAPTURE_FILE));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, REQUEST_CAMERA);
    }

    public void showLibraryView() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        mActivityExt.getActivity().startActivityForResult(intent, REQUEST_LIBRARY);
    }

    /**
     * Saves the picture that a camera shot or a library pick brought, scaled to mHeight pixels
     * high (its own height when mHeight is 0). Answers the saved file's path, or null.
     */
    String savePicture(int requestCode, Intent data) {
        Activity activity = mActivityExt.getActivity();
        Uri source = requestCode == REQUEST_CAMERA ? Uri.fromFile(new File(activity.getFilesDir(), CAPTURE_FILE))
                : data == null ? null : data.getData();
        if (source == null) {
            return null;
        }
        File target = new File(activity.getFilesDir(), mImageName);
        try (InputStream in = activity.getContentResolver().openInputStream(source)) {
            Bitmap picture = BitmapFactory.decodeStream(in);
            if (picture == null) {
                return null;
            }
            if (mHeight > 0 && picture.getHeight() != mHeight) {
                int width = Math.max(1, Math.round(picture.getWidth() * (float) mHeight / picture.getHeight()));
                picture = Bitmap.createScaledBitmap(picture, width, mHeight, true);
            }
            try (OutputStream out = new FileOutputStream(target)) {
                boolean png = mImageName.toLowerCase().endsWith(".png");
                picture.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            }
            return target.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            return null;
        }
    }
}

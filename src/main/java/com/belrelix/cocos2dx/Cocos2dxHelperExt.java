/*
 * Static entry points that relay platform requests to one listener registered by init, plus a few
 * helpers that work directly against the application context from MApplication: URL resolution,
 * reads of shared preferences, pixel conversions and the camera views. init must run before any
 * relaying method, because sCocos2dxHelperListenerExt starts null and every relay dereferences it.
 * Methods of the nested interface mirror the static methods of the same name one to one, so adding
 * a host service means adding it in both places. The preference helpers read another package's
 * preference file through createPackageContext and fall back to an empty string or false when that
 * package is not installed.
 */
package com.belrelix.cocos2dx;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.belrelix.camera.CameraManager;
import com.belrelix.main.MApplication;

import java.util.List;
import java.util.Map;

public class Cocos2dxHelperExt {
    /**
     * Contract the host implements. Each static method below of the same name relays to it, except
     * three cases: showCameraView and showLibraryView go to CameraManager instead, and openGallery
     * is reached only through openUrl.
     */
    public interface Cocos2dxHelperListenerExt {
        /* Sound */
        public void setVolume(float value);
        public float getVolume();

        /* Web view */
        public boolean openUrl(String url);
        public boolean openGallery();
        public int playRecord(int flag);
        public boolean deleteRecord(int flag);
        public boolean startRecording(float millisecond);
        public void stopRecord(int flag);
        public void stopRecording();
        public void displayWebview(int x, int y, int width, int height);
        public void updateUrl(String url);
        public void loadHtmlFromFile(String url, long callbackId);
        public void removeWebview();
        public void callJsOnWebview(String jsonInfo, Map<String, String> mapInfo, long callbackId);

        public void showDialog(String title, String message, String button);
        public void showDialog(String title, String message, String yesButton, String noButton);
        public void playVideo(String videoPath);
        public void saveImageToLibrary(String filepath);
        public void setKeyboardType(int type);

        public boolean copyAssets(String oldPath, String newPath);
        public boolean replaceInFile(String file, Map<String, String> map);
        public void replaceFile(String oldPath, String newPath);
        public double getInches();
        public void initVersionNumberDisplay();
        public void initMemoryDisplay();
        public void initFlagsDisplay();

        public void showSplash(boolean darkStatusBar, float delay, float fadeIn, float fadeOut);
        public void hideSplash(boolean status, float duration);
        public void showProgressWheel(boolean animated);
        public void hideProgressWheel();
        public void showCameraView(String name, int height);
        public void showLibraryView();
        public boolean hasCamera();
        public void presentLocalNotification(String message, String action, String key, String value,
                                             boolean isElapsedTime, int elapsedTimeDays,
                                             int hour, int minute, String repeat);
        public void cancelLocalNotification(String key, String value);
        public String getVersionName();
        public void closeKeyboard();
        public void shareFile(String fileProvider, String mimeType, String filePath, String chooserTitle);
        public boolean isNetworkConnected();
        public void isMuteHWButton();
        public int getAndroidVersion();
        public String getObbPath();
        public String initLanguageDisplay();
        public boolean isLanguageOn();
    }
    /**
     * Single shared listener. It stays null until init and is replaced outright on each later
     * init, so whichever listener was registered last receives every call.
     */
    private static Cocos2dxHelperListenerExt sCocos2dxHelperListenerExt;

    /**
     * Only the listener is kept; the Context argument is ignored, and the other helpers fetch
     * their context from MApplication instead.
     */
    public static void init(final Context activity, final Cocos2dxHelperListenerExt listener) {
        sCocos2dxHelperListenerExt = listener;
    }

    public static boolean openUrl(String url) {
        if (url.startsWith("gallery")) {
            return sCocos2dxHelperListenerExt.openGallery();
        } else {
            return sCocos2dxHelperListenerExt.openUrl(url);
        }
    }

    /**
     * Asks the package manager for activities that accept an ACTION_VIEW intent for this URI with
     * MATCH_DEFAULT_ONLY. True means at least one handler exists; nothing is launched.
     */
    public static boolean canOpenUrl(String url) {
        Context ctx = MApplication.getContext();
        PackageManager pm = ctx.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (activities.size() > 0) {
            return true;
        }
        return false;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Reads a string from a preference file owned by package pkg by first building a context for
     * that package. A package that is not installed yields "", and a missing key also yields ""
     * through the getString default, so callers cannot tell the two cases apart.
     */
    public static String getValueForKey(String key, String pkg, String filename) {
        String result = "";
        SharedPreferences settings = null;

        try {
            Context context = MApplication.getContext();
            Context appContext = context.createPackageContext(pkg, 0);
            settings = appContext.getSharedPreferences(filename, Context.MODE_PRIVATE);
        } catch (PackageManager.NameNotFoundException e) {
            return result;
        }

        if (settings == null) {
            return result;
        }

        result = settings.getString(key, "");
        return result;
    }

    public static void setKeyboardType(int type) {
        Log.d("LLib",  "set keyboard type: " + type);
        sCocos2dxHelperListenerExt.setKeyboardType(type);
    }

    /**
     * Empties this app's "Cocos2dxPrefsFile" preference file. commit writes synchronously and
     * returns whether the write succeeded, which becomes the method's result.
     */
    public static boolean removeUserDefault() {
        Context context = MApplication.getContext();
        String name = "Cocos2dxPrefsFile";
        SharedPreferences settings = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();

        return editor.commit();
    }

    public static double getInches() {
        return sCocos2dxHelperListenerExt.getInches();
    }

    /**
     * The two showDialog overloads differ only in buttons: this one passes a single button label,
     * the next passes a yes and a no label.
     */
    public static void showDialog(String title, String message, String button) {
        sCocos2dxHelperListenerExt.showDialog(title, message, button);
    }

    public static void showDialog(String title, String message, String yesButton, String noButton) {
        sCocos2dxHelperListenerExt.showDialog(title, message, yesButton, noButton);
    }

    public static void saveImageToLibrary(String resPath) {
        sCocos2dxHelperListenerExt.saveImageToLibrary(resPath);
    }

    public static void playVideo(String path) {
        sCocos2dxHelperListenerExt.playVideo(path);
    }

    public static void displayWebview(int x, int y, int width, int height) {
        sCocos2dxHelperListenerExt.displayWebview(x, y, width, height);
    }

    public static void updateUrl(String url) {
        sCocos2dxHelperListenerExt.updateUrl(url);
    }

    public static void loadHtmlFromFile(String url, long callbackId) {
        sCocos2dxHelperListenerExt.loadHtmlFromFile(url, callbackId);
    }

    public static void removeWebview() {
        sCocos2dxHelperListenerExt.removeWebview();
    }

    public static void callJsOnWebview(String jsStr, Map<String, String> mapInfo, long callbackId) {
        sCocos2dxHelperListenerExt.callJsOnWebview(jsStr, mapInfo, callbackId);
    }

    public static boolean copyAssets(String oldPath, String newPath) {
        return sCocos2dxHelperListenerExt.copyAssets(oldPath, newPath);
    }

    public static boolean replaceInFile(String oldPath, Map<String, String> mapList) {
        return sCocos2dxHelperListenerExt.replaceInFile(oldPath, mapList);
    }

    /**
     * Reads a boolean from the "lipa-debug" preferences of the package named here. A missing
     * package or a missing key gives false. Every number maps to the key "flag" followed by that
     * number: 3 reads "flag3" through its case, and 12 reads "flag12" through the default branch.
     */
    public static boolean getFlagByNumber(int flagNum) {
        SharedPreferences pref = null;
        try {
            Context context = MApplication.getContext();
            Context appContext = context.createPackageContext("com.belrelix.lipadebug", 0);
            pref = appContext.getSharedPreferences("lipa-debug", Context.MODE_PRIVATE);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        if (pref == null) {
            return false;
        }

        boolean flag = false;
        switch (flagNum) {
            case 1:
                flag = pref.getBoolean("flag1", false);
                break;
            case 2:
                flag = pref.getBoolean("flag2", false);
                break;
            case 3:
                flag = pref.getBoolean("flag3", false);
                break;
            case 4:
                flag = pref.getBoolean("flag4", false);
                break;
            case 5:
                flag = pref.getBoolean("flag5", false);
                break;
            case 6:
                flag = pref.getBoolean("flag6", false);
                break;
            case 7:
                flag = pref.getBoolean("flag7", false);
                break;
            case 8:
                flag = pref.getBoolean("flag8", false);
                break;
            default:
                flag = pref.getBoolean("flag" + flagNum, false);
                break;
        }

        return flag;
    }

    /**
     * Uses the same preference file as getFlagByNumber but reads "testEnv". When the package is
     * missing, the exception is printed, pref stays null and the result stays false.
     */
    public static boolean getTestEnvEnabled() {
        boolean flag = false;
        SharedPreferences pref = null;
        try {
            Context context = MApplication.getContext();
            Context appContext = context.createPackageContext("com.belrelix.lipadebug", 0);
            pref = appContext.getSharedPreferences("lipa-debug", Context.MODE_PRIVATE);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (pref != null) {
            flag = pref.getBoolean("testEnv", false);
        }

        return flag;
    }

    public static void initVersionNumberDisplay() {
        sCocos2dxHelperListenerExt.initVersionNumberDisplay();
    }

    public static void initMemoryDisplay() {
        sCocos2dxHelperListenerExt.initMemoryDisplay();
    }

    public static void initFlagsDisplay() {
        sCocos2dxHelperListenerExt.initFlagsDisplay();
    }

    public static void showSplash(boolean darkStatusBar, float delay, float fadeIn, float fadeOut) {
        sCocos2dxHelperListenerExt.showSplash(darkStatusBar, delay, fadeIn, fadeOut);
    }

    public static void hideSplash(boolean status, float duration) {
        sCocos2dxHelperListenerExt.hideSplash(status, duration);
    }

    public static void showProgressWheel(boolean animated) {
        sCocos2dxHelperListenerExt.showProgressWheel(animated);
    }

    public static void hideProgressWheel() {
        sCocos2dxHelperListenerExt.hideProgressWheel();
    }

    public static String initLanguageDisplay() {
        return sCocos2dxHelperListenerExt.initLanguageDisplay();
    }

    public static boolean isLanguageOn() {
        return sCocos2dxHelperListenerExt.isLanguageOn();
    }

    /**
     * Logs the provider name and height, then calls the CameraManager singleton directly,
     * bypassing the listener's showCameraView.
     */
    public static void showCameraView(final String name, final int height) {
        Log.d("cocos", "provider: " + name + " height: " + height);

        CameraManager.getInstance().showCameraView(name, height);
    }

    /**
     * Like showCameraView, this goes to CameraManager and not to the listener.
     */
    public static void showLibraryView() {
        CameraManager.getInstance().showLibraryView();
    }

    public static boolean hasCamera() {
        return sCocos2dxHelperListenerExt.hasCamera();
    }

    /**
     * Converts pixels to density-independent pixels. The scale is densityDpi divided by
     * DENSITY_DEFAULT (160): on a 480 dpi screen the scale is 3.0, so 300 px gives 100 dp.
     */
    public static float dpFromPx(int px) {
        Resources resources = MApplication.getContext().getResources();
        float scale = resources.getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;

        return px / scale;
    }

    /**
     * Scales a length laid out for 1366 by 768 to the current screen, taking the larger of the
     * width and height ratios. On 2560 by 1600 the ratios are about 1.874 and 2.083, so 100
     * becomes about 208.3.
     */
    public static float dpByScale(int px) {
        DisplayMetrics dm  = MApplication.getContext().getResources().getDisplayMetrics();

        return (float) (Math.max(dm.widthPixels / 1366.0, dm.heightPixels / 768.0) * px);
    }

    /**
     * All scheduling arguments pass through unchanged; how the elapsed-time flag, days, hour,
     * minute and repeat combine is up to the listener.
     */
    public static void presentLocalNotification(String message, String action, String key, String value,
                                                boolean isElapsedTime, int elapsedTimeDays,
                                                int hour, int minute, String repeat) {
        sCocos2dxHelperListenerExt.presentLocalNotification(message, action, key, value, isElapsedTime, elapsedTimeDays, hour, minute, repeat);
    }

    public static void cancelLocalNotification(String key, String value) {
        sCocos2dxHelperListenerExt.cancelLocalNotification(key, value);
    }

    public static String getVersionName() {
        return sCocos2dxHelperListenerExt.getVersionName();
    }

    public static void closeKeyboard() {
        sCocos2dxHelperListenerExt.closeKeyboard();
    }

    public static void replaceFile(String oldPath, String newPath) {
        sCocos2dxHelperListenerExt.replaceFile(oldPath, newPath);
    }

    public static void shareFile(String fileProvider, String mimeType, String filePath, String chooserTitle) {
        sCocos2dxHelperListenerExt.shareFile(fileProvider, mimeType, filePath, chooserTitle);
    }

    public static boolean isNetworkConnected() {
        return sCocos2dxHelperListenerExt.isNetworkConnected();
    }

    public static void isMuteHWButton() {
        sCocos2dxHelperListenerExt.isMuteHWButton();
    }

    public static int getAndroidVersion() {
        return sCocos2dxHelperListenerExt.getAndroidVersion();
    }

    public static String getObbPath() {
        return sCocos2dxHelperListenerExt.getObbPath();
    }

    public static void setVolume(float value) {
        sCocos2dxHelperListenerExt.setVolume(value);
    }

    public static float getVolume() {
        return sCocos2dxHelperListenerExt.getVolume();
    }

    /**
     * The recording calls are relayed as they are; the flag given to playRecord, stopRecord and
     * deleteRecord is not checked here.
     */
    public static boolean startRecording(float millisecond) {
        return sCocos2dxHelperListenerExt.startRecording(millisecond);
    }

    public static void stopRecording() {
        sCocos2dxHelperListenerExt.stopRecording();
    }

    public static int playRecord(int flag) {
        return sCocos2dxHelperListenerExt.playRecord(flag);
    }

    public static void stopRecord(int flag) {
        sCocos2dxHelperListenerExt.stopRecord(flag);
    }

    public static boolean deleteRecord(int flag) {
        return sCocos2dxHelperListenerExt.deleteRecord(flag);
    }
}

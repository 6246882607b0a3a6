/*
 * Stand-in for the cocos2d-x engine's Cocos2dxHelper: the package name of the running game and
 * the volume of its sound effects (full until the engine's audio, not here, changes it).
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxHelper {
    private static String sPackageName;
    private static float sEffectsVolume = 1.0f;

    static void init(Activity activity) {
        sPackageName = activity.getApplicationInfo().packageName;
    }

    public static String getCocos2dxPackageName() {
        return sPackageName;
    }

    public static float getEffectsVolume() {
        return sEffectsVolume;
    }
}

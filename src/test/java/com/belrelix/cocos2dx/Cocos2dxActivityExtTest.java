/*
 * Covers the helpers Cocos2dxHelperExt gives the game on top of the Cocos2d-x activity. These
 * include opening links and apps, dialogs, asset and file copying, sharing through the
 * FileProvider, and settings read from a debug companion package. They also include screen facts,
 * the keyboard, the game's preferences, and the splash and progress overlays. Each test launches
 * AppActivity first, because the helpers act on the running activity. Results are checked through
 * Robolectric's shadows or the native calls the helpers send back.
 */
package com.belrelix.cocos2dx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrelix.GameTest;
import com.belrelix.shadows.NativeCalls;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.R;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class Cocos2dxActivityExtTest extends GameTest {

    /**
     * Builds a resolvable app whose launch activity is the package name plus .Main, so a test can
     * tell which component was started.
     */
    private static ResolveInfo app(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        return info;
    }

    /**
     * openUrl returns true even when nothing is started. Callers therefore check the returned
     * Intent, which is null when no activity was launched.
     */
    private Intent openUrl(String url) {
        assertTrue(Cocos2dxHelperExt.openUrl(url));
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void openUrlByKind() {
        launch();
        // With no app able to view images, the gallery keyword starts nothing.
        assertNull(openUrl("gallery"));
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        // The gallery app is found as the handler for viewing images, then opened through that
        // package's launcher entry.
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("image/*"), app("com.gallery"));
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.gallery"), app("com.gallery"));
        assertEquals("com.gallery", openUrl("gallery").getComponent().getPackageName());

        // A mailto link becomes a send Intent, with the recipient in EXTRA_EMAIL and the subject
        // query in EXTRA_SUBJECT.
        Intent mail = openUrl("mailto:keeper@zoo.org?subject=Lions");
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("keeper@zoo.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Lions", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        assertEquals(Uri.parse("https://zoo.org/"), openUrl("https://zoo.org/").getData());

        // A custom scheme with no handler cannot be opened. Once a package handles it, that app is
        // started by its main entry instead of being handed the link.
        assertFalse(Cocos2dxHelperExt.canOpenUrl("zoo://feed"));
        assertNull(openUrl("zoo://feed"));
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zoo://feed")), app("org.zoo"));
        assertTrue(Cocos2dxHelperExt.canOpenUrl("zoo://feed"));
        Intent other = openUrl("zoo://feed");
        assertEquals(Intent.ACTION_MAIN, other.getAction());
        assertEquals("org.zoo.Main", other.getComponent().getClassName());
    }

    @Test
    public void dialogButtonsReachTheGame() {
        launch();
        Cocos2dxHelperExt.showDialog("Zoo", "Feed the lions?", "OK");
        idle();
        AlertDialog one = (AlertDialog) ShadowDialog.getLatestDialog();
        // When only one button text is given, the negative button is hidden.
        assertEquals(View.GONE, one.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        one.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Cocos2dxHelperExt.showDialog("Zoo", "Feed the lions?", "Yes", "No");
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // The positive button reports 0 and the negative one reports 1, in click order.
        assertEquals(Arrays.asList("dialogClick(0)", "dialogClick(1)"), NativeCalls.calls());
    }

    @Test
    public void filesAreCopiedReplacedAndShared() throws Exception {
        launch();
        File files = activity.getFilesDir();
        new File(files, "www").mkdirs();
        // Copies the asset folder recursively into files/www, subfolders included. A target whose
        // parent folder does not exist gives false.
        assertTrue(Cocos2dxHelperExt.copyAssets("web", "www"));
        assertEquals("nested\n", new String(Files.readAllBytes(new File(files, "www/sub/note.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(files, "www/index.html").isFile());
        assertFalse(Cocos2dxHelperExt.copyAssets("web", "missing/www"));

        // The saves folder did not exist before, so replaceFile creates it before writing the same
        // content there.
        Cocos2dxHelperExt.replaceFile("www/sub/note.txt", "saves/note.txt");
        assertEquals("nested\n", new String(Files.readAllBytes(new File(files, "saves/note.txt").toPath()), StandardCharsets.UTF_8));

        // With no expansion file the path is an empty string, not null.
        assertEquals("", Cocos2dxHelperExt.getObbPath());

        Cocos2dxHelperExt.shareFile("com.belrelix.lipazoo.game.fileprovider", "text/plain", "saves/note.txt", "Share");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared Uri is the authority, then the provider's files path name, then the relative
        // path.
        assertEquals(Uri.parse("content://com.belrelix.lipazoo.game.fileprovider/files/saves/note.txt"), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void debugCompanionAppSetsOverlaysAndFlags() throws Exception {
        launch();
        // Without the companion package every flag is off, values are empty and the language
        // display gives null.
        assertFalse(Cocos2dxHelperExt.getFlagByNumber(3));
        assertFalse(Cocos2dxHelperExt.getTestEnvEnabled());
        assertEquals("", Cocos2dxHelperExt.getValueForKey("server", "com.belrelix.lipadebug", "lipa-debug"));
        assertNull(Cocos2dxHelperExt.initLanguageDisplay());

        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.belrelix.lipadebug";
        companion.applicationInfo = new ApplicationInfo();
        companion.applicationInfo.packageName = companion.packageName;
        // The companion's data folder sits beside the game's, so createPackageContext finds its
        // preferences.
        companion.applicationInfo.dataDir = new File(activity.getDataDir().getParentFile(), companion.packageName).getPath();
        shadowOf(activity.getPackageManager()).installPackage(companion);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().createPackageContext(companion.packageName, 0)
                .getSharedPreferences("lipa-debug", Context.MODE_PRIVATE);
        // Flags are stored as flag plus their number. flag4 is never written and so reads false.
        prefs.edit().putBoolean("flag3", true).putBoolean("flag12", true).putBoolean("testEnv", true).putString("server", "test")
                .putBoolean("showInfo", true).putBoolean("showLang", true).putString("valLang", "de").putBoolean("showVer", true).commit();
        assertTrue(Cocos2dxHelperExt.getFlagByNumber(3));
        assertTrue(Cocos2dxHelperExt.getFlagByNumber(12));
        assertFalse(Cocos2dxHelperExt.getFlagByNumber(4));
        assertTrue(Cocos2dxHelperExt.getTestEnvEnabled());
        assertEquals("test", Cocos2dxHelperExt.getValueForKey("server", "com.belrelix.lipadebug", "lipa-debug"));

        Cocos2dxHelperExt.initFlagsDisplay();
        idle();
        // Of the eight shown slots only the third holds 1, for flag3; flag12 does not appear.
        assertEquals("Flags: 0 | 0 | 1 | 0 | 0 | 0 | 0 | 0 |", ((TextView) activity.findViewById(R.id.tv_flags)).getText().toString());
        // With showLang on, initLanguageDisplay returns valLang and the language state reads on.
        assertEquals("de", Cocos2dxHelperExt.initLanguageDisplay());
        assertTrue(Cocos2dxHelperExt.isLanguageOn());
        Cocos2dxHelperExt.initVersionNumberDisplay();
        idle();
        assertEquals("Language: de", ((TextView) activity.findViewById(R.id.tv_lang)).getText().toString());
        assertEquals("Version: 2.0.0", ((TextView) activity.findViewById(R.id.tv_ver)).getText().toString());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-xhdpi")
    public void deviceFacts() {
        launch();
        // w640dp-h360dp at xhdpi is 1280x720 px at 320 dpi. The diagonal, sqrt(1280²+720²) ≈
        // 1468.6 px, divided by 320 gives about 4.59 inches.
        assertEquals(4.59, Cocos2dxHelperExt.getInches(), 0.01);
        assertEquals("2.0.0", Cocos2dxHelperExt.getVersionName());
        assertEquals(35, Cocos2dxHelperExt.getAndroidVersion());
        // At xhdpi one dp is two px, so 100 px is 50 dp.
        assertEquals(50f, Cocos2dxHelperExt.dpFromPx(100), 0f);
        // Scales by the screen's short side against 768: 720/768 × 100 = 93.75.
        assertEquals(720 / 768.0 * 100, Cocos2dxHelperExt.dpByScale(100), 0.001);
        // Robolectric starts with a connected active network; clearing it makes the helper report
        // false.
        assertTrue(Cocos2dxHelperExt.isNetworkConnected());
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(Cocos2dxHelperExt.isNetworkConnected());
    }

    @Test
    public void keyboardTypeAndClose() {
        launch();
        View editBox = ((Cocos2dxActivity) activity).getEditBox();
        // Type 12 is expected to give a password text field and type 3 plain text.
        Cocos2dxHelperExt.setKeyboardType(12);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, ((TextView) editBox).getInputType());
        Cocos2dxHelperExt.setKeyboardType(3);
        assertEquals(InputType.TYPE_CLASS_TEXT, ((TextView) editBox).getInputType());

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editBox, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // closeKeyboard hides the soft input that was shown for the edit box.
        Cocos2dxHelperExt.closeKeyboard();
        idle();
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void removeUserDefaultClearsTheGamesPrefs() {
        launch();
        SharedPreferences prefs = activity.getSharedPreferences("Cocos2dxPrefsFile", 0);
        prefs.edit().putInt("numberOfRuns", 3).commit();
        // Clears the Cocos2dxPrefsFile store, including the numberOfRuns counter that the splash
        // video check also reads.
        assertTrue(Cocos2dxHelperExt.removeUserDefault());
        assertFalse(prefs.contains("numberOfRuns"));
    }

    @Test
    public void splashAndProgressWheel() {
        launch();
        // A 0.5 s delay and a 1 s fade-in. The splash view is absent at 499 ms and present at 500
        // ms with a 1000 ms animation.
        Cocos2dxHelperExt.showSplash(false, 0.5f, 1f, 0f);
        idleFor(499);
        assertNull(activity.findViewById(R.id.splash_relative));
        idleFor(1);
        View splash = activity.findViewById(R.id.splash_relative);
        assertEquals(1000, shadowOf(splash).getAnimations().get(0).getDuration());
        assertEquals("LipaZoo", ((TextView) splash.findViewById(R.id.text)).getText().toString());
        // A faded hide of 2 s adds a 2000 ms animation. The view is removed only once the clock
        // has passed those 2000 ms.
        Cocos2dxHelperExt.hideSplash(true, 2f);
        assertEquals(2000, shadowOf(splash).getAnimations().get(1).getDuration());
        // Robolectric runs a started fade to its end, moving the clock on with it
        assertNotNull(activity.findViewById(R.id.splash_relative));
        idleFor(2000);
        assertNull(activity.findViewById(R.id.splash_relative));
        // Hiding without a fade removes the splash at once.
        Cocos2dxHelperExt.showSplash(false, 0f, 1f, 0f);
        idle();
        Cocos2dxHelperExt.hideSplash(false, 2f);
        assertNull(activity.findViewById(R.id.splash_relative));

        FrameLayout content = activity.findViewById(android.R.id.content);
        int children = content.getChildCount();
        // The wheel is added as the content's last child, a FrameLayout holding a ProgressBar.
        // true makes it clickable, so touches stop there; false does not.
        Cocos2dxHelperExt.showProgressWheel(true);
        View wheel = content.getChildAt(children);
        assertTrue(((FrameLayout) wheel).getChildAt(0) instanceof ProgressBar);
        assertTrue(wheel.isClickable());
        // Hiding removes the wheel, so the child count returns to what it was.
        Cocos2dxHelperExt.hideProgressWheel();
        assertEquals(children, content.getChildCount());
        Cocos2dxHelperExt.showProgressWheel(false);
        assertFalse(content.getChildAt(children).isClickable());
    }
}

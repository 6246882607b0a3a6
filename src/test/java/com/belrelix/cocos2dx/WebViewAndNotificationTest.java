/*
 * Checks the web view overlay and local notifications. displayWebview adds an MWebView to the
 * content frame at the given place, and later calls load pages, run script and change the URL on
 * it. The page answers through a JavaScript interface named Android, and back presses go through
 * the page history first. replaceInFile is checked to hold its edit until a page has finished
 * loading.
 */
package com.belrelix.cocos2dx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.FrameLayout;

import com.belrelix.GameTest;
import com.belrelix.cpp.AppActivity;
import com.belrelix.main.MWebView;
import com.belrelix.shadows.NativeCalls;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

public class WebViewAndNotificationTest extends GameTest {

    /**
     * Returns the first MWebView among the content frame's children, or null once it has been
     * removed.
     */
    private MWebView findWebView() {
        FrameLayout content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof MWebView) {
                return (MWebView) content.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void webViewShowsLoadsCallsBackGoesBackAndGoes() throws Exception {
        launch();
        // Left and top become margins and the last two values the size. JavaScript is turned on.
        Cocos2dxHelperExt.displayWebview(10, 20, 300, 200);
        idle();
        MWebView webView = findWebView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView.getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertEquals(300, params.width);
        assertEquals(200, params.height);
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        ShadowWebView shadow = shadowOf(webView);
        // Asset paths load from the android_asset URL. 42 is the callback id that page answers are
        // tagged with.
        Cocos2dxHelperExt.loadHtmlFromFile("web/index.html", 42L);
        idle();
        assertEquals("file:///android_asset/web/index.html", shadow.getLastLoadedUrl());
        Cocos2dxHelperExt.callJsOnWebview("feed", Collections.singletonMap("animal", "lion"), 42L);
        idle();
        // The call becomes a javascript: URL that calls call with the name and the map as JSON.
        assertEquals("javascript:call(\"feed\", {\"animal\":\"lion\"})", shadow.getLastLoadedUrl());

        Object page = shadow.getJavascriptInterface("Android");
        // Invoked by reflection as a page script would do. The answer reaches the game as
        // callbackJS with the id given earlier.
        page.getClass().getMethod("callback", String.class).invoke(page, "fed");
        assertEquals(Collections.singletonList("callbackJS(fed, 42)"), NativeCalls.calls());

        Cocos2dxHelperExt.updateUrl("https://example.org/zoo");
        idle();
        assertEquals("https://example.org/zoo", shadow.getLastLoadedUrl());
        // the user went from the first page to a second one
        shadow.pushEntryToHistory("https://example.org/zoo");
        shadow.pushEntryToHistory("https://example.org/zoo/lions");
        // With history to go back to, back moves the view one page back and the activity stays
        // open.
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        Cocos2dxHelperExt.removeWebview();
        idle();
        assertNull(findWebView());
        // With the view gone, back still does not finish the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void replaceInFileWaitsForThePage() throws Exception {
        launch();
        File page = new File(activity.getFilesDir(), "page.html");
        Files.write(page.toPath(), "Hello NAME".getBytes(StandardCharsets.UTF_8));
        Cocos2dxHelperExt.displayWebview(0, 0, 100, 100);
        idle();
        MWebView webView = findWebView();

        // Before any page has finished loading, replaceInFile returns false and the file stays
        // unchanged for at least 300 ms.
        assertFalse(Cocos2dxHelperExt.replaceInFile("page.html", Collections.singletonMap("NAME", "Zoo")));
        idleFor(300);
        assertEquals("Hello NAME", new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));

        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/web/index.html");
        idleFor(100);
        // Once a page finishes, the held replacement runs within 100 ms, and the file is written
        // back with a line ending.
        assertEquals("Hello Zoo\n", new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void notificationIsPostedAndCancelled() {
        launch();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id string 7 becomes notification id 7; cancelling with the same id and lions removes
        // it.
        Cocos2dxHelperExt.presentLocalNotification("The lions are hungry", "Feed", "7", "lions", false, 1, 10, 30, "");
        idle();
        Notification notification = shadowOf(manager).getNotification(7);
        assertNotNull(notification);
        assertEquals("The lions are hungry", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification.getSmallIcon());
        // Tapping the notification opens AppActivity.
        assertEquals(AppActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntents()[0].getComponent().getClassName());

        Cocos2dxHelperExt.cancelLocalNotification("7", "lions");
        idle();
        assertNull(shadowOf(manager).getNotification(7));
    }
}

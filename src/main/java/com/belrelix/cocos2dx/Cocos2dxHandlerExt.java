/*
 * Runs UI-thread actions that the game side requests by posting a Message whose what is one of the
 * HANDLER_ constants and whose obj is one of the nested Open* holders. handleMessage casts obj to
 * the holder that each action expects, then opens links, galleries, videos, dialogs, notifications
 * or an embedded web view on the activity held by weak reference. Results go back through the
 * native methods declared at the end. The webView field is the state shared across calls:
 * showWebview creates it, the load, script and back calls act on it only while it is non-null, and
 * removeWebview clears it.
 */
package com.belrelix.cocos2dx;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.MailTo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.belrelix.main.MWebView;
import com.belrelix.photostorage.StorageRunnable;
import com.belrelix.video.VideoActivity;
import com.belrelix.video.VideoSplashActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.R;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class Cocos2dxHandlerExt extends Handler implements ICocos2dxHandlerExt {
	/***************
	 * static
	 ***************/
	public static final int HANDLER_OPEN_URL = 3;
	public static final int HANDLER_OPEN_GALLERY = 4;
	public static final int HANDLER_SAVE_IMAGE_TO_LIBRARY = 5;
	public static final int HANDLER_CAN_OPEN_URL = 6;
	public static final int HANDLER_PLAY_VIDEO = 7;
	public static final int HANDLER_ONACTIVITY_RESULT = 8;
	public static final int HANDLER_SHOW_DIALOG = 9;
	public static final int HANDLER_SHOW_WEBVIEW = 10;
	public static final int HANDLER_UPDATE_URL = 11;
	public static final int HANDLER_REMOVE_WEBVIEW = 12;
	public static final int HANDLER_LOAD_HTML_FROMFILE = 13;
	public static final int HANDLER_CALL_JS_ON_WEBVIEW = 14;
	public static final int HANDLER_PRESENT_NOTIFICATION = 15;
	public static final int HANDLER_CANCEL_NOTIFICATION = 16;
	public static final int HANDLER_PLAY_VIDEO_SPLASH = 17;
	protected static final int HANDLER_CHANGE_RECT = 18;

	/**
	 * Weak, so this handler does not keep the activity alive; every action dereferences it without
	 * a null check, so messages must only be handled while the activity still exists.
	 */
	private WeakReference<Cocos2dxActivityExt> mActivity;
	/**
	 * Set by showWebview and nulled by removeWebview; the updateUrl, loadHtmlFromFile,
	 * callJsOnWebview and goBackInWebview paths silently do nothing while it is null.
	 */
	protected MWebView webView = null;
	private int delayMillis = 0;
	/**
	 * Position and size of the current web view in pixels, kept from the last HANDLER_SHOW_WEBVIEW
	 * message.
	 */
	private OpenRectangle webviewRectangle;

	public static class OpenString {
		public String str;
		public OpenString(String str) {
			this.str = str;
		}
	}
	
	/**
	 * Ordered strings for showDialog: title, message, positive button, and optionally a negative
	 * button.
	 */
	public static class OpenStringVariable {
		ArrayList<String> strings = new ArrayList<String>();
		public OpenStringVariable(String...s) {
			for (String string : s) {
				strings.add(string);
			}
		}
	}
	
	public static class OpenRectangle {
		public int x, y, width, height;
		public OpenRectangle(int x, int y, int width, int height) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}
	}
	
	public static class OpenVideo {
		public String url;
		public OpenRectangle rectangle;
		public OpenVideo(String url, OpenRectangle rect) {
			this.url = url;
			this.rectangle = rect;
		}
	}
	
	/**
	 * File path under the app assets plus the pointer value that loadHtmlFromFile attaches to the
	 * web view.
	 */
	public static class OpenWebview {
		OpenString str;
		long ptr;
		public OpenWebview(OpenString str, long ptr) {
			this.str = str;
			this.ptr = ptr;
		}
	}
	
	/**
	 * Script call request: params become a JSON object passed to the page's call function under
	 * the given name.
	 */
	public static class OpenJSBundle {
		public String name;
		public Map<String, String > params;
		long ptr;
		OpenJSBundle(String name, Map<String, String> map, long ptr) {
			this.name = name;
			this.params = map;
			this.ptr = ptr;
		}
	}
	
	/**
	 * Notification data; userInfoFirst doubles as the notification id, so present and cancel
	 * requests must use the same value.
	 */
	public static class OpenNotification {
		public String alertBodyTitle;
		public String alertActionButtonTitle;
		public String userInfoFirst;
		public String userInfoSecond;
		public boolean inParticualTime;
		int inDays, hour, minutes;
		public String dateStr;

		public OpenNotification(String userInfoFirst, String userInfoSecond) {
			this.userInfoFirst = userInfoFirst;
			this.userInfoSecond = userInfoSecond;
		}

		public OpenNotification(String alertBodyTitle,
				String alertActionButtonTitle, String userInfoFirst,
				String userInfoSecond, boolean inParticularTime, int inDays,
				int hour, int minutes, String dateStr) {
			this.alertBodyTitle = alertBodyTitle;
			this.alertActionButtonTitle = alertActionButtonTitle;
			this.userInfoFirst = userInfoFirst;
			this.userInfoSecond = userInfoSecond;
			this.inParticualTime = inParticularTime;
			this.inDays = inDays;
			this.hour = hour;
			this.minutes = minutes;
			this.dateStr = dateStr;
		}
	}
	
	public Cocos2dxHandlerExt(Cocos2dxActivityExt activity) {
		mActivity = new WeakReference<Cocos2dxActivityExt>(activity);
	}

	/**
	 * Message codes with no case here are ignored.
	 */
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case HANDLER_OPEN_URL:
			openUrl(msg);
			break;
		case HANDLER_OPEN_GALLERY:
			openGallery();
			break;
		case HANDLER_SAVE_IMAGE_TO_LIBRARY:
			saveImageToLibrary(msg);
			break;
		case HANDLER_PLAY_VIDEO:
			playVideo(msg);
			break;
		case HANDLER_ONACTIVITY_RESULT:
			onActivityResult(msg);
			break;
		case HANDLER_SHOW_DIALOG:
			showDialog(msg);
			break;
		case HANDLER_SHOW_WEBVIEW:
			showWebview(msg);
			break;
		case HANDLER_REMOVE_WEBVIEW:
			removeWebview();
			break;
		case HANDLER_UPDATE_URL:
			updateUrl(msg);
			break;
		case HANDLER_LOAD_HTML_FROMFILE:
			loadHtmlFromFile(msg);
			break;
		case HANDLER_CALL_JS_ON_WEBVIEW:
			callJsOnWebview(msg);
			break;
		case HANDLER_PRESENT_NOTIFICATION:
			presentNotification(msg);
			break;
		case HANDLER_CANCEL_NOTIFICATION:
			cancelNotification(msg);
			break;
		case HANDLER_PLAY_VIDEO_SPLASH:
			playVideoSplash(msg);
			break;
		case HANDLER_CHANGE_RECT:
			changeRect(msg);
			break;
		}
	}

	/**
	 * Forwards arg1 unchanged to the native changeRect.
	 */
	private void changeRect(Message msg) {
		changeRect(msg.arg1);
	}

	private void playVideoSplash(Message msg) {
		Intent i = new Intent();
		i.setClass(mActivity.get().getActivity(), VideoSplashActivity.class);
		// Request code 1 keeps the splash result out of the REQUEST_VIDEO_FINISHED check in
		// onActivityResult.
		mActivity.get().getActivity().startActivityForResult(i, 1);
		mActivity.get().getActivity().overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}

	/**
	 * Needs at least three strings or the get calls throw; a fourth string adds a negative button.
	 * The positive button reports 0 and the negative reports 1 through dialogClick.
	 */
	private void showDialog(Message msg) {
		final OpenStringVariable dialogMessage = (OpenStringVariable) msg.obj;
        AlertDialog.Builder adb = new AlertDialog.Builder(mActivity.get().getActivity())
        .setTitle(dialogMessage.strings.get(0))
        .setMessage(dialogMessage.strings.get(1))
        .setPositiveButton(dialogMessage.strings.get(2), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialogClick(0);
            }
        });
        if(dialogMessage.strings.size() > 3) {
        	adb.setNegativeButton(dialogMessage.strings.get(3), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialogClick(1);
				}
			});
        }
		AlertDialog d = adb.create();
		d.show();
	}

	/**
	 * Replaces the webView field with a new view each time; calling it again without removeWebview
	 * first leaves the earlier view on screen.
	 */
	private void showWebview(Message msg) {
		webviewRectangle = (OpenRectangle) msg.obj;
		webView = new MWebView(mActivity.get().getActivity());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Marks the activity once a page finishes loading.
				mActivity.get().isHtmlLoaded = true;
			}
		});
		// Captured copy so the script callback reports the pointer of the view it was attached to,
		// even after the field is replaced or nulled.
		final MWebView shown = webView;
		// The page answers the game with Android.callback(text)
		webView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void callback(String info) {
				callbackJS(info, shown.getPointer());
			}
		}, "Android");
		// The rectangle is applied as size plus top-left margins, so OpenRectangle(10, 20, 300,
		// 200) gives a 300 by 200 view placed 10 pixels from the left and 20 from the top.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(webviewRectangle.width, webviewRectangle.height);
		params.leftMargin = webviewRectangle.x;
		params.topMargin = webviewRectangle.y;
		mActivity.get().getActivity().addContentView(webView, params);
	}

	private void removeWebview() {
		if (webView != null) {
			((ViewGroup) webView.getParent()).removeView(webView);
			webView.destroy();
			webView = null;
		}
	}

    /**
     * The null check runs inside the posted Runnable, so it sees the field as it is when the UI
     * thread executes it, not when the message arrived.
     */
    private void updateUrl(Message msg) {
    	final OpenString os = (OpenString) msg.obj;
    	mActivity.get().getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(webView != null) {
					webView.loadUrl(os.str);
				}
			}
		});
	}

	private void loadHtmlFromFile(Message msg) {
		final OpenWebview ow = (OpenWebview) msg.obj;
    	mActivity.get().getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Cocos2dxActivityExt.isNextActivityNative = true;
				if(webView != null) {
					Log.d("Cocos2dxHandlerExt", "loadHtmlFromFile,webView.setPointer:" + ow.ptr);
					webView.setPointer(ow.ptr).loadUrl("file:///android_asset/"
							+ ow.str.str);
				}
			}
		});
	}

	private void callJsOnWebview(Message msg) {
		final OpenJSBundle ojsb = (OpenJSBundle) msg.obj;
		// Built here from the map, so a name score with params {value: 5} becomes the URL
		// javascript:call("score", {"value":"5"}).
		final JSONObject json = new JSONObject(ojsb.params);
		mActivity.get().getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(webView != null) {
					webView.loadUrl("javascript:" + String.format("call(\"%s\", %s)", ojsb.name, json.toString()));
				}
			}
		});
	}

	private void onActivityResult(Message msg) {
		int requestCode = msg.arg1;
		Log.d("mD", "onActivityResult");
		// REQUEST_VIDEO_FINISHED is the request code playVideo passes to startActivityForResult. Only
		// that result fires videoFinished; the splash video uses 1 and so never does.
		if (requestCode == VideoActivity.REQUEST_VIDEO_FINISHED) {
			onVideoFinished();
		}
	}

	/**
	 * Posts the notification at once; tapping it reopens this activity class with
	 * EXTRA_FROM_NOTIFICATION set, on top of its declared parent stack.
	 */
	private void presentNotification(Message msg) {
		OpenNotification on = (OpenNotification) msg.obj;
		int notificationId = getNotificationId(on.userInfoFirst);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				mActivity.get().getActivity())
				.setSmallIcon(R.drawable.icon)
				.setContentText(on.alertBodyTitle).setAutoCancel(true);
		Intent resultIntent = new Intent(mActivity.get().getActivity(),
				mActivity.get().getActivity().getClass());
		resultIntent.putExtra(Cocos2dxActivityExt.EXTRA_FROM_NOTIFICATION, true);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(mActivity.get().getActivity());
		stackBuilder.addParentStack(mActivity.get().getActivity().getClass());
		stackBuilder.addNextIntent(resultIntent);
		// Request code 0 with FLAG_UPDATE_CURRENT means later notifications reuse and update the
		// same PendingIntent rather than adding new ones.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager = (NotificationManager) mActivity.get().getActivity()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(notificationId, mBuilder.build());
	}
	
	/**
	 * Numeric strings become the id, so "42" gives 42; non-numeric text or null makes parseInt
	 * throw NumberFormatException and the id falls back to 0, so all such notifications share id
	 * 0.
	 */
	private int getNotificationId(String userInfoFirst) {
		int notificationId = 0;
		try {
			notificationId = Integer.parseInt(userInfoFirst);
		} catch (NumberFormatException e) {

		}
		return notificationId;
	}

	private void cancelNotification(Message msg) {
		OpenNotification on = (OpenNotification) msg.obj;
		NotificationManager mNotificationManager = (NotificationManager) mActivity.get().getActivity()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Uses the same id derivation as presentNotification, so cancelling with the same
		// userInfoFirst removes that notification.
		mNotificationManager.cancel(getNotificationId(on.userInfoFirst));
	}
	
	private void saveImageToLibrary(Message msg) {
		OpenString resPath = (OpenString) msg.obj;
		((Cocos2dxActivity)mActivity.get().getActivity()).runOnGLThread(new StorageRunnable(resPath.str, this));
	}

	private void playVideo(Message msg) {
		OpenString name = (OpenString) msg.obj;
		Intent i = new Intent();
		i.setClass(mActivity.get().getActivity(), VideoActivity.class);
		i.putExtra("name", name.str);
		// The current effects volume is handed to the video screen along with the name.
		i.putExtra("volume", Cocos2dxHelper.getEffectsVolume());
		// This request code is what onActivityResult matches to call videoFinished.
		mActivity.get().getActivity().startActivityForResult(i, VideoActivity.REQUEST_VIDEO_FINISHED);
	}
	
	/**
	 * Returns true only for mailto links; the other branches return false even when an activity
	 * starts.
	 */
	private boolean openUrl(Message msg) {
		boolean ok = false;
		OpenString url = (OpenString) msg.obj;
		if(url.str.startsWith("mailto:")) {
			// The mail fields are copied into a plain-text send intent, so the chosen mail app
			// receives recipient, subject, cc and body as extras.
			MailTo mt = MailTo.parse(url.str); 
			Intent i = new Intent(Intent.ACTION_SEND); 
			i.setType("text/plain"); 
			i.putExtra(Intent.EXTRA_EMAIL, new String[] {mt.getTo()}); 
			i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject()); 
			i.putExtra(Intent.EXTRA_CC, mt.getCc()); 
			i.putExtra(Intent.EXTRA_TEXT, mt.getBody()); 
			mActivity.get().getActivity().startActivity(i);
			ok = true;
		} else if(url.str.startsWith("http://") || url.str.startsWith("https://")) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url.str));
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			// Launch failures, such as no browser being installed, are swallowed and leave the
			// game unchanged.
			try {
				Cocos2dxActivityExt.isNextActivityNative = true;
				mActivity.get().getActivity().startActivity(i);
			} catch (Exception e) {
				
			}
		} else {
			// Other schemes: launch the main activity of the first app that handles the URL
			PackageManager packageManager = mActivity.get().getActivity().getPackageManager();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.str));
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // With no matching app nothing is launched; otherwise only the first match is used,
            // and it is started at its launcher entry point rather than given the URL itself.
            if (list.size() > 0) {
                ResolveInfo resolveInfo = list.get(0);
                ActivityInfo activity = resolveInfo.activityInfo;
                ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                Intent i = new Intent(Intent.ACTION_MAIN);

                i.addCategory(Intent.CATEGORY_LAUNCHER);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                i.setComponent(name);
                Cocos2dxActivityExt.isNextActivityNative = true;
    			mActivity.get().getActivity().startActivity(i);
            }
		}
		return ok;
	}
	
	private boolean openGallery() {
		boolean ok = false;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setType("image/*");
        // An empty list makes get(0) throw, which the generic catch absorbs, so openGallery then
        // returns false.
        List<ResolveInfo> list=mActivity.get().getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        try {
        	ResolveInfo resolveInfo = list.get(0);
        	// Launches the gallery app's own start screen rather than viewing a particular image.
        	intent = mActivity.get().getActivity().getPackageManager().getLaunchIntentForPackage(resolveInfo.activityInfo.packageName );
        	Cocos2dxActivityExt.isNextActivityNative = true;
			mActivity.get().getActivity().startActivity(intent);
			ok = true;
		} catch (ActivityNotFoundException e2) {
			
		} catch (Exception e2) {
			
		}	
		return ok;
	}
	
    /**
     * Implemented in native code; these carry dialog choices, page callbacks, video completion and
     * rectangle changes back to the game.
     */
    native void callbackJS(String info, long ptr);
    native void dialogClick(int which);
    native void dialogOkClick();
    native void videoFinished();
    native void changeRect(int delayMillis);

	public void onEventSuccess() {
		callSuccess();
	}

	native void callSuccess();

	public void onEventUnSuccess() {
		callUnSuccess();
	}

	native void callUnSuccess();

	public void onVideoFinished() {
		videoFinished();
	}

	@Override
	public boolean goBackInWebview() {
		boolean ret = false;
		if(webView != null && webView.canGoBack()) {
			webView.goBack();
			ret = true;
		}
		return ret;
	}

}

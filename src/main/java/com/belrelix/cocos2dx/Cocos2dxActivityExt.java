/*
 * Connects a Cocos2d-x game to Android features. An owning activity passes itself to create, and
 * then the engine's listener calls either act directly or pack their arguments into Message
 * objects for Cocos2dxHandlerExt, the camera handler or the audio handler. create sets up the
 * wrapped activity, edit box, handlers and volume receiver, so it must run before any other
 * method. onDestroy unregisters that receiver and stops the memory timer. The debug overlays share
 * one inflated debug layout, added once and then found by id. The progress wheel keeps its view in
 * pb so that show and hide pair up.
 */
package com.belrelix.cocos2dx;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.belrelix.audiorecord.AudioRecordHandler;
import com.belrelix.audiorecord.AudioRecordManager;
import com.belrelix.camera.CameraHandler;
import com.belrelix.camera.CameraManager;
import com.belrelix.main.MApplication;
import com.belrelix.util.VolumeChecker;
import com.belrelix.video.VideoActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditBox;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.R;

/**
 * A plain object, not an activity, so every window or view call goes through the activity passed
 * to create.
 */
public class Cocos2dxActivityExt implements Cocos2dxHelperExt.Cocos2dxHelperListenerExt {

	// ===========================================================
	// Constants
	// ===========================================================
	public static final String EXTRA_FROM_NOTIFICATION = "extra_notification";

	// ===========================================================
	// Fields
	// ===========================================================

	private Cocos2dxGLSurfaceView surfaceView;
	/**
	 * Gets a camera-side copy of every activity result, and also goes to CameraManager.initialize.
	 */
	private CameraHandler mHandlerCamera;
	private AudioRecordHandler mHandlerAudio;
	/**
	 * Main target for engine requests queued as messages; showSplash, hideSplash and replaceInFile
	 * also post delayed runnables on it.
	 */
	private Cocos2dxHandlerExt mHandler;
	/**
	 * Static, so all instances share it; set before a video is queued and cleared when an activity
	 * result with request code 1 or the video-finished code arrives.
	 */
	private static boolean isNextActivityVideo = false;
	public static boolean isNextActivityNative = false;
	/**
	 * Holder view of the progress wheel. It is null while no wheel is shown, and showProgressWheel
	 * uses that to decide whether to build one.
	 */
	protected View pb;
	/**
	 * Parent the wheel holder was added to, kept so hideProgressWheel removes it from the same
	 * view.
	 */
	private FrameLayout framelayout;
	/**
	 * The engine's edit box, taken from the activity in create and changed by setKeyboardType.
	 */
	private Cocos2dxEditBox edittext;

	/**
	 * Filled by initLanguageDisplay from the debug preferences and read later by its UI-thread
	 * runnable; lang stays null until a read happens.
	 */
	private boolean showLang = false;
	private String lang;

	private boolean htmlFileIsUpdated = false;
    /**
     * Gate for replaceInFile: while it is false, every call returns false and re-posts itself 100
     * ms later.
     */
    public boolean isHtmlLoaded = false;

	/**
	 * Null until create runs, which is why create has to come first.
	 */
	private Activity _activity = null;

	/**
	 * Registered for volume-change broadcasts in create and unregistered in onDestroy.
	 */
	private VolumeChecker volumeChecker;
	/**
	 * Created only when the memory overlay is enabled; onDestroy cancels it only when it is
	 * non-null.
	 */
	private Timer timer;
	protected static int heightRect = 0;


	public Activity getActivity() {
		return _activity;
	}


    /**
     * Works on the activity's decor view, so call it on the UI thread after create.
     */
    public void showFullScreen() {
		// Leaves the system UI untouched on devices with a permanent menu key and on devices whose
		// manufacturer string equals the fixed value.
		if (!ViewConfiguration.get(_activity).hasPermanentMenuKey() && !android.os.Build.MANUFACTURER.equals("Amazon")) {
			int newUiOptions = _activity.getWindow().getDecorView().getSystemUiVisibility();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// Plain assignment, not OR. From API 16 on, the current visibility bits are
				// replaced by this fixed set, which already contains hide-navigation.
				newUiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// With immersive sticky, the bars hide again on their own after the user swipes
				// them in.
				newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			}
			_activity.getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
		}
	}

	/**
	 * Casts the activity to Cocos2dxActivity to get its edit box, so any other Activity type
	 * throws ClassCastException. It then registers this object as the helper listener, builds the
	 * three handlers before the managers that take them, and registers the volume receiver.
	 */
	public void create(Activity activity) {
		this._activity = activity;
		edittext = ((Cocos2dxActivity) activity).getEditBox();
		Log.d("mD", "onCreate");

		Cocos2dxHelperExt.init(MApplication.getContext(), this);
		mHandler = new Cocos2dxHandlerExt(this);
		mHandlerCamera = new CameraHandler(this);
		mHandlerAudio = new AudioRecordHandler(this);

		// The splash video is queued 500 ms later only when the manifest does not disable it and
		// the stored run counter is nonzero. A missing counter defaults to 0, so no video plays
		// then.
		if (disableSplash() == false && _activity.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).getInt("numberOfRuns", 0) != 0) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					playVideoSplash();
				}
			}, 500);
		}

		CameraManager.initialize(Cocos2dxActivityExt.this, mHandlerCamera);
		AudioRecordManager.initialize(_activity, mHandlerAudio);
		volumeChecker = new VolumeChecker(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
		_activity.registerReceiver(volumeChecker, intentFilter);
	}

	/**
	 * Reads DISABLE_SPLASH from the application meta-data. With no meta-data bundle,
	 * NullPointerException is caught and the result stays false.
	 */
	private boolean disableSplash (){
		boolean flag = false;
		try {
			ApplicationInfo info = _activity.getPackageManager().getApplicationInfo(MApplication.getContext().getPackageName(), PackageManager.GET_META_DATA);
			flag = info.metaData.getBoolean("DISABLE_SPLASH");
		} catch (PackageManager.NameNotFoundException | NullPointerException e) {}
		return flag;
	}


    /**
     * Sends every result to both handlers with the same request code, result code and intent. It
     * uses two separate Message objects because one Message can only be queued once.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 || requestCode == VideoActivity.REQUEST_VIDEO_FINISHED) {
			isNextActivityVideo = false;
		}

		Message msg = new Message();
		msg.what = 0;
		msg.arg1 = requestCode;
		msg.arg2 = resultCode;
		msg.obj = data;
		mHandlerCamera.sendMessage(msg);

		Message msg2 = new Message();
		msg2.what = Cocos2dxHandlerExt.HANDLER_ONACTIVITY_RESULT;
		msg2.arg1 = requestCode;
		msg2.arg2 = resultCode;
		msg2.obj = data;
		mHandler.sendMessage(msg2);
	}

	// ===========================================================
	// Methods
	// ===========================================================

	@Override
	public boolean openGallery() {
		// The result only says whether the message was queued, not whether a gallery opened.
		return mHandler.sendEmptyMessage(Cocos2dxHandlerExt.HANDLER_OPEN_GALLERY);
	}

	@Override
	public void saveImageToLibrary(String resPath) {
		Message msg = new Message();
		msg.what = Cocos2dxHandlerExt.HANDLER_SAVE_IMAGE_TO_LIBRARY;
		msg.obj = new Cocos2dxHandlerExt.OpenString(resPath);
		mHandler.sendMessage(msg);
	}

    @Override
    public void playVideo(String name) {
        // Set before queuing, so the flag is already up when the video's activity result comes
        // back and clears it.
        isNextActivityVideo = true;
            Message msg = new Message();
            msg.what = Cocos2dxHandlerExt.HANDLER_PLAY_VIDEO;
            msg.obj = new Cocos2dxHandlerExt.OpenString(name);
            mHandler.sendMessage(msg);
    }

    /**
     * Called from create's delayed runnable. It raises the same flag as playVideo but sends a
     * message with no arguments.
     */
    public void playVideoSplash() {
        isNextActivityVideo = true;
		Message msg = new Message();
		msg.what = Cocos2dxHandlerExt.HANDLER_PLAY_VIDEO_SPLASH;
		mHandler.sendMessage(msg);

    }

	@Override
	public void displayWebview(int x, int y, int width, int height) {
		Message msg = new Message();
		msg.what = Cocos2dxHandlerExt.HANDLER_SHOW_WEBVIEW;
		// The four values go to the handler unchanged, in whatever units the caller uses.
		msg.obj = new Cocos2dxHandlerExt.OpenRectangle(x, y, width, height);
		mHandler.sendMessage(msg);
	}

	@Override
	public void updateUrl(String url) {
		Message msg = new Message();
		msg.what = Cocos2dxHandlerExt.HANDLER_UPDATE_URL;
		msg.obj = new Cocos2dxHandlerExt.OpenString(url);
		mHandler.sendMessage(msg);
	}

	@Override
	public void removeWebview() {
		Message msg = new Message();
		msg.what = Cocos2dxHandlerExt.HANDLER_REMOVE_WEBVIEW;
		mHandler.sendMessage(msg);
	}

	@Override
	public void loadHtmlFromFile(String url, long ptr) {
		Message msg = new Message();
		msg.what = Cocos2dxHandlerExt.HANDLER_LOAD_HTML_FROMFILE;
		// ptr goes along with the URL untouched; this method never reads it.
		msg.obj = new Cocos2dxHandlerExt.OpenWebview(new Cocos2dxHandlerExt.OpenString(url), ptr);
		mHandler.sendMessage(msg);
	}

	@Override
	public void callJsOnWebview(String message, Map<String, String> params, long ptr) {
		Message msg = new Message();
		msg.what = Cocos2dxHandlerExt.HANDLER_CALL_JS_ON_WEBVIEW;
		// The map and ptr go into one bundle object; the call returns as soon as the message is
		// queued.
		msg.obj = new Cocos2dxHandlerExt.OpenJSBundle(message, params, ptr);
		mHandler.sendMessage(msg);
	}

	/**
	 * Copies an asset directory into the files directory under dstDir. An entry whose own listing
	 * is non-empty counts as a directory: its target folder is created and the method calls itself
	 * with both paths extended. For example, srcDir "web", dstDir "www" and entry "img" lead to
	 * copyAssets("web/img", "www/img"). Every other entry, including an empty asset folder, is
	 * opened as a file and overwritten at the target.
	 */
	@Override
	public boolean copyAssets(String srcDir, String dstDir) {
		boolean flagResult = false;

		AssetManager am = MApplication.getContext().getAssets();
		String[] files;
		try {
			files = am.list(srcDir);
			for (String file : files) {
				String[] list = am.list(srcDir + "/" + file);
				if (list.length != 0) {
					// mkdirs builds the nested target before recursing, so files one level down
					// have a parent to be written into.
					String onlyPath = MApplication.getContext().getFilesDir().getPath() + "/" + dstDir + "/" + file;
					File fileOnlyDir = new File(onlyPath);
					if (!fileOnlyDir.exists()) {
						fileOnlyDir.mkdirs();
					}
					copyAssets(srcDir + "/" + file, dstDir + "/" + file);
				} else {
					InputStream is = am.open(srcDir + "/" + file);
					// Top-level targets are not created here, so dstDir itself must already exist;
					// otherwise FileOutputStream throws and the method returns false.
					String filePath = MApplication.getContext().getFilesDir().getPath() + "/" + dstDir + "/" + file;
					File fileToCopy = new File(filePath);

					if (!fileToCopy.exists()) {
						fileToCopy.createNewFile();
					}
						OutputStream os = new FileOutputStream(fileToCopy);
						copyFile(is, os);
						is.close();
						os.flush();
						os.close();

				}
			}
			// Reached only when every entry at this level was copied without an IOException.
			flagResult = true;
		} catch (IOException e) {
			flagResult = false;
			e.printStackTrace();
		}

		return flagResult;
	}


	@Override
	public boolean isNetworkConnected() {
		// A null service leaves the method returning false.
		ConnectivityManager connManager = (ConnectivityManager) _activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
		if (connManager != null) {
			NetworkInfo nInfo = connManager.getActiveNetworkInfo();
			ArrayList<Integer> typesToCheck = new ArrayList<Integer>();
			typesToCheck.add(ConnectivityManager.TYPE_WIFI);
			typesToCheck.add(ConnectivityManager.TYPE_MOBILE);
			try {
				// TYPE_ETHERNET is looked up by reflection; if that field can't be read, Ethernet
				// is simply not counted.
				typesToCheck.add(ConnectivityManager.class.getDeclaredField("TYPE_ETHERNET").getInt(null));
			} catch (NoSuchFieldException ignore) {
			} catch (IllegalAccessException ignore) {
			}
			// True only when an active network exists and its type is Wi-Fi, mobile or, when
			// found, Ethernet.
			if (nInfo != null && typesToCheck.contains(nInfo.getType()))
				return true;
		}
		return false;
	}

	@Override
	public void isMuteHWButton() {
		// Returns nothing itself; the check runs later on the UI thread through volumeChecker.
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				volumeChecker.isMuteHWButton(_activity.getApplicationContext());
			}
		});

	}

	/**
	 * Copies in 1024-byte chunks until read returns -1. It does not close either stream, so the
	 * caller must do that.
	 */
	private void copyFile(InputStream is, OutputStream os) throws IOException {
		int read = 0;
		byte[] buffer = new byte[1024];
		while ((read = is.read(buffer)) != -1) {
			os.write(buffer, 0, read);
		}
	}

	@Override
	public void  initVersionNumberDisplay() {
		// Runs on the UI thread because it may inflate and add views.
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences sPf = null;
				try {
					// Reads flags from another installed package's preferences. If that package is
					// missing, the exception is caught, sPf stays null and nothing is shown.
					sPf = MApplication.getContext().createPackageContext("com.belrelix.lipadebug", 0).getSharedPreferences("lipa-debug", Context.MODE_PRIVATE);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				if (sPf != null)
					if (sPf.getBoolean("showVer", false)) {
						// All debug overlays share this layout: the first one inflates and adds
						// it, and later calls find it by id and only fill their own text view.
						RelativeLayout layout = _activity.findViewById(R.id.debug_layout);
						if (layout == null) {
							LayoutInflater inflater = _activity.getLayoutInflater();
							layout = (RelativeLayout) inflater.inflate(R.layout.debug, null);
							TextView tv = layout.findViewById(R.id.tv_ver);
							tv.setText("Version: " + getVersionName());
							tv.setVisibility(View.VISIBLE);
							try {
								_activity.addContentView(layout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						} else {
							TextView tv = layout.findViewById(R.id.tv_ver);
							tv.setText("Version: " + getVersionName());
							tv.setVisibility(View.VISIBLE);
						}
					}
			}
		});

	}

	/**
	 * Any failure in the package lookup gives an empty string.
	 */
	@Override
	public String getVersionName() {
		String version = "";
		try {
			version = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		return version;
	}


	/**
	 * get OBB files path
	 *
	 * @return OBB files absolute path
	 */
	@Override
	public String getObbPath() {
		// Default used when the lookup fails, which gives a name of the form main.1.<package>.obb.
		int versionCode = 1;
		try {
			versionCode = MApplication.getContext().getPackageManager().getPackageInfo(Cocos2dxHelper.getCocos2dxPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Builds <external storage>/Android/obb/<package>/main.<versionCode>.<package>.obb; for
		// example, versionCode 12 gives main.12.<package>.obb.
		String pathToOBB = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb/" + Cocos2dxHelper.getCocos2dxPackageName() + "/main." + versionCode + "." + Cocos2dxHelper.getCocos2dxPackageName() + ".obb";
		File obbFile = new File(pathToOBB);
		// An empty string tells the caller there is no expansion file.
		if (!obbFile.exists())
			pathToOBB = "";
		return pathToOBB;
	}


	@Override
	public int getAndroidVersion() {
		return Build.VERSION.SDK_INT;
	}

	@Override
	public void initMemoryDisplay() {
        // Unlike the other overlays, the preferences are read on the calling thread; only the
        // repeating view update goes to the UI thread.
        SharedPreferences sPf = null;
        try {
            sPf = MApplication.getContext().createPackageContext("com.belrelix.lipadebug", 0).getSharedPreferences("lipa-debug", Context.MODE_PRIVATE);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (sPf!=null)
        if (sPf.getBoolean("showMem", false)) {
            timer = new Timer();
            // First run at 0 ms, then every 1000 ms, until onDestroy cancels the timer.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RelativeLayout layout = _activity.findViewById(R.id.debug_layout);
                            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                            ActivityManager activityManager = (ActivityManager) _activity.getSystemService(Activity.ACTIVITY_SERVICE);
                            activityManager.getMemoryInfo(mi);
                            if (layout == null) {
                                LayoutInflater inflater = _activity.getLayoutInflater();
                                layout = (RelativeLayout) inflater.inflate(R.layout.debug, null);
                                TextView tv = layout.findViewById(R.id.tv_mem);
                                // availMem is in bytes, and dividing by 1048576 (1024 * 1024)
                                // gives whole MB, truncated. For example, 1610612736 bytes shows
                                // as 1536 MB.
                                tv.setText("Free Memory: " + (mi.availMem / 1048576L) + " MB");
                                tv.setVisibility(View.VISIBLE);
                                try {
                                    _activity.addContentView(layout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                TextView tv = layout.findViewById(R.id.tv_mem);
                                tv.setText("Free Memory: " + (mi.availMem / 1048576L) + " MB");
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }, 0, 1000);
        }
	}



	@Override
	public void  initFlagsDisplay() {
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences sPf = null;
				try {
					sPf = MApplication.getContext().createPackageContext("com.belrelix.lipadebug", 0).getSharedPreferences("lipa-debug", Context.MODE_PRIVATE);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				if (sPf!=null)
					if (sPf.getBoolean("showInfo", false)) {
                        RelativeLayout layout = _activity.findViewById(R.id.debug_layout);
                        if (layout == null) {
                            LayoutInflater inflater = _activity.getLayoutInflater();
                            layout = (RelativeLayout) inflater.inflate(R.layout.debug, null);
                            TextView tv = layout.findViewById(R.id.tv_flags);
                            // Shows flag1 to flag8 as 1 or 0 in order. For example, only flag2
                            // true gives "Flags: 0 | 1 | 0 | 0 | 0 | 0 | 0 | 0 |".
                            tv.setText("Flags: " + String.format("%d | %d | %d | %d | %d | %d | %d | %d |", getInt(sPf, 1), getInt(sPf, 2), getInt(sPf, 3), getInt(sPf, 4), getInt(sPf, 5), getInt(sPf, 6), getInt(sPf, 7), getInt(sPf, 8)));
                            tv.setVisibility(View.VISIBLE);
                            try {
                                _activity.addContentView(layout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            TextView tv = layout.findViewById(R.id.tv_flags);
                            tv.setText("Flags: " + String.format("%d | %d | %d | %d | %d | %d | %d | %d |", getInt(sPf, 1), getInt(sPf, 2), getInt(sPf, 3), getInt(sPf, 4), getInt(sPf, 5), getInt(sPf, 6), getInt(sPf, 7), getInt(sPf, 8)));
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
            }
            // A missing key counts as false and prints as 0.
            private int getInt(SharedPreferences sPf, int i) {
				return sPf.getBoolean("flag" + i, false)?1:0;
            }
        });
	}

	@Override
	public boolean isLanguageOn() {
		SharedPreferences sPf = null;
		try {
			sPf = MApplication.getContext().createPackageContext("com.belrelix.lipadebug", 0).getSharedPreferences("lipa-debug", Context.MODE_PRIVATE);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// False both when the preferences can't be opened and when showLang is absent.
		return sPf != null ? sPf.getBoolean("showLang", false) : false;
	}

	/**
	 * Runs on the calling thread and returns at once; only the view work is posted to the UI
	 * thread.
	 */
	@Override
	public String initLanguageDisplay() {
		SharedPreferences sPf = null;
		try {
			sPf = MApplication.getContext().createPackageContext("com.belrelix.lipadebug", 0).getSharedPreferences("lipa-debug", Context.MODE_PRIVATE);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Without preferences it returns whatever lang already holds, which is null before any
		// successful read.
		if (sPf== null)
			return lang;
		// lang and showLang are refreshed only when showInfo is set. The overlay therefore needs
		// both showInfo and showLang, and valLang defaults to "en".
		if (sPf.getBoolean("showInfo", false)) {
			showLang = sPf.getBoolean("showLang", false);
			lang = sPf.getString("valLang", "en");
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (showLang) {
						RelativeLayout layout = _activity.findViewById(R.id.debug_layout);
						if (layout == null) {
							LayoutInflater inflater = _activity.getLayoutInflater();
							layout = (RelativeLayout) inflater.inflate(R.layout.debug, null);
							TextView tv = layout.findViewById(R.id.tv_lang);
							tv.setText("Language: " + lang);
							tv.setVisibility(View.VISIBLE);
							try {
								_activity.addContentView(layout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						} else {
							TextView tv = layout.findViewById(R.id.tv_lang);
							tv.setText("Language: " + lang);
							tv.setVisibility(View.VISIBLE);
						}
					}
				}
			});
		}
		return lang;
	}

	@Override
	public void showSplash(boolean darkStatusBar, float delay, final float fadeIn, float fadeOut) {
		// Posted through mHandler rather than runOnUiThread, so the inflate happens on that
		// handler's thread after the delay.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				View splash = _activity.getLayoutInflater().inflate(R.layout.splash, null);
				Animation animation = AnimationUtils.loadAnimation(_activity, R.anim.fadein);
				// delay and fadeIn are in seconds: fadeIn 0.25 gives a 250 ms animation, and delay
				// 1.5 posts after 1500 ms.
				animation.setDuration((long) (fadeIn * 1000));
				_activity.addContentView(splash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				splash.startAnimation(animation);
			}
		}, (long) (delay * 1000));
	}

	/**
	 * Finds the splash by its root id, so it removes the view that showSplash added. If no splash
	 * is present, it does nothing.
	 */
	@Override
	public void hideSplash(final boolean isFadeIn, final float time) {
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final View splash = _activity.findViewById(R.id.splash_relative);
				if (splash == null) {
					return;
				}
				Runnable remove = new Runnable() {
					@Override
					public void run() {
						((ViewGroup) splash.getParent()).removeView(splash);
					}
				};
				if (isFadeIn) {
					Animation animation = AnimationUtils.loadAnimation(_activity, R.anim.fadeout);
					animation.setDuration((long) (time * 1000));
					// fillAfter keeps the faded-out last frame until the delayed removal runs, so
					// the splash does not flash back to full opacity.
					animation.setFillAfter(true);
					splash.startAnimation(animation);
					// Removal is delayed by the same time as the animation, so the view leaves as
					// the fade ends.
					mHandler.postDelayed(remove, (long) (time * 1000));
				} else {
					// With no fade, the view is removed at once on the UI thread.
					remove.run();
				}
			}
		});
	}

	@Override
	public void showLibraryView() {
		// The camera, gallery and hasCamera calls all go to the CameraManager singleton set up in
		// create.
		CameraManager.getInstance().showLibraryView();

	}

	@Override
	public void showCameraView(String imageName, int height) {
		CameraManager.getInstance().showCameraView(imageName, height);

	}

	@Override
	public boolean startRecording(float time) {
		// The recording methods below forward to the AudioRecordManager singleton set up in
		// create, and pass through its return values.
		return AudioRecordManager.getInstance().startRecording(time);
	}

	@Override
	public void stopRecording() {
		AudioRecordManager.getInstance().stopRecording();
	}

	@Override
	public int playRecord(int startOffset) {
		// playRecord maps to the manager's startRecord with the same offset.
		return AudioRecordManager.getInstance().startRecord(startOffset);
	}

	@Override
	public void stopRecord(int startOffset) {
		AudioRecordManager.getInstance().stopRecord(startOffset);
	}

	@Override
	public boolean deleteRecord(int startOffset) {
		return AudioRecordManager.getInstance().deleteRecord(startOffset);
	}

	@Override
	public void setVolume(float v) {
		AudioRecordManager.getInstance().setVolume(v);
	}

	@Override
	public float getVolume() {
		return AudioRecordManager.getInstance().getVolume();
	}

	@Override
	public boolean openUrl(String url) {
		Message msg = new Message();
		msg.what = Cocos2dxHandlerExt.HANDLER_OPEN_URL;
		msg.obj = new Cocos2dxHandlerExt.OpenString(url);
		// The result only means the message was queued.
		return mHandler.sendMessage(msg);
	}

	@Override
	public double getInches() {
		// Screen diagonal in inches, using the larger of the two DPI values
		DisplayMetrics metrics = _activity.getResources().getDisplayMetrics();
		float dpi = metrics.xdpi > metrics.ydpi? metrics.xdpi: metrics.ydpi;
		// Pixel diagonal divided by the larger DPI. For example, 1080x1920 at 440 dpi gives
		// sqrt(1166400 + 3686400) ≈ 2203 px, and 2203 / 440 ≈ 5.0 inches.
		return Math.sqrt(metrics.widthPixels*metrics.widthPixels + metrics.heightPixels*metrics.heightPixels)/dpi;
	}

	/**
	 * Both overloads use the same message code; they differ only in the optional fourth button
	 * text.
	 */
	@Override
	public void showDialog(String title, String message, String cancel) {
		Message msg = new Message();
		msg.what = Cocos2dxHandlerExt.HANDLER_SHOW_DIALOG;
		msg.obj = new Cocos2dxHandlerExt.OpenStringVariable(title, message, cancel);
		mHandler.sendMessage(msg);
	}

	@Override
	public void showDialog(String title, String message, String cancel, String other) {
		Message msg = new Message();
		msg.what = Cocos2dxHandlerExt.HANDLER_SHOW_DIALOG;
		msg.obj = new Cocos2dxHandlerExt.OpenStringVariable(title, message, cancel, other);
		mHandler.sendMessage(msg);
	}

	public void onDestroy() {
		try {
			// An analytics failure is ignored, so the receiver is still unregistered and the timer
			// still cancelled.
			FlurryAgent.onEndSession(MApplication.getContext());
		}catch (Exception ignore){}
		// unregisterReceiver throws IllegalArgumentException if create never registered
		// volumeChecker.
		_activity.unregisterReceiver(volumeChecker);
		if (timer != null) {
			timer.cancel();
		}
	}

	public void onBackPressed() {
		// Back-key handling is left entirely to the handler's web view navigation.
		mHandler.goBackInWebview();
	}

	@Override
	public boolean hasCamera () {
		return CameraManager.getInstance().hasCamera();
	}

	@Override
	public void setKeyboardType(final int type) {
		Log.d("LLib", "set keyboard type: " + type);
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run () {
				// Type 12 selects password text; every other value, including 0, gives plain text.
				if (type == 0) {
					edittext.setInputType(InputType.TYPE_CLASS_TEXT);
				} else if (type == 12) {
					edittext.setInputType(InputType.TYPE_CLASS_TEXT  | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				} else {
					edittext.setInputType(InputType.TYPE_CLASS_TEXT);
				}
			}
		});
	}

	@Override
	public void presentLocalNotification(String alertBodyTitle, String alertActionButtonTitle, String userInfoFirst, String userInfoSecond, boolean isParticularTime, int daysNumber, int hour, int minute, String repeat){
		Message msg = new Message();
		msg.what = Cocos2dxHandlerExt.HANDLER_PRESENT_NOTIFICATION;
		// All scheduling fields travel in one OpenNotification; this method does no checking of
		// its own.
		msg.obj = new Cocos2dxHandlerExt.OpenNotification(alertBodyTitle, alertActionButtonTitle, userInfoFirst, userInfoSecond, isParticularTime, daysNumber, hour, minute, repeat);
		mHandler.sendMessage(msg);
	}
	@Override
	public void cancelLocalNotification(String userInfoFirst, String userInfoSecond){
		Message msg = new Message();
		msg.what = Cocos2dxHandlerExt.HANDLER_CANCEL_NOTIFICATION;
		// A cancel request carries only the two user-info strings that identify the notification.
		msg.obj = new Cocos2dxHandlerExt.OpenNotification(userInfoFirst, userInfoSecond);
		mHandler.sendMessage(msg);
	}

    /**
     * Replaces each key of mapParams with its value in a text file under the files directory.
     * Until isHtmlLoaded is true it returns false and re-posts itself every 100 ms, so the real
     * edit happens later and its result is dropped.
     */
    @Override
    public boolean replaceInFile(final String file, final Map<String, String> mapParams) {
        File f2Replace = new File(MApplication.getContext().getFilesDir().getPath() + "/" + file);
        if (isHtmlLoaded==false){
            mHandler.postDelayed(new Runnable(){
                @Override
                public void run(){
                    replaceInFile(file, mapParams);
                }
            }, 100);
            return false;
        }
        if (htmlFileIsUpdated){
            return true;
        }
        try {
            BufferedReader fis = new BufferedReader(new InputStreamReader(new FileInputStream(f2Replace)));
            StringBuffer sb = new StringBuffer();
            String line;
            while (( line = fis.readLine()) != null) {
                sb.append(line);
                // Lines are joined again with the platform separator, so a file without a final
                // newline gains one.
                sb.append(System.getProperty("line.separator"));
            }
            String fullString = sb.toString();
            for (String key: mapParams.keySet()){
                // Replacements run in the map's iteration order, and each one works on the output
                // of the one before. A value that contains a later key will itself be replaced.
                fullString = fullString.replace(key, mapParams.get(key));
            }
            // The file is opened for writing only after it has been fully read, because FileWriter
            // truncates it.
            BufferedWriter writer = new BufferedWriter(new FileWriter(f2Replace));
            writer.write(fullString);
            writer.flush();
            writer.close();
            fis.close();
            return true;
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }

	@Override
	public void closeKeyboard() {
		Cocos2dxGLSurfaceView.closeIMEKeyboard();
	}

	/**
	 * Copies rather than moves: inputPath is left in place, and outputPath, also relative to the
	 * files directory, is overwritten. A missing input does nothing.
	 */
	@Override
	public void replaceFile(String inputPath, String outputPath) {
		String filesDirPath = MApplication.getContext().getFilesDir().getPath();
		String fullInputPath = filesDirPath + "/" + inputPath;
		String fullOutputPath = filesDirPath + "/" + outputPath;
		File in = new File(fullInputPath);
		File out = new File(fullOutputPath);
		if (in.exists()) {
			if (!out.exists()) {
				// Creates missing parent folders, so nested output paths work; if createNewFile
				// then fails, the method returns before copying.
				File outDir = out.getParentFile();
				if (outDir != null) {
					outDir.mkdirs();
				}
				try {
					out.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
			FileInputStream fis = null;
			FileOutputStream fos = null;
			try {
				fis = new FileInputStream(in);
				fos = new FileOutputStream(out);
				byte[] buffer = new byte[1024];
				int bytes;
				while ((bytes = fis.read(buffer)) != -1) {
					fos.write(buffer, 0, bytes);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
					if (fos != null) {
						fos.flush();
						fos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void shareFile(String fileProvider, String mimeType, String filePath, String chooserTitle) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType(mimeType);
		// filePath is relative to the files directory. The authority must match a FileProvider
		// declared by the app, or getUriForFile throws IllegalArgumentException.
		File fileToShare = new File(_activity.getFilesDir(), filePath);
		Uri fileToSendUri = FileProvider.getUriForFile(_activity, fileProvider, fileToShare);
		shareIntent.putExtra(Intent.EXTRA_STREAM, fileToSendUri);
		// The chooser lets the user pick the target app; nothing is returned to the caller.
		_activity.startActivity(Intent.createChooser(shareIntent, chooserTitle));
	}

	@Override
	public void showProgressWheel(final boolean isDisable) {
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The first call builds the wheel and adds it to the content view; later calls
				// reuse it and only update its clickability.
				if (pb == null) {
					framelayout = _activity.findViewById(android.R.id.content);
					// A full-size holder keeps the wheel centred and, while isDisable, takes the touches
					FrameLayout holder = new FrameLayout(_activity);
					ProgressBar wheel = new ProgressBar(_activity);
					wheel.setIndeterminate(true);
					holder.addView(wheel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
					pb = holder;
					framelayout.addView(pb, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
				// A clickable full-screen holder absorbs touches, which blocks the UI underneath;
				// when isDisable is false, touches pass through.
				pb.setClickable(isDisable);
			}
		});
	}

	@Override
	public void hideProgressWheel() {
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (pb != null) {
					// Removes the view from the stored parent and clears pb, so the next show
					// builds a fresh wheel.
					framelayout.removeView(pb);
					pb = null;
				}
			}
		});
	}
}

/*
 * Collects device, app and screen facts into public fields, and also works as a string-keyed map
 * with typed getters. loadDeviceInfo must run first, because it sets context and displayMetrics,
 * which hasNavigationBar, pxToDp and dpToPx read. updateScreenSize then refines the screen size
 * from an Activity. It leaves the content top and visible height to ViewportUpdater, which writes
 * them back into this object.
 */
package app.frame;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.util.HashMap;

import app.database.DbManager;
import app.http.HttpConstants.BaseCallback;

public class DeviceInfo extends HashMap<String, Object> {
	public String platform = "Android";
	public String model;
	public int simState = 0;
	public boolean initialized = false;
	public String versionName;
	public int versionCode;
	public String packageName;
	public double maxScale = 3.0;
	public String deviceId, channel;
	public String ssid = null, bssid = null, carrier = null, carrierName = null, networkOperator = null;
	public String locale = null, timezone = null, serialNumber = null;
	public int screenWidth, screenHeight, visibleHeight;
	public int contentTop = 0;
	public int navBarState = 0; //0,UNDEFINED; 1,No; 2,OK;
	public int extraS = 0, extraT = 0, extraU = 0, extraV = 0, extraW = 0;
	public Typeface typeface = null;
	public Context context = null;
	public DisplayMetrics displayMetrics;
	public String label = null;
	public int flags = 0;
	public int[] sizeBuffer = new int[5];
	public DbManager sdkConfig;
	public BaseCallback helper;

	public DeviceInfo() {

	}

	public void loadDeviceInfo(Context appContext) {
		context = appContext;
		platform = "Android";
		model = android.os.Build.MODEL;

		// A failure anywhere in this block skips every assignment after it, so channel and
		// versionName may stay null instead of taking their fallback values.
		try {
			PackageManager pm = context.getPackageManager();
			packageName = context.getPackageName();
			PackageInfo pinfo = pm != null ? pm.getPackageInfo(packageName, 0) : null;
			versionCode = pinfo != null ? pinfo.versionCode : 0;

			ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			channel = ai == null || ai.metaData == null ? null : ai.metaData.getString("UMENG_CHANNEL");
			if (TextUtils.isEmpty(channel)) {
				channel = "unknown";
			}

			versionName = pinfo != null ? pinfo.versionName : null;
			if (TextUtils.isEmpty(versionName)) {
				versionName = "0.0.1";
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		displayMetrics = context.getResources().getDisplayMetrics();
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
		// Starts as the full height; ViewportUpdater later replaces it with the visible frame
		// height.
		visibleHeight = screenHeight;

		try {
			TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = telManager != null ? telManager.getDeviceId() : null;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The device id falls back in order: telephony id, then the Wi-Fi MAC prefixed "mac_",
		// then the Android ID prefixed "android_". Each step runs only while the id is still null
		// or empty, and all three may leave it that way.
		if (TextUtils.isEmpty(deviceId)) {
			try {
				WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				if (wifiManager != null) {
					WifiInfo info = wifiManager.getConnectionInfo();
					if (info != null) {
						deviceId = info.getMacAddress();
						if (!TextUtils.isEmpty(deviceId)) {
							deviceId = "mac_" + deviceId;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (TextUtils.isEmpty(deviceId)) {
			try {
				ContentResolver cResolver = context.getContentResolver();
				if (cResolver != null) {
					deviceId = Settings.System.getString(cResolver, Settings.Secure.ANDROID_ID);
					if (!TextUtils.isEmpty(deviceId)) {
						deviceId = "android_" + deviceId;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		new InitTask(this);
	}

	public void updateScreenSize(Activity activity) {
		// Acts only until ViewportUpdater has recorded a positive content top; after that the call
		// does nothing.
		if (contentTop <= 0) {
			WindowManager windowManager = activity.getWindowManager();
			Display display = windowManager.getDefaultDisplay();
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();

			try {
				View view = activity.getWindow().getDecorView();
				if (view != null) {
					// The visible frame is read later, from the decor view's queue, and contentTop
					// is checked again at that point.
					view.post(new ViewportUpdater(this, view));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public boolean hasNavigationBar() {
		// The result is cached in navBarState; if the window manager or display is unavailable the
		// state stays 0, this returns false, and the next call tries again.
		if (navBarState == 0) {
			// getRealMetrics needs API 17, so older versions are recorded as having no bar.
			if (Build.VERSION.SDK_INT < 17) {
				navBarState = 1;
			} else {
				WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
				if (windowManager != null) {
					Display display = windowManager.getDefaultDisplay();
					if (display != null) {
						DisplayMetrics dm1 = new DisplayMetrics();
						display.getRealMetrics(dm1);
						int s1 = dm1.heightPixels;
						DisplayMetrics dm2 = new DisplayMetrics();
						display.getMetrics(dm2);
						int s2 = dm2.heightPixels;
						// A bar is assumed when the real height exceeds the app height by more
						// than 1 dp; e.g. density 3, real 2340, app 2214: 2340 > 2214 + 3, so the
						// state becomes 2.
						if (s1 > s2 + dpToPx(1)) {
							navBarState = 2;
						}
						else {
							navBarState = 1;
						}
					}
				}
			}
		}
		return navBarState == 2;
	}

	/**
	 * Rounds half up and never returns less than 1; e.g. 100 px at density 2.75 gives 36.86,
	 * truncated to 36, and 0 px gives 1.
	 */
	public int pxToDp(float pxValue) {
		float scale = displayMetrics.density;
		int r = (int) (pxValue / scale + 0.5f);
		if (r <= 0) {
			r = 1;
		}
		return r;
	}

	/**
	 * Same rounding and floor of 1 as pxToDp; e.g. 1 dp at density 0.75 gives 1.25, so 1.
	 */
	public int dpToPx(float dpValue) {
		float scale = displayMetrics.density;
		int r = (int) (dpValue * scale + 0.5f);
		if (r <= 0) {
			r = 1;
		}
		return r;
	}

	/**
	 * Returns this so puts can be chained.
	 */
	public DeviceInfo set(String key, Object value) {
		put(key, value);
		return this;
	}

	public String getString(String key) {
		return getValue(key, String.class);
	}

	/**
	 * Returns null when the key is missing or the stored value is not of clazz; no conversion is
	 * attempted.
	 */
	public <T> T getValue(String key, Class<T> clazz) {
		T v = null;
		Object obj = get(key);
		if (obj != null && clazz.isInstance(obj)) {
			v = clazz.cast(obj);
		}
		return v;
	}

	/**
	 * Needs an Integer to be stored; a Long or String under the key yields defVal. The typed
	 * getters below match their own types in the same way.
	 */
	public int getInt(String key, int defVal) {
		Integer v = getValue(key, Integer.class);
		return v != null ? v : defVal;
	}

	public long getLong(String key, long defVal) {
		Long v = getValue(key, Long.class);
		return v != null ? v : defVal;
	}

	public float getFloat(String key, float defVal) {
		Float v = getValue(key, Float.class);
		return v != null ? v : defVal;
	}

	public boolean getBoolean(String key, boolean defVal) {
		Boolean v = getValue(key, Boolean.class);
		return v != null ? v : defVal;
	}

}

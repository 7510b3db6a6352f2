/*
 * Stand-in for the Baidu location SDK, a device service that can't be had here. It reports the
 * location it is given: by a test through setLocation, or by the system property "location"
 * ("latitude,longitude"); with neither it reports a failed fix (type 62). Each start reports once,
 * on the main thread.
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class LocationClient {
	private static double[] given;

	private final ArrayList<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable report = new Runnable() {
		@Override
		public void run() {
			BDLocation location = locate();
			for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners))
				l.onReceiveLocation(location);
		}
	};

	public LocationClient(Context context) {
	}

	/** The fix the next start reports; null for none. */
	public static synchronized void setLocation(double[] latitudeLongitude) {
		given = latitudeLongitude;
	}

	private static synchronized BDLocation locate() {
		double[] at = given;
		String setting = System.getProperty("location");
		if (at == null && setting != null && setting.contains(",")) {
			String[] parts = setting.split(",");
			at = new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
		}
		return at == null ? new BDLocation(62, 0, 0) : new BDLocation(61, at[0], at[1]);
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener))
			listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
	}

	public void start() {
		handler.removeCallbacks(report);
		handler.post(report);
	}

	public void stop() {
		handler.removeCallbacks(report);
	}
}

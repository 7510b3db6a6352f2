/*
 * Tracks connectivity as none, Wi-Fi or mobile, and fires the network_changed event through
 * EventDispatcher when the type changes. register hooks the receiver to connectivity broadcasts,
 * and each broadcast runs updateNetworkState. That method classifies the network and passes the
 * type to notifyNetworkType. unregister reverses the registration using the context saved in
 * register.
 */
package app.frame;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.ext.frame.EventDispatcher;

public class NetLis extends BroadcastReceiver {
	public static final int TYPE_NONE = 0;
	public static final int TYPE_WIFI = 1;
	public static final int TYPE_MOBILE = 2;
	public static final String EVENT_NAME = "network_changed";

	/**
	 * Starts at -1, outside the three types, so the first update always dispatches.
	 */
	private int networkType = -1;
	private Context context;
	
	public NetLis() {

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		updateNetworkState(context);
	}

	/**
	 * Registers only once; further calls while a context is held are ignored, and the saved
	 * context is what unregister uses.
	 */
	public void register(Context context) {
		if (this.context == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			context.registerReceiver(this, filter);
			this.context = context;
		}
	}

	public void unregister() {
		if (this.context != null) {
			this.context.unregisterReceiver(this);
			this.context = null;
		}
	}

	/**
	 * Wi-Fi wins over mobile: mobile is checked only when Wi-Fi is missing or not connected.
	 */
	public static int getNetworkType(Context context) {
		int result = TYPE_NONE;
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			result = TYPE_NONE;
		} else {
			NetworkInfo network = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (network == null || !network.isConnected()) {
				network = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (network == null || !network.isConnected()) {
					result = TYPE_NONE;
				} else {
					result = TYPE_MOBILE;
				}
			} else {
				result = TYPE_WIFI;
			}
		}
		return result;
	}

	public void updateNetworkState(Context context) {
		int result = TYPE_NONE;
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (network == null || !network.isConnected()) {
			network = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (network == null || !network.isConnected()) {
				result = TYPE_NONE;
			} else {
				result = TYPE_MOBILE;
			}
		} else {
			result = TYPE_WIFI;
		}
		notifyNetworkType(result);
	}

	private void notifyNetworkType(int newType) {
		// Dispatches only on a change, with params holding the old type then the new one, e.g.
		// {-1, 1} for a first Wi-Fi report.
		if (this.networkType != newType) {
			int[] params = new int[] {this.networkType, newType};
			this.networkType = newType;
			EventDispatcher.dispatch(EVENT_NAME, params);
		}
	}
}

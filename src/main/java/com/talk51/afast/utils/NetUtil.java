/*
 * Tells whether there is any network, a Wi-Fi one or a mobile one, each by comparing
 * NetLis.getNetworkType with one of its type constants.
 */
package com.talk51.afast.utils;

import android.content.Context;

import app.frame.NetLis;

public class NetUtil {
	public static boolean checkNet(Context context) {
		return NetLis.getNetworkType(context) != NetLis.TYPE_NONE;
	}

	public static boolean isWIFIConnection(Context context) {
		return NetLis.getNetworkType(context) == NetLis.TYPE_WIFI;
	}

	public static boolean isMobileConnection(Context context) {
		return NetLis.getNetworkType(context) == NetLis.TYPE_MOBILE;
	}
}

/*
 * Static helpers that store bytes, read device facts and resolve host names, most of them
 * returning byte arrays. Cached data is kept Base64-encoded in private shared preferences, named
 * by a fixed prefix plus the app id from PlatformManager. Each method that needs a Context returns
 * early when PlatformManager has none.
 */
package com.privonix.platform;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.privonix.smartdns.SmartDns;

import java.util.Iterator;

public class Common {
	private static final String SPPrefix = "hjc";
	private static final String TAG = "hjc_platform";
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static void cacheData(String key, byte[] data) {
		Log.i(TAG, "cache Data begin");
		String spName = SPPrefix+PlatformManager.getAppId();
		Context ctx = PlatformManager.getContext();
		if (ctx == null) {
			Log.i(TAG, "cache Data fail: platform is not Init");
			return;
		}
		SharedPreferences sp = ctx.getSharedPreferences(spName, Context.MODE_PRIVATE);
		String base64Data = Base64.encodeToString(data, Base64.DEFAULT);
        // API 9 and later uses apply, which returns before the write reaches disk; older versions
        // use the blocking commit.
        if (Build.VERSION.SDK_INT >= 9) {
        	Log.i(TAG, "build version "+Build.VERSION.SDK_INT + " apply");
        	sp.edit().putString(key, base64Data).apply();
        } else {
        	Log.i(TAG, "build version "+Build.VERSION.SDK_INT + " commit");
        	sp.edit().putString(key, base64Data).commit();
        }
	}
	
	public static byte[] getDataFromCache(String key) {
		Log.i(TAG, "getDataFromCache begin");
		byte[] data;
		String spName = SPPrefix+PlatformManager.getAppId();
		Context ctx = PlatformManager.getContext();
		if (ctx == null) {
			Log.i(TAG, "cache Data fail: platform is not Init");
			data = null;
			return data;
		}
		SharedPreferences sp = ctx.getSharedPreferences(spName, Context.MODE_PRIVATE);
		// A missing key is not reported as null: the default string is decoded instead and its
		// length is logged.
		String base64Data = sp.getString(key, "");
		data = Base64.decode(base64Data, Base64.DEFAULT);
		Log.i(TAG, "getDataFromCache appId="+PlatformManager.getAppId()+" key="+key+ " datasize=" +data.length);
		return data;
	}
	
	/**
	 * Returns at once; the request runs later as a CommTask in the shared thread pool.
	 */
	public static void httpGet(String url, byte[] body) {
		CommTask t = new CommTask(url, body);
		ThreadPool.getInstance().addTask(t);
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static byte[] getDeviceID() {
		Log.i(TAG, "getDeviceID");
		Context ctx = PlatformManager.getContext();
		if (ctx == null) {
			Log.i(TAG, "cache Data fail: platform is not Init");
			return null;
		}
		TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		// The telephony device id is preferred and prefixed with "I". Otherwise, on API 9 and
		// later, the build serial is used with "S". The result is null when neither exists.
		if (imei != null) {
			return ("I" + imei).getBytes();
		} else {
			if (Build.VERSION.SDK_INT >= 9) {
				String sn = Build.SERIAL;
				if (sn != null) {
					return ("S" + sn).getBytes();
				}
			}
		}
		return null;
	}
	
	public static byte[] getDeviceModel() {
		Log.i(TAG, "getDeviceModel");
		String manufacture = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Avoids repeating the maker: with maker "Maker", model "Maker Z5" gives "Maker Z5", and
		// model "Z5" also gives "Maker Z5".
		if (model.startsWith(manufacture)) {
			return model.getBytes();
		} else {
			return (manufacture + " " + model).getBytes();
		}
	}
	
	public static byte[] getSystemName() {
		return "Android".getBytes();
	}
	
	public static byte[] getSystemVersion() {
		return Build.VERSION.RELEASE.getBytes();
	}
	
	
	public static void setHttpDnsDefaultSrv(boolean isNam) {
		SmartDns.setDefaultHttpDnsAddr(isNam);
	}
	
	/**
	 * Flattens the lookup into one string: success with addresses a and b gives "success|a,b,"
	 * with a trailing comma, and a failure gives "fail|" plus the error message.
	 */
	public static byte[] getHostByName(String host, int ipv, int ipvPrior) {
		SmartDns.DNS_RES res = SmartDns.getByName(host, ipv, ipvPrior);
		
		String s = new String();
		if (res.success == true) {
			s += "success|";
			Iterator<String> it = res.IPList.iterator();
			while(it.hasNext()) {
				String ipStr = it.next();
				 s += ipStr + ",";
			}
		} else {
			s += "fail|" + res.errMsg;
		}
		
		Log.i("smartdns", "getHostByname ret =" + s);
		return s.getBytes();
	}
	
	public static byte[] base64Encode(byte[] data) {
		return Base64.encode(data, Base64.DEFAULT);
	}
	
	public static byte[] base64Decode(byte[] data) {
		return Base64.decode(data, Base64.DEFAULT);
	}
}

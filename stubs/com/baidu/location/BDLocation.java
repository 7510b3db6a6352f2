/*
 * Stand-in for the Baidu location SDK's fix (see LocationClient): type (61 GPS fix, 62 no fix),
 * latitude, longitude, time, radius; the rest (speed, satellites, height, direction, address,
 * operator, description, places) are empty.
 */
package com.baidu.location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BDLocation {
	private final int type;
	private final double latitude, longitude;
	private final String time;

	public BDLocation(int type, double latitude, double longitude) {
		this.type = type;
		this.latitude = latitude;
		this.longitude = longitude;
		this.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	public int getLocType() {
		return type;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getTime() {
		return time;
	}

	public float getRadius() {
		return type == 61 ? 10f : 0f;
	}

	public float getSpeed() {
		return 0f;
	}

	public int getSatelliteNumber() {
		return 0;
	}

	public double getAltitude() {
		return 0;
	}

	public float getDirection() {
		return 0f;
	}

	public String getAddrStr() {
		return "";
	}

	public int getOperators() {
		return 0;
	}

	public String getLocationDescribe() {
		return "";
	}

	public List<Poi> getPoiList() {
		return null;
	}
}

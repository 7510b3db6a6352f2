/*
 * Stand-in for the Baidu location SDK's fix (see LocationClient), under the SDK's short getter
 * names: m type (61 GPS fix, 62 no fix), d latitude, e longitude, c time, h radius; the rest
 * (speed, satellites, height, direction, address, operator, description, places) are empty.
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

	public int m() {
		return type;
	}

	public double d() {
		return latitude;
	}

	public double e() {
		return longitude;
	}

	public String c() {
		return time;
	}

	public float h() {
		return type == 61 ? 10f : 0f;
	}

	public float g() {
		return 0f;
	}

	public int n() {
		return 0;
	}

	public double f() {
		return 0;
	}

	public float p() {
		return 0f;
	}

	public String t() {
		return "";
	}

	public int L() {
		return 0;
	}

	public String C() {
		return "";
	}

	public List<Poi> a() {
		return null;
	}
}

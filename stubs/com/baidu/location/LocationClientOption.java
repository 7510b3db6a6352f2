/*
 * Stand-in for the Baidu location SDK's request options (see LocationClient), under the SDK's
 * short setter names. The stand-in keeps them and reports the same fix whatever they say.
 */
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode {
		Hight_Accuracy, Battery_Saving, Device_Sensors
	}

	public LocationMode mode = LocationMode.Hight_Accuracy;
	public String coordinateType = "gcj02";
	public int scanSpan;
	public final boolean[] flags = new boolean[10];

	public void setLocationMode(LocationMode mode) {
		this.mode = mode;
	}

	public void a(String coordinateType) {
		this.coordinateType = coordinateType;
	}

	public void a(int scanSpanMs) {
		this.scanSpan = scanSpanMs;
	}

	public void a(boolean on) {
		flags[0] = on;
	}

	public void b(boolean on) {
		flags[1] = on;
	}

	public void c(boolean on) {
		flags[2] = on;
	}

	public void e(boolean on) {
		flags[4] = on;
	}

	public void g(boolean on) {
		flags[6] = on;
	}

	public void i(boolean on) {
		flags[8] = on;
	}

	public void j(boolean on) {
		flags[9] = on;
	}

	public void k(boolean on) {
		flags[3] = on;
	}
}

/*
 * Stand-in for the Baidu location SDK's request options (see LocationClient); the switches keep
 * the short setter names that util.LocationHelper calls. The stand-in reports the same fix
 * whatever they say, so it keeps none.
 */
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode {
		Hight_Accuracy
	}

	public void setLocationMode(LocationMode mode) {
	}

	public void setCoorType(String coordinateType) {
	}

	public void setScanSpan(int scanSpanMs) {
	}

	public void a(boolean on) {
	}

	public void b(boolean on) {
	}

	public void c(boolean on) {
	}

	public void e(boolean on) {
	}

	public void g(boolean on) {
	}

	public void i(boolean on) {
	}

	public void j(boolean on) {
	}

	public void k(boolean on) {
	}
}

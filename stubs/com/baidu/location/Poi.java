/* Stand-in for the Baidu location SDK's place near a fix (see LocationClient): a id, b name, c rank. The stand-in's fixes list no places. */
package com.baidu.location;

public class Poi {
	public String a() {
		return null;
	}

	public String b() {
		return null;
	}

	public double c() {
		return 0;
	}
}

/* Stand-in for the Baidu location SDK's place near a fix (see LocationClient): a id, b name, c rank. */
package com.baidu.location;

public class Poi {
	public String id, name;
	public double rank;

	public String a() {
		return id;
	}

	public String b() {
		return name;
	}

	public double c() {
		return rank;
	}
}

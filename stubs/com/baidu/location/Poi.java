/* Stand-in for the Baidu location SDK's place near a fix (see LocationClient): id, name, rank. The stand-in's fixes list no places. */
package com.baidu.location;

public class Poi {
	public String getId() {
		return null;
	}

	public String getName() {
		return null;
	}

	public double getRank() {
		return 0;
	}
}

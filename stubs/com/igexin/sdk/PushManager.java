/*
 * Stand-in for the Getui push SDK's entry (HomeAct initialises it at start). Push is not rebuilt:
 * initialising does nothing and nothing is ever pushed.
 */
package com.igexin.sdk;

import android.content.Context;

public class PushManager {
	private static final PushManager INSTANCE = new PushManager();

	public static PushManager getInstance() {
		return INSTANCE;
	}

	public void initialize(Context context) {
	}
}

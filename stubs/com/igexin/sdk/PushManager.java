/*
 * Stand-in for the Getui push SDK's entry (HomeAct initialises it at start). Push is not rebuilt:
 * initialising keeps the application context and nothing is ever pushed.
 */
package com.igexin.sdk;

import android.content.Context;

public class PushManager {
	private static final PushManager INSTANCE = new PushManager();
	private Context context;

	public static PushManager getInstance() {
		return INSTANCE;
	}

	public void initialize(Context context) {
		this.context = context == null ? null : context.getApplicationContext();
	}
}

package com.talk51.afast.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentUtils {
	/**
	 * Opens the app's page in the market so the user can rate it.
	 */
	public static void startScore(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}

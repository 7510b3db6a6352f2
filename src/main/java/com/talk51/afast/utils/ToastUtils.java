/*
 * Neither overload takes a Context; both use the one from AppContextHolder, so callers without an
 * Activity can show text or a string resource.
 */
package com.talk51.afast.utils;

import android.widget.Toast;

import app.ext.frame.AppContextHolder;

/**
 * Short toasts on the application context.
 */
public class ToastUtils {
	public static void showShortToast(String msg) {
		Toast.makeText(AppContextHolder.get(), msg, Toast.LENGTH_SHORT).show();
	}

	public static void showShortToast(int resId) {
		Toast.makeText(AppContextHolder.get(), resId, Toast.LENGTH_SHORT).show();
	}
}

package com.talk51.afast.utils;

import app.util.HashUtils;

public class MD5Utils {
	/**
	 * The lowercase hex MD5 of the text's UTF-8 bytes.
	 */
	public static String encode(String text) {
		return HashUtils.md5(text);
	}
}

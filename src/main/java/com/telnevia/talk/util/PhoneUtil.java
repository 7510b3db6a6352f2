package com.telnevia.talk.util;

import java.util.regex.Pattern;

/** Checks of what a user types as a phone number or a nickname. */
public class PhoneUtil {
	private static final Pattern MOBILE = Pattern.compile("1[3-9]\\d{9}");
	private static final Pattern NAME = Pattern.compile("[\\u4e00-\\u9fa5A-Za-z0-9_]+");

	/** An 11-digit mainland mobile number. */
	public static boolean isValidPhone(String phone) {
		return phone != null && MOBILE.matcher(phone.trim()).matches();
	}

	/** Chinese characters, letters, digits and underscores only. */
	public static boolean isValidName(String name) {
		return name != null && NAME.matcher(name).matches();
	}
}

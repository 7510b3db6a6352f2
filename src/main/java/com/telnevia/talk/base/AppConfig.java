/*
 * Holds app-wide constants: a debug flag and three server settings read from AppCore's config,
 * each lookup passing a key and a literal default, plus fixed key strings and four mode numbers.
 * Interface fields are implicitly public static final.
 */
package com.telnevia.talk.base;

import com.telnevia.talk.core.AppCore;

public interface AppConfig {

	/**
	 * These lookups run once, when the interface is first initialized, so config changes made
	 * later never reach these fields.
	 */
	public static final boolean debugMode = AppCore.getBoolean(AppCore.getConfig(), "debug",
			false);

	public static final String serverHost = AppCore.getString(AppCore.getConfig(), "ac",
			"svc.learnapp.example");
	public static final int serverPort = AppCore.getInt(AppCore.getConfig(), "acport", 6000);

	public static final String serverUrl = AppCore.getString(AppCore.getConfig(), "url",
			"http://api.learnapp.example/api");

	public static final String allLessonsKey = "alllessons";
	public static final String myLessonsKey = "mylessons";
	public static final String missionsKey = "missions";
	public static final String sentencesKey = "sentences";
	public static final String specialKey = "special";

	public static final String msgKey = "msg";
	public static final String coinExpenseKey = "coinExpense";
	public static final String wordKey = "word";

	public static final int modeZero = 0;
	public static final int modeOne = 1;
	public static final int modeTwo = 2;
	public static final int modeThree = 3;
}

package com.talk51.afast.utils;

import java.io.File;

public class DataCleanUtil {
	/**
	 * Deletes everything inside dir, keeping dir itself.
	 */
	public static void deleteAllFiles(File dir) {
		File[] children = dir != null ? dir.listFiles() : null;
		if (children == null) {
			return;
		}
		for (File child : children) {
			deleteAllFiles(child);
			child.delete();
		}
	}
}

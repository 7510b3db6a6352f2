/*
 * Wraps an optional Core instance that convert passes text to; when none was given, the text comes
 * back unchanged.
 */
package org.solnedex;

import jni.i51talk.asr.Core;

public class WordConverter {
	private final Core core;

	public WordConverter(Core core) {
		this.core = core;
	}

	public String convert(String hz) {
		return core != null ? core.e(hz) : hz;
	}
}

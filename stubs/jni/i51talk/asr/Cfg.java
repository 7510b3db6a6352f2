package jni.i51talk.asr;

import java.util.HashMap;

/**
 * Stand-in for the configuration object of the native speech recogniser (library asr_core),
 * which can't be had here. It keeps the settings it is given, keyed by option name ("-dict",
 * "-samprate", "-vad_threshold"...); Core reads them.
 */
public class Cfg {
	final HashMap<String, Object> values = new HashMap<>();

	public Cfg() {
		// the recogniser's default sample rate
		values.put("-samprate", 16000);
	}

	public void a(String name, Object value) {
		values.put(name, value);
	}

	/** The option as a number, 0 when it is unset or not a number. */
	public float d(String name) {
		Object value = values.get(name);
		return value instanceof Number ? ((Number) value).floatValue() : 0;
	}

	public void b() {
		values.clear();
	}
}

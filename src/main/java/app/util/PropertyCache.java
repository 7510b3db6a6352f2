package app.util;

import android.content.Context;

import app.frame.JsonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Properties;

/**
 * A named properties file of cached values: text and numbers as they are, other objects as JSON.
 * load reads the file, save writes it.
 */
public class PropertyCache {
	private final File file;
	private final Properties values = new Properties();

	/**
	 * A file in the app's files directory. Every caller keeps its objects as JSON (json true).
	 */
	public PropertyCache(Context context, String name, boolean json) {
		this(context.getFilesDir(), name, json);
	}

	public PropertyCache(File dir, String name, boolean json) {
		this(new File(dir, name));
	}

	public PropertyCache(File file) {
		this.file = file;
	}

	/**
	 * A missing or unreadable file leaves the cache empty.
	 */
	public void load() {
		values.clear();
		if (file.exists()) {
			try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
				values.load(in);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void save() {
		file.getParentFile().mkdirs();
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			values.store(out, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null value removes the key.
	 */
	public void put(String key, Object value) {
		if (value == null) {
			values.remove(key);
		} else if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean) {
			values.setProperty(key, value.toString());
		} else {
			values.setProperty(key, JsonUtils.toJson(value));
		}
	}

	public String getString(String key, String def) {
		return values.getProperty(key, def);
	}

	public int getInt(String key, int def) {
		String value = values.getProperty(key);
		return value != null ? Integer.parseInt(value) : def;
	}

	public long getLong(String key, long def) {
		String value = values.getProperty(key);
		return value != null ? Long.parseLong(value) : def;
	}

	/**
	 * Null when the key is missing.
	 */
	public <T> ArrayList<T> getList(String key, Class<T> cls) {
		String value = values.getProperty(key);
		return value != null ? JsonUtils.parseList(value, cls) : null;
	}

	public <T> T getObject(String key, Class<T> cls) {
		String value = values.getProperty(key);
		return value != null ? JsonUtils.fromJson(value, cls) : null;
	}
}

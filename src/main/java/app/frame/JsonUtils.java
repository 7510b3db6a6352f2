package app.frame;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON to beans and back (fastjson: a bean's setters are used where it has them, else its fields),
 * plus a reader of values along a key path for an instance.
 */
public class JsonUtils {
	private Object root;

	public JsonUtils(String json) {
		parse(json);
	}

	/** Null when json is empty or not an object of that shape. */
	public static <T> T fromJson(String json, Class<T> cls) {
		try {
			return json == null || json.length() == 0 ? null : JSON.parseObject(json, cls);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Null when json is empty or not an array. */
	public static <T> ArrayList<T> parseList(String json, Class<T> cls) {
		try {
			List<T> list = json == null || json.length() == 0 ? null : JSON.parseArray(json, cls);
			return list == null ? null : new ArrayList<T>(list);
		} catch (RuntimeException e) {
			return null;
		}
	}

	public static String toJson(Object obj) {
		return JSON.toJSONString(obj);
	}

	/** The key's value in a JSON object text, as a string; null when absent. */
	public static String getString(String json, String key) {
		return new JsonUtils(json).getString(new String[] { key });
	}

	public static int getInt(String json, String key, int def) {
		return new JsonUtils(json).getInt(def, new String[] { key });
	}

	/** An object of key, value pairs: the first key, then value, key, value... */
	public static JSONObject buildObject(String key, Object[] rest) {
		JSONObject o = new JSONObject(true);
		o.put(key, rest.length > 0 ? rest[0] : null);
		for (int i = 1; i + 1 < rest.length; i += 2)
			o.put(String.valueOf(rest[i]), rest[i + 1]);
		return o;
	}

	public static JSONArray buildArray(Object[] items) {
		JSONArray a = new JSONArray();
		for (Object item : items)
			a.add(item);
		return a;
	}

	/** Reads json as the root of later path lookups; text that is no JSON gives an empty root. */
	public JsonUtils parse(String json) {
		try {
			root = json == null ? null : JSON.parse(json);
		} catch (RuntimeException e) {
			root = null;
		}
		return this;
	}

	private Object at(String[] path) {
		Object o = root;
		for (String key : path)
			o = o instanceof JSONObject ? ((JSONObject) o).get(key) : null;
		return o;
	}

	public int getInt(int def, String[] path) {
		Object o = at(path);
		try {
			return o instanceof Number ? ((Number) o).intValue() : o != null ? Integer.parseInt(o.toString()) : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public long getLong(long def, String[] path) {
		Object o = at(path);
		try {
			return o instanceof Number ? ((Number) o).longValue() : o != null ? Long.parseLong(o.toString()) : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public String getString(String[] path) {
		Object o = at(path);
		return o == null ? null : o.toString();
	}
}

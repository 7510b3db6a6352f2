/*
 * Local-store shortcuts: each static method forwards to the DbStore.Values or DbStore.MapStore
 * method of the same name, adding false as the leading flag, so callers never pass the flag
 * themselves. The nested classes inherit from DbStore's classes, so the flagged overloads can
 * still be called on them too.
 */
package app.database;

import android.content.ContentValues;

import java.util.HashMap;

public interface LocalDb extends DbStore {

	public static class LocalValues extends DbStore.Values {
		
		/**
		 * Hides the flagged getString overload by fixing the flag to false. The other getters, the
		 * put methods, save and remove below follow the same pattern.
		 */
		public static String getString(String name, String key) {
			return getString(false, name, key);
		}
		
		public static Integer getInteger(String name, String key) {
			return getInteger(false, name, key);
		}
		
		public static boolean getBoolean(String name, String key) {
			return getBoolean(false, name, key);
		}
		
		public static Double getDouble(String name, String key) {
			return getDouble(false, name, key);
		}
		
		public static void save(ContentValues values) {
			save(false, values);
		}
		
		public static void putString(String name, String key, String str) {
			putString(false, name, key, str);
		}
		
		public static void putInt(String name, String key, int value) {
			putInt(false, name, key, value);
		}
		
		public static void putBoolean(String name, String key, boolean bValue) {
			putBoolean(false, name, key, bValue);
		}
		
		public static void putDouble(String name, String key, double value) {
			putDouble(false, name, key, value);
		}
		
		public static void remove(String name, String key) {
			remove(false, name, key);
		}
		
	}

	public static class LocalMapStore extends DbStore.MapStore {
		/**
		 * Fixes the flag to false in the MapStore constructor, so instance use matches the static
		 * helpers in this class.
		 */
		public LocalMapStore(String table) {
			super(table, false);
		}
		
		/**
		 * The table and params are passed on unchanged, and only the false flag is added.
		 */
		public static int readCount(String table, HashMap<String, Object> params) {
			return readCount(false, table, params);
		}
		
		public static HashMap<String, Object> getMap(String table) {
			return getMap(false, table);
		}
	
		public static void clearMap(String table) {
			clearMap(false, table);
		}

		public static void putMap(String table, HashMap<String, Object> map) {
			putMap(false, table, map);
		}
	}
	
}

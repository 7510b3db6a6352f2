/*
 * Remote-store counterpart of LocalDb: every static method forwards to the same-named
 * DbStore.Values or DbStore.MapStore method with true as the leading flag. The nested classes
 * still inherit the flagged overloads.
 */
package app.database;

import android.content.ContentValues;

import java.util.HashMap;

public interface RemoteDb extends DbStore {

	public static class RemoteValues extends DbStore.Values {
		
		/**
		 * Forwards with the flag fixed to true. The getters, put methods, save and remove below
		 * differ from LocalValues only in this flag.
		 */
		public static String getString(String name, String key) {
			return getString(true, name, key);
		}
		
		public static Integer getInteger(String name, String key) {
			return getInteger(true, name, key);
		}
		
		public static boolean getBoolean(String name, String key) {
			return getBoolean(true, name, key);
		}
		
		public static Double getDouble(String name, String key) {
			return getDouble(true, name, key);
		}
		
		public static void save(ContentValues values) {
			save(true, values);
		}
		
		public static void putString(String name, String key, String str) {
			putString(true, name, key, str);
		}
		
		public static void putInt(String name, String key, int value) {
			putInt(true, name, key, value);
		}
		
		public static void putBoolean(String name, String key, boolean bValue) {
			putBoolean(true, name, key, bValue);
		}
		
		public static void putDouble(String name, String key, double value) {
			putDouble(true, name, key, value);
		}
		
		public static void remove(String name, String key) {
			remove(true, name, key);
		}
		
	}
	
	
	public static class RemoteMapStore extends DbStore.MapStore {
		/**
		 * Passes true to the MapStore constructor, so instance use matches the static helpers
		 * here.
		 */
		public RemoteMapStore(String table) {
			super(table, true);
		}
		
		/**
		 * The table and params are passed on unchanged, and only the true flag is added.
		 */
		public static int readCount(String table, HashMap<String, Object> params) {
			return readCount(true, table, params);
		}
		
		public static HashMap<String, Object> getMap(String table) {
			return getMap(true, table);
		}
	
		public static void clearMap(String table) {
			clearMap(true, table);
		}

		public static void putMap(String table, HashMap<String, Object> map) {
			putMap(true, table, map);
		}
	}
	
}

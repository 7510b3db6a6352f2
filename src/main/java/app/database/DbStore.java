/*
 * Keeps named string maps as rows of the kv table, one row per name and key, in whichever database
 * the remote flag picks. DbManager adds KvSchema to both databases' schema lists. Values reads and
 * writes single rows at once, turning numbers and booleans into their string form and parsing them
 * back. MapStore loads every row of one name into a HashMap, lets callers edit it in memory and
 * writes it back whole with commit.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * Named key-value maps kept in the "kv" table of the per-user (remote) or device (local)
 * database. Values reads and writes single keys; MapStore holds a whole map in memory.
 */
public interface DbStore {
	String KV_TABLE = "kv";

	class KvSchema implements DbManager.Schema {
		@Override
		public void create(SQLiteDatabase db) {
			// The (name, key) primary key lets save replace a row rather than add a second one.
			db.execSQL("create table if not exists kv (name text not null, key text not null, value text, primary key (name, key))");
		}

		@Override
		public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Upgrading reruns the create, which does nothing when the table is there, so a
			// database upgraded from any version gains the table if it lacks it and keeps its
			// rows.
			create(db);
		}
	}

	class Values {
		public static String getString(boolean remote, String name, String key) {
			Cursor c = DbManager.getDatabase(remote).query(KV_TABLE, new String[] { "value" }, "name=? and key=?", new String[] { name, key }, null, null, null);
			try {
				// No row gives null; the primary key allows one matching row at most.
				return c.moveToFirst() ? c.getString(0) : null;
			} finally {
				c.close();
			}
		}

		public static Integer getInteger(boolean remote, String name, String key) {
			String value = getString(remote, name, key);
			// A missing key gives 0, not null; a stored value that is not an integer makes valueOf
			// throw NumberFormatException.
			return value != null ? Integer.valueOf(value) : 0;
		}

		public static boolean getBoolean(boolean remote, String name, String key) {
			// A missing key reads as false because parseBoolean(null) is false; only "true", in
			// any letter case, reads as true.
			return Boolean.parseBoolean(getString(remote, name, key));
		}

		public static Double getDouble(boolean remote, String name, String key) {
			String value = getString(remote, name, key);
			return value != null ? Double.valueOf(value) : null;
		}

		/**
		 * Writes a row of name, key and value, replacing the one with the same name and key.
		 */
		public static void save(boolean remote, ContentValues values) {
			DbManager.getDatabase(remote).insertWithOnConflict(KV_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}

		public static void putString(boolean remote, String name, String key, String value) {
			ContentValues values = new ContentValues();
			values.put("name", name);
			values.put("key", key);
			values.put("value", value);
			save(remote, values);
		}

		/**
		 * Stored as text, so 42 becomes "42", which getInteger parses back.
		 */
		public static void putInt(boolean remote, String name, String key, int value) {
			putString(remote, name, key, String.valueOf(value));
		}

		public static void putBoolean(boolean remote, String name, String key, boolean value) {
			putString(remote, name, key, String.valueOf(value));
		}

		public static void putDouble(boolean remote, String name, String key, double value) {
			putString(remote, name, key, String.valueOf(value));
		}

		public static void remove(boolean remote, String name, String key) {
			DbManager.getDatabase(remote).delete(KV_TABLE, "name=? and key=?", new String[] { name, key });
		}
	}

	class MapStore {
		protected final boolean remote;
		protected String name;
		/**
		 * Holds what put stored or the strings loaded from the table; the getters go through
		 * toString, so putInt(k, 5) and a loaded "5" both read as 5.
		 */
		protected HashMap<String, Object> map = new HashMap<>();

		/**
		 * A null name gives an empty map until open.
		 */
		public MapStore(String name, boolean remote) {
			this.remote = remote;
			open(name);
		}

		/**
		 * Names the map and loads what it holds.
		 */
		public void open(String name) {
			this.name = name;
			load();
		}

		public void load() {
			// The map is replaced, so any edits not yet committed are lost.
			map = name != null ? getMap(remote, name) : new HashMap<String, Object>();
		}

		public String getString(String key) {
			Object value = map.get(key);
			return value != null ? value.toString() : null;
		}

		public int getInt(String key, int def) {
			String value = getString(key);
			// def applies only when the key is absent; a value that is not an integer throws
			// NumberFormatException.
			return value != null ? Integer.parseInt(value) : def;
		}

		public int getInt(String key) {
			return getInt(key, 0);
		}

		public boolean getBoolean(String key) {
			return Boolean.parseBoolean(getString(key));
		}

		public void put(String key, Object value) {
			map.put(key, value);
		}

		public void putString(String key, String value) {
			map.put(key, value);
		}

		public void putInt(String key, int value) {
			map.put(key, value);
		}

		public void putBoolean(String key, boolean value) {
			map.put(key, value);
		}

		public void remove(String key) {
			map.remove(key);
		}

		public boolean contains(String key) {
			return map.containsKey(key);
		}

		public void clear() {
			map.clear();
		}

		/**
		 * Writes the map in place of what the table held under its name.
		 */
		public void commit(boolean sync) {
			SQLiteDatabase db = DbManager.getDatabase(remote);
			db.beginTransaction();
			try {
				// Deleting every row of the name first makes keys removed from the map vanish from
				// the table too.
				clearMap(remote, name);
				// putMap opens its own transaction nested in this one, so the delete and the
				// inserts take effect together only when this outer transaction is marked
				// successful.
				putMap(remote, name, map);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		/**
		 * Counts the rows of a table whose columns equal the given values.
		 */
		public static int readCount(boolean remote, String table, HashMap<String, Object> params) {
			// Starting with 1=1 lets each column append " and col=?" the same way, and empty
			// params counts every row. For example, {a=1} gives "1=1 and a=?" with args ["1"].
			StringBuilder where = new StringBuilder("1=1");
			String[] args = new String[params.size()];
			int i = 0;
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				where.append(" and ").append(entry.getKey()).append("=?");
				args[i++] = String.valueOf(entry.getValue());
			}
			Cursor c = DbManager.getDatabase(remote).query(table, new String[] { "count(*)" }, where.toString(), args, null, null, null);
			try {
				return c.moveToFirst() ? c.getInt(0) : 0;
			} finally {
				c.close();
			}
		}

		/**
		 * Despite its name, table is a map name in kv, not a table.
		 */
		public static HashMap<String, Object> getMap(boolean remote, String table) {
			HashMap<String, Object> result = new HashMap<>();
			Cursor c = DbManager.getDatabase(remote).query(KV_TABLE, new String[] { "key", "value" }, "name=?", new String[] { table }, null, null, null);
			// moveToNext from before the first row visits every row; keys and values come back as
			// strings.
			while (c.moveToNext()) {
				result.put(c.getString(0), c.getString(1));
			}
			c.close();
			return result;
		}

		public static void clearMap(boolean remote, String table) {
			DbManager.getDatabase(remote).delete(KV_TABLE, "name=?", new String[] { table });
		}

		public static void putMap(boolean remote, String table, HashMap<String, Object> map) {
			SQLiteDatabase db = DbManager.getDatabase(remote);
			db.beginTransaction();
			try {
				for (Map.Entry<String, Object> entry : map.entrySet()) {
					// A null value is written as null text, which getString later returns as null.
					Values.putString(remote, table, entry.getKey(), entry.getValue() != null ? entry.getValue().toString() : null);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}
}

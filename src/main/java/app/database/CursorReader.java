/*
 * Runs one query at a time against the per-user or device database and reads the current row.
 * query closes any earlier cursor before opening a new one. After query, initColumns and addColumn
 * map positions 0, 1, 2 to the cursor's column indexes, so the int-indexed getters skip a name
 * lookup on every row.
 */
package app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * One query over a database; columns are read by name or by the position given to addColumn.
 */
public class CursorReader {
	/**
	 * Null until query runs, and null again after close.
	 */
	public Cursor cursor;
	private final SQLiteDatabase db;
	/**
	 * Cursor column indexes in the order addColumn was called, so columns[0] holds the index of
	 * the first name added.
	 */
	private int[] columns;
	private int columnCount;

	/**
	 * Reads the per-user database.
	 */
	public CursorReader() {
		this(true);
	}

	public CursorReader(boolean remote) {
		db = DbManager.getDatabase(remote);
	}

	/**
	 * Gives true, on the first row, when the query found any.
	 */
	public boolean query(String table, String[] cols, String selection, String[] args, String groupBy, String having, String orderBy, String limit) {
		// Closes the previous cursor first, so a reused reader never holds two cursors open.
		close();
		cursor = db.query(table, cols, selection, args, groupBy, having, orderBy, limit);
		return cursor.moveToFirst();
	}

	public CursorReader initColumns(int count) {
		columns = new int[count];
		columnCount = 0;
		return this;
	}

	public CursorReader addColumn(String name) {
		// Needs the cursor, so call it after query; a name the result lacks stores -1. Calling it
		// more times than initColumns' count throws ArrayIndexOutOfBoundsException.
		columns[columnCount++] = cursor.getColumnIndex(name);
		return this;
	}

	public String getString(int index) {
		return cursor.getString(columns[index]);
	}

	public String getString(String name) {
		return cursor.getString(cursor.getColumnIndex(name));
	}

	public int getInt(int index) {
		return cursor.getInt(columns[index]);
	}

	public int getInt(String name) {
		return cursor.getInt(cursor.getColumnIndex(name));
	}

	public long getLong(int index) {
		return cursor.getLong(columns[index]);
	}

	public long getLong(String name) {
		return cursor.getLong(cursor.getColumnIndex(name));
	}

	public boolean moveToNext() {
		return cursor.moveToNext();
	}

	public int getCount() {
		return cursor.getCount();
	}

	public void close() {
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
	}

	public static boolean exists(SQLiteDatabase db, String table, String column, String value) {
		// Selects the constant 1 with limit 1, so only whether a match exists is fetched.
		Cursor c = db.query(table, new String[] { "1" }, column + "=?", new String[] { value }, null, null, null, "1");
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}
}

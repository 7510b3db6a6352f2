/*
 * Thin helpers over Android's SQLiteDatabase for updates and deletes. Each SqlUtil update method
 * builds a fresh UpdateBuilder, sets one column and runs it at once, while deleteRows calls the
 * database directly. UpdateBuilder picks the local or remote database when it is constructed and
 * collects column values in a ContentValues. Its execute and upsert methods then turn the stored
 * where settings into one update or insert call. Database errors are printed and swallowed, so
 * callers get no failure signal.
 */
package app.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public interface SqlStore {

	/**
	 * Appended to a column name to form a bound condition: "id" + "=?" gives "id=?", and the value
	 * is passed separately as its argument.
	 */
	public static final String EQ_PLACEHOLDER = "=?";
	public static final String NOT_EQ_PLACEHOLDER = "!=?";
	
	public static class SqlUtil {
		
		public static void updateString(boolean remoteDb, String tableName, String where, String whereValue, String column, String value) {
			new UpdateBuilder(remoteDb).setWhere(tableName, where, whereValue).putString(column, value, true);
		}
		public static void updateInt(boolean remoteDb, String tableName, String where, String whereValue, String column, int value) {
			new UpdateBuilder(remoteDb).setWhere(tableName, where, whereValue).putInt(column, value, true);
		}
		public static void updateDouble(boolean remoteDb, String tableName, String where, String whereValue, String column, double value) {
			new UpdateBuilder(remoteDb).setWhere(tableName, where, whereValue).putDouble(column, value, true);
		}
		
		/**
		 * A null where deletes every row in the table; otherwise only rows whose where column
		 * equals whereValue are deleted.
		 */
		public static void deleteRows(boolean remoteDb, String tableName, String where, String whereValue) {
			SQLiteDatabase db = null;
			if (remoteDb) db = DbManager.getRemoteDatabase();
			else db = DbManager.getLocalDatabase();
			
			try {
				if (where != null) {
					db.delete(tableName, where + EQ_PLACEHOLDER, new String[]{whereValue});
				} else {
					db.delete(tableName, null, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

	public static class UpdateBuilder {
		private SQLiteDatabase db = null;
		private ContentValues values = new ContentValues();
		private String table = null;
		private String whereColumn;
		/**
		 * Joined as a suffix to whereColumn in execute and upsert. When only whereArgs are set, it
		 * is used as the whole clause instead, so it must then be a full condition.
		 */
		private String whereClause = EQ_PLACEHOLDER;
		private String whereValue;
		private String[] whereArgs = null; // 有时whereClause = "column1>=? AND column2=?"，则whereArgs = new String[]{value1, value2}

		public UpdateBuilder(boolean remote) {
			db = remote ? DbManager.getRemoteDatabase() : DbManager.getLocalDatabase();
		}

		/**
		 * This is the only place table is set, so it must run before execute or upsert.
		 */
		public UpdateBuilder setWhere(String table, String column, String value) {
			this.table = table;
			this.whereColumn = column;
			this.whereValue = value;
			return this;
		}
		public UpdateBuilder setWhereClause(String whereClause) {// 如 = ? / !=? 等
			this.whereClause = whereClause;
			return this;
		}
		
		public UpdateBuilder setWhereArgs(String[] whereArgs) {
			this.whereArgs = whereArgs;
			return this;
		}	
		
		/**
		 * Chooses the where form in this order: a column with a value wins, so
		 * setWhere("t","id","5") updates t where "id=?" with {"5"}; otherwise whereArgs are used
		 * with whereClause; otherwise every row is updated. Android rejects an update with an
		 * empty ContentValues, and that error lands in the catch.
		 */
		public UpdateBuilder execute() {
			try {
				if (whereColumn != null && whereColumn.length() > 0 && whereValue != null) {
					db.update(table, values, whereColumn + whereClause, new String[]{whereValue});
				}else if (whereArgs != null){				
					db.update(table, values, whereClause, whereArgs);
				} else {
					db.update(table, values, null, null);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			return this;
		}
		
		/**
		 * Executes with everything staged so far, not just this column. The staged values are kept
		 * afterwards, so a later execute writes them again.
		 */
		public UpdateBuilder putString(String column, String value, boolean immediatelyExecute) {
			values.put(column, value);
			if (immediatelyExecute) this.execute();
			return this;
		}
		
		public UpdateBuilder putInt(String column, int value, boolean immediatelyExecute) {
			values.put(column, value);
			if (immediatelyExecute) this.execute();
			return this;
		}
		
		public UpdateBuilder putDouble(String column, double value, boolean immediatelyExecute) {
			values.put(column, value);
			if (immediatelyExecute) this.execute();
			return this;
		}
		
		public UpdateBuilder setString(String column, String value) {
			values.put(column, value);
			return this;
		}
		
		public UpdateBuilder setInt(String column, int value) {
			values.put(column, value);
			return this;
		}
		
		public UpdateBuilder setDouble(String column, double value) {
			values.put(column, value);
			return this;
		}
		
		/**
		 * Replaces the whole staged set, so any set calls made before this one are lost.
		 */
		public UpdateBuilder setValues(ContentValues values) { // 状态控制相关不要用此方法。此方法不会调用Hashing.hasRow(*)。
			// 不要只传入一个ContentValue对象，因为此对象可以被擅自保持引用，从而在外部被擅自修改数据值。
			this.values = values;
			return this;
		}

		public ContentValues getValues() {
			return this.values;
		}

		/**
		 * Only the column form can insert. If no row matches, the where column and value are added
		 * to the row, so setWhere("t","id","5").setString("name","a").upsert() inserts id=5 and
		 * name=a. The other two forms only update.
		 */
		public UpdateBuilder upsert() {
			try {
				if (whereColumn != null && whereColumn.length() > 0 && whereValue != null) {
					if (CursorReader.exists(db, table, whereColumn, whereValue)) { // update
						db.update(table, values, whereColumn + whereClause, new String[]{whereValue});
					} else { // insert
						values.put(whereColumn, whereValue);
						db.insert(table, null, values);
					}
				} else if (whereArgs != null) {
					db.update(table, values, whereClause, whereArgs);
				} else {
					db.update(table, values, null, null);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			return this;
		}
		
	}
	
}

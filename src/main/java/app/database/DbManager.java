package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The app's two databases: the per-user one named by getDbName() ("remote", the full table set)
 * and the device one ("local", the silently set). A subclass names the tables; open() opens both.
 */
public abstract class DbManager {
	public static final String LOCAL_DB_NAME = "local.db";

	public interface Schema {
		void create(SQLiteDatabase db);

		void upgrade(SQLiteDatabase db, int oldVersion, int newVersion);
	}

	private static SQLiteDatabase remoteDb, localDb;

	protected abstract int getVersion(boolean silently);

	protected abstract String getDbName();

	protected abstract void addTables(ArrayList<Schema> list, boolean silently);

	/**
	 * Opens both databases, creating or upgrading their tables; open again after the user changes.
	 * The device one opens first: the per-user one may be named from what it holds.
	 */
	public void open(Context context) {
		if (remoteDb != null) {
			remoteDb.close();
			localDb.close();
		}
		localDb = openDatabase(context, LOCAL_DB_NAME, true);
		remoteDb = openDatabase(context, getDbName(), false);
	}

	private SQLiteDatabase openDatabase(Context context, String name, boolean silently) {
		final ArrayList<Schema> tables = new ArrayList<>();
		tables.add(new DbStore.KvSchema());
		addTables(tables, silently);
		return new SQLiteOpenHelper(context, name, null, getVersion(silently)) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (Schema schema : tables) {
					schema.create(db);
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				for (Schema schema : tables) {
					schema.upgrade(db, oldVersion, newVersion);
				}
			}
		}.getWritableDatabase();
	}

	public static SQLiteDatabase getRemoteDatabase() {
		return remoteDb;
	}

	public static SQLiteDatabase getLocalDatabase() {
		return localDb;
	}

	public static SQLiteDatabase getDatabase(boolean remote) {
		return remote ? remoteDb : localDb;
	}

	public static void beginTransaction() {
		remoteDb.beginTransaction();
	}

	/**
	 * Commits what was written since beginTransaction.
	 */
	public static void endTransaction() {
		remoteDb.setTransactionSuccessful();
		remoteDb.endTransaction();
	}
}

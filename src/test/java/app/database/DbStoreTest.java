/*
 * Checks that values written through RemoteValues, LocalValues and RemoteMapStore are read back
 * after the database is opened again. It also checks that the local and remote stores keep
 * separate keys, and that a single-key removal and a whole-map clear act on the same map data.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.database.LocalDb.LocalValues;
import app.database.RemoteDb.RemoteMapStore;
import app.database.RemoteDb.RemoteValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DbStoreTest {
	/**
	 * Manager with no tables of its own; it reports version 2 when asked silently and 11
	 * otherwise.
	 */
	private final DbManager manager = new DbManager() {
		@Override
		protected int getVersion(boolean silently) {
			return silently ? 2 : 11;
		}

		@Override
		protected String getDbName() {
			return "1001";
		}

		@Override
		protected void addTables(ArrayList<Schema> list, boolean silently) {
		}
	};

	@Test
	public void valuesAndMapsSurviveAReopen() {
		manager.open(RuntimeEnvironment.getApplication());
		RemoteValues.putInt("UserExt", "pk.win", 3);
		LocalValues.putBoolean("guide", "lesson", true);
		// A map store built from null is opened by name before writing, then committed so the
		// reopen below can read the values back.
		RemoteMapStore passAll = new RemoteMapStore(null);
		passAll.open("passAll");
		passAll.putBoolean("on", true);
		passAll.putString("lessonID", "L7");
		passAll.commit(false);

		manager.open(RuntimeEnvironment.getApplication());
		assertEquals(3, RemoteValues.getInteger("UserExt", "pk.win").intValue());
		assertTrue(LocalValues.getBoolean("guide", "lesson"));
		// A key written through LocalValues is not visible through RemoteValues under the same
		// group and key.
		assertNull(RemoteValues.getString("guide", "lesson"));
		passAll = new RemoteMapStore("passAll");
		assertTrue(passAll.getBoolean("on"));
		assertEquals("L7", passAll.getString("lessonID"));

		// single keys and whole maps are one store; a cleared map stays empty once committed
		RemoteValues.remove("passAll", "lessonID");
		assertFalse(new RemoteMapStore("passAll").contains("lessonID"));
		passAll.clear();
		// After clear, commit(true) is called before a fresh store over the same name is expected
		// to lack the key.
		passAll.commit(true);
		assertFalse(new RemoteMapStore("passAll").contains("on"));
	}
}

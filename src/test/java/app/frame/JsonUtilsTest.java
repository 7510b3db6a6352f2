/*
 * Checks JsonUtils mapping JSON onto public fields, nested objects and typed lists, and passing a
 * key through a matching setter. It also covers a round trip, null on bad input, lookups with a
 * default, a nested key path, and building an object from alternating keys and values.
 */
package app.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.ArrayList;

public class JsonUtilsTest {

	public static class Teacher {
		public String name;
	}

	public static class Lesson {
		public String title;
		public Teacher teacher;
		public ArrayList<Teacher> assistants;
		private long startMinutes;

		/** Converts "HH:mm" as the server sends it. */
		public void setStartTime(String hhmm) {
			String[] p = hhmm.split(":");
			// "09:30" gives 9 * 60 + 30 = 570, which the test expects in startMinutes although the
			// JSON key is startTime.
			startMinutes = Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
		}
	}

	@Test
	public void mapsNestedObjectsListsAndSetters() {
		ArrayList<Lesson> lessons = JsonUtils.parseList("[{\"title\":\"a\",\"startTime\":\"09:30\","
				+ "\"teacher\":{\"name\":\"Ann\"},\"assistants\":[{\"name\":\"Bo\"},{\"name\":\"Cy\"}]}]", Lesson.class);
		Lesson l = lessons.get(0);
		assertEquals("a", l.title);
		assertEquals(570, l.startMinutes);
		assertEquals("Ann", l.teacher.name);
		assertEquals("Cy", l.assistants.get(1).name);

		assertEquals("Bo", JsonUtils.fromJson(JsonUtils.toJson(l.assistants.get(0)), Teacher.class).name);
		assertNull(JsonUtils.fromJson("not json", Lesson.class));
		assertEquals("42", JsonUtils.getString("{\"albumId\":42}", "albumId"));
		// A missing key returns the default passed in, here -1.
		assertEquals(-1, JsonUtils.getInt("{}", "t", -1));
		// The string array is the key path, first res and then uid.
		assertEquals(7, new JsonUtils(null).parse("{\"res\":{\"uid\":7}}").getInt(0, new String[] { "res", "uid" }));
		assertEquals("{\"reqType\":2,\"context\":\"logout\"}",
				JsonUtils.toJson(JsonUtils.buildObject("reqType", new Object[] { 2, "context", "logout" })));
	}
}

/*
 * Keeps special topics in the "special" table, keyed by specialId, and maps them to
 * SpecialInfoBean. Plain text columns sit beside three JSON columns, detail, user and extra. Each
 * JSON column is written only when its trigger field is set and is unpacked with push on read.
 * saveOrUpdateSpecial and updateMissionStatus both read the row by specialId first, then insert or
 * rewrite it.
 */
package com.telnevia.talk.cache.store;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.database.CursorReader;
import app.database.DbManager;
import app.frame.JsonUtils;

import com.telnevia.talk.bean.lesson.SpecialInfoBean;
import com.telnevia.talk.cache.dao.SpecialDao;
import com.talk51.afast.log.Logger;

public class SpecialCache implements SpecialDao {
	public static final String TAG = SpecialCache.class.getSimpleName();

	/**
	 * bycourse picks which column specialId is matched against, courseId or specialId. courseId
	 * itself is read back into the bean as well.
	 */
	public static SpecialInfoBean getSpecial(String specialId, boolean bycourse) {
		CursorReader cursor = new CursorReader();
		SpecialInfoBean special = null;
		boolean exists = cursor.query("special", null,
				(bycourse ? "courseId"
						: "specialId")
						+ "=?", new String[] { specialId }, null, null, null, null);
		if (exists) {
			special = new SpecialInfoBean();
			special.specialId = cursor.getString("specialId");
			special.courseId = cursor.getString("courseId");
			special.cnDesc = cursor.getString("cnDesc");
			special.enDesc = cursor.getString("enDesc");
			special.keyWords = cursor.getString("keyWords");

			// Each JSON column is parsed only when non-empty, and its push copies the parsed
			// values into the bean.
			String s = cursor.getString("detail");
			if (!TextUtils.isEmpty(s)) {
				SpecialInfoBean.Detail d = JsonUtils.fromJson(s, SpecialInfoBean.Detail.class);
				d.push(special);
			}
			s = cursor.getString("user");
			if (!TextUtils.isEmpty(s)) {
				SpecialInfoBean.UserSpecialInfo us = JsonUtils.fromJson(s,
						SpecialInfoBean.UserSpecialInfo.class);
				us.push(special);
				// Of the three JSON parts, only user is also kept on the bean as an object; detail
				// and extra are just pushed.
				special.user = us;
			}
			s = cursor.getString("extra");
			if(!TextUtils.isEmpty(s)) {
				SpecialInfoBean.Extra e = JsonUtils.fromJson(s, SpecialInfoBean.Extra.class);
				e.push(special);
			}
		}
		cursor.close();

		return special;
	}

	private static void toValues(SpecialInfoBean t, ContentValues values) {
		values.put("specialId", t.specialId);
		values.put("courseId", t.courseId);
		// Null descriptions and keywords are stored as empty strings.
		values.put("cnDesc",
				t.cnDesc == null ? "" : t.cnDesc);
		values.put("enDesc",
				t.enDesc == null ? "" : t.enDesc);
		values.put("keyWords", t.keyWords == null ? "" : t.keyWords);
		// detail is written only for a positive cost and extra only when isRead is positive.
		// Otherwise those columns are left out, so an update keeps their stored values.
		if (t.cost > 0) {
			SpecialInfoBean.Detail d = new SpecialInfoBean.Detail();
			d.pull(t);
			values.put("detail", JsonUtils.toJson(d));
		}
		if (t.user != null) {
			t.user.pull(t);
			values.put("user", JsonUtils.toJson(t.user));
		}
		if(t.isRead > 0) {
			SpecialInfoBean.Extra e = new SpecialInfoBean.Extra();
			e.pull(t);
			values.put("extra", JsonUtils.toJson(e));
		}
	}

	/**
	 * Inserts directly; saveOrUpdateSpecial is the path that looks up the specialId first.
	 */
	public static void saveSpecial(SpecialInfoBean t) {
		try {
			SQLiteDatabase db = DbManager.getRemoteDatabase();
			ContentValues values = new ContentValues();
			toValues(t, values);
			db.insert("special", null, values);
		} catch (Exception e) {
			Logger.e(TAG, e.toString());
		}
	}

	public static void saveOrUpdateSpecial(SpecialInfoBean t) {
		if (getSpecial(t.specialId, false) == null) {
			saveSpecial(t);
		} else {
			updateSpecial(t);
		}
	}

	public static void updateSpecial(SpecialInfoBean t) {
		try {
			SQLiteDatabase db = DbManager.getRemoteDatabase();
			ContentValues values = new ContentValues();
			toValues(t, values);
			db.update("special", values,
					"specialId=?",
					new String[] { t.specialId });
		} catch (Exception e) {
			Logger.e(TAG, e.toString());
		}
	}
	

	/**
	 * Reads the full row, changes only the mission status and writes the whole row back through
	 * updateSpecial; it does nothing when no row has this specialId.
	 */
	public static void updateMissionStatus(String specialId, int specialMissionStatus) {
		SpecialInfoBean s = getSpecial(specialId, false);
		if(s != null) {
			s.specialMissionStatus = specialMissionStatus;
			updateSpecial(s);
		}
	}

}

/*
 * Keeps lesson missions in the local "missions" table and maps each row to and from a MissionBean.
 * saveMission first looks up the stored row by id. That lookup decides between update and insert,
 * and it lets the locally kept hint and listen flags carry over into the new extra JSON. Read
 * paths rebuild a bean from the columns and then unpack the extra JSON back into it with push,
 * mirroring the pull done in toValues. Score updates and the lesson pass rate work directly on the
 * score and star columns.
 */
package com.telnevia.talk.cache.store;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.database.CursorReader;
import app.database.DbManager;
import app.database.SqlStore;
import app.frame.JsonUtils;

import com.telnevia.talk.bean.lesson.MissionBean;
import com.telnevia.talk.cache.dao.MissionDao;
import com.talk51.afast.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class MissionCache implements MissionDao {
	public static final String TAG = MyLessonCache.class.getSimpleName();

	/**
	 * Any exception is only logged and swallowed, so callers get no signal when the write fails.
	 */
	public static void saveMission(MissionBean mission) {
		try {
			SQLiteDatabase db = DbManager.getRemoteDatabase();
			ContentValues values = new ContentValues();
			String missionId = mission.missionId;
			// The lookup runs before values are built, both to pick update or insert and to read
			// the stored extra flags below.
			MissionBean fromDb = getMissionById(missionId);
			boolean exists = fromDb != null;
			// Only a mission that arrives without extra gets one assembled here; a mission that
			// already carries extra is written as it is.
			if (mission.extra == null) {
				if(mission.extInfo != null) {
					// The next lines write into extra directly, so checkExtra is relied on to
					// leave extra non-null.
					mission.checkExtra();
					mission.extra.postId = mission.extInfo.postId;
					mission.extra.teacherAvatar = mission.extInfo.teacherAvatar;
					mission.extra.teacherName = mission.extInfo.teacherName;
					mission.extra.teacherProfile = mission.extInfo.teacherProfile;
				}
				/** 保留本地已存的提示和收听状态 */
				if (exists) {
					mission.checkExtra();
					if(fromDb.extra != null) {
						mission.extra.hasTips = fromDb.extra.hasTips;
						mission.extra.isListen = fromDb.extra.isListen;
					}
				} 
				// Class or exam info alone is enough to give the mission an extra, so that the
				// extra column gets written by toValues.
				if (!TextUtils.isEmpty(mission.eClassInfo) 
						|| !TextUtils.isEmpty(mission.examInfo)){
					mission.checkExtra();
				}
			}
			values = toValues(mission, values);
			// With no extra, toValues leaves the extra column out, so an update keeps whatever
			// extra the row already had.
			if (exists) {
				db.update("missions", values, "id=?",
						new String[] { missionId });
			} else {
				db.insert("missions", null, values);
			}
		} catch (Exception e) {
			Logger.e(TAG, e.toString());
		}
	}

	/**
	 * Saves the missions one by one, each with its own lookup; a failure on one mission is logged
	 * and the rest still run.
	 */
	public static void saveMissions(List<MissionBean> missionList) {
		for (MissionBean missionBean : missionList) {
			saveMission(missionBean);
		}
	}

	/**
	 * Fills and returns the same ContentValues it was given. The column names here must match
	 * those read back in queryMission and getMissionsByLesson.
	 */
	private static ContentValues toValues(MissionBean mission,
			ContentValues values) {
		values.put("id", mission.missionId);
		values.put("name_cn", mission.missionName);
		values.put("name_en", mission.missionNameEn);
		values.put("lid", mission.lessonId);
		values.put("idx", Integer.valueOf(mission.order));
		values.put("dtype",
				Integer.valueOf(mission.dialogType));
		values.put("drole",
				Integer.valueOf(mission.dialogRole));
		values.put("url", mission.zipPath);
		values.put("curStar", Integer.valueOf(mission.curStar));
		values.put("curScore", mission.curScore);
		values.put("isShare", mission.isShare);
		if (mission.extra != null) {
			// pull runs on the mission before extra is turned into JSON, and the read paths call
			// push after parsing, so the two must stay in step.
			mission.extra.pull(mission);
			values.put("extra", JsonUtils.toJson(mission.extra));
		}
		values.put("ts", mission.lastUpdateTime);
		return values;
	}

	/**
	 * Stars only ever go up: a score worth 2 stars leaves a stored 3 unchanged. The score itself
	 * is always overwritten, both in the table and on the passed bean.
	 */
	public static void updateScore(MissionBean mission, int score) {
		SqlStore.UpdateBuilder qb = new SqlStore.UpdateBuilder(true)
				.setWhere("missions", "id",
						mission.missionId);
		int stars = MissionBean.star4Score(score);
		if (stars > mission.curStar) {
			qb.putInt("curStar", stars, false);
			mission.curStar = stars;
		}
		mission.curScore = score;
		qb.putInt("curScore", score, true);
	}

	/**
	 * Sets extra to an empty string on every mission row of the lesson.
	 */
	public static void clearExtra(String lessonId) {
		SqlStore.SqlUtil.updateString(true, "missions",
				"lid", lessonId, "extra", "");
	}
	
	public static MissionBean getMissionById(String missionId) {
		return queryMission(missionId, -1);
	}

	/**
	 * A negative order means arg is a mission id. Otherwise arg is a lesson id and order is the
	 * idx, e.g. queryMission(lessonId, 2) selects that lesson's row with idx=2. Returns null when
	 * no row matches.
	 */
	public static MissionBean queryMission(String arg, int order) {
		CursorReader cursor = new CursorReader();
		String selection = null;
		String[] selectionArgs = null;
		if (order < 0) {
			selection = "id=?";
			selectionArgs = new String[] { arg };
		} else {
			selection = "lid=? and idx="+order;
			selectionArgs = new String[] { arg };
		}

		boolean exists = cursor.query("missions", null, selection,
				selectionArgs, null, null, null, null);
		MissionBean mission = null;
		if (exists) {
			mission = new MissionBean();
			mission.missionId = cursor.getString("id");
			mission.missionName = cursor
					.getString("name_cn");
			mission.missionNameEn = cursor
					.getString("name_en");
			mission.lessonId = cursor.getString("lid");
			mission.order = cursor.getInt("idx");
			mission.dialogType = cursor.getInt("dtype");
			mission.dialogRole = cursor.getInt("drole");
			mission.zipPath = cursor.getString("url");
			mission.curStar = cursor.getInt("curStar");
			mission.curScore = cursor.getInt("curScore");
			mission.isShare = cursor.getInt("isShare");
			mission.lastUpdateTime = cursor.getString("ts");
			mission.extra = JsonUtils.fromJson(
					cursor.getString("extra"),
					MissionBean.Extra.class);
			if (mission.extra != null) {
				mission.extra.push(mission);
			}
		}
		cursor.close();
		return mission;
	}
	
	/**
	 * Returns every mission of the lesson sorted by idx, or an empty list when there are none.
	 */
	public static ArrayList<MissionBean> getMissionsByLesson(String lessonId) {
		ArrayList<MissionBean> missions = new ArrayList<MissionBean>();
		CursorReader cursor = new CursorReader();
		String getMissionSql = "lid=?";
		String[] sqlParams = new String[] { lessonId };
		boolean exists = cursor.query("missions", null,
				getMissionSql, sqlParams, null, null,
				"idx", null);
		if (exists) {
			// The index reads below depend on this exact order: extra sits at index 10, isShare at
			// 11 and ts at 12, which differs from the order the fields are assigned elsewhere.
			cursor.initColumns(13)
					.addColumn("id")
					.addColumn("name_cn")
					.addColumn("name_en")
					.addColumn("lid")
					.addColumn("idx")
					.addColumn("dtype")
					.addColumn("drole")
					.addColumn("url")
					.addColumn("curStar")
					.addColumn("curScore")
					.addColumn("extra")
					.addColumn("isShare")
					.addColumn("ts");
			do {
				MissionBean mission = new MissionBean();
				mission.missionId = cursor.getString(0);
				mission.missionName = cursor.getString(1);
				mission.missionNameEn = cursor.getString(2);
				mission.lessonId = cursor.getString(3);
				mission.order = cursor.getInt(4);
				mission.dialogType = cursor.getInt(5);
				mission.dialogRole = cursor.getInt(6);
				mission.zipPath = cursor.getString(7);
				mission.curStar = cursor.getInt(8);
				mission.curScore = cursor.getInt(9);
				mission.extra = JsonUtils.fromJson(
						cursor.getString(10),
						MissionBean.Extra.class);
				if (mission.extra != null) {
					mission.extra.push(mission);
				}
				mission.isShare = cursor.getInt(11);
				mission.lastUpdateTime = cursor.getString(12);
				missions.add(mission);
			} while (cursor.cursor.moveToNext());
		}
		cursor.close();
		return missions;
	}
	
	/** 通过率 */
	public static float getPassRate(String lessonId) {
		CursorReader c = new CursorReader();
		// Counts the lesson's dtype 1 missions and, among them, those scoring at least 60; e.g. 3
		// passing out of 4 gives 0.75.
		boolean exists = c.query("missions", new String[]{"sum(curScore>=60)", "count(*)"}, 
				"lid=? and dtype=1", new String[]{lessonId}, null, null, null, null);
		float percent = 0.0f;
		if(exists) {
			float total = c.getInt("count(*)");
			// The count is a whole number, so this test only rules out zero and the division by
			// it; with no such missions the rate stays 0.
			if(total > 0.8) {
				percent = c.getInt("sum(curScore>=60)")/total;
			}
		}
		c.close();
		return percent;
	}
}

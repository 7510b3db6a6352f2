/*
 * Stores the sentences of each mission in the "sentences" table and reads them back as
 * SentenceBean. Gold is held twice per row: packed into the curGold integer with hard gold in the
 * upper 16 bits, and again in a small svr JSON. Sentence reads prefer the JSON, while the sum
 * queries add the packed column in SQL and split the total afterwards. buildMissionInClause turns
 * a mission list into an IN clause shared by the lesson-wide gold stats and the extra reset.
 * getMp3Files lists a mission's files as three fixed names followed by each sentence's mp3Url.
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
import com.telnevia.talk.bean.lesson.SentenceBean;
import com.telnevia.talk.cache.dao.SentenceDao;
import com.talk51.afast.log.Logger;

import java.util.ArrayList;

public class SentenceCache implements SentenceDao {
	public static final String DICT_JSON_FILE = "dict.json";
	public static final String MISSION_DIC_FILE = "mission.dic";
	public static final String NOMEDIA_FILE = ".nomedia";

	public static final String TAG = SentenceCache.class.getSimpleName();

	public static void saveSentence(SentenceBean sentence) {
		try {
			SQLiteDatabase db = DbManager.getRemoteDatabase();
			ContentValues values = toValues(sentence, new ContentValues());
			String id = sentence.sentenceId;
			// Only existence is checked here, by id, to choose between update and insert; no
			// stored values are carried over.
			boolean exists = CursorReader.exists(db,
					"sentences",
					"id", id);
			if (exists) {
				db.update("sentences", values,
						"id=?",
						new String[] { id });
			} else {
				db.insert("sentences", null, values);
			}
		} catch (Exception e) {
			Logger.e(TAG, e.toString());
		}
	}

	private static ContentValues toValues(SentenceBean sentence,
			ContentValues values) {
		values.put("id", sentence.sentenceId);
		values.put("sent_en", sentence.sentenceEn);
		values.put("sent_cn", sentence.sentenceCn);
		values.put("mis_id", sentence.mission_id);
		values.put("sent_order", Integer.valueOf(sentence.order));
		values.put("mp3Url", sentence.mp3Url);
		// 低16位为curGold, 高16位为hardGold
		values.put("curGold",
				sentence.curGold + (sentence.hardGold << 16));
		// Without extra the column is left out, so an update keeps the stored extra.
		if (sentence.extra != null) {
			values.put("extra", JsonUtils.toJson(sentence.extra));
		}
		// The svr JSON keeps both gold values unpacked, and the readers take them from it whenever
		// it parses.
		SentenceBean.Svr svrBean = new SentenceBean.Svr();
		svrBean.curGold = sentence.curGold;
		svrBean.hardGold = sentence.hardGold;
		values.put("svr", JsonUtils.toJson(svrBean));
		return values;
	}

	/**
	 * Returns {gold, sentence count} for one mission; both stay 0 when the query yields no row.
	 */
	public static int[] getGoldStats(String missionId) {
		CursorReader cursor = new CursorReader();
		int[] stats = new int[] { 0, 0 };
		String getSentenceSql = "mis_id=?";
		String[] params = new String[] { missionId };
		boolean exists = cursor.query(
				"sentences",
				new String[] { "sum(curGold)",
						"count(*)" }, getSentenceSql, params, null, null, null,
				null);
		if (exists) {
			stats[0] = cursor.getInt("sum(curGold)");
			// The SQL sum adds the packed values, so its low half holds the summed curGold and its
			// high half the summed hardGold. For example, rows with (3,2) and (1,1) sum to 4 + (3
			// << 16), which unpacks to 4 + 3 = 7.
			stats[0] = (stats[0] & 0xFFFF) + ((stats[0] >> 16) & 0xFFFF);
			stats[1] = cursor.getInt("count(*)");
		}
		cursor.close();
		return stats;
	}
	
	/**
	 * Applies the same unpacking as getGoldStats, without the count.
	 */
	public static int getTotalGold(String missionId) {
		CursorReader cursor = new CursorReader();
		String getSentenceSql = "mis_id=?";
		String[] params = new String[] { missionId };
		boolean exists = cursor.query(
				"sentences",
				new String[] { "sum(curGold)"}, getSentenceSql, params, null, null, null,
				null);
		int sum = 0;
		if (exists) {
			int gold = cursor.getInt("sum(curGold)");
			gold = (gold & 0xFFFF) + ((gold >> 16) & 0xFFFF);
			sum = gold;
		}
		cursor.close();
		return sum;
	}

	/**
	 * Returns the mission's sentences ordered by sent_order, or an empty list when it has none.
	 */
	public static ArrayList<SentenceBean> getSentencesByMission(String missionId) {
		CursorReader cursor = new CursorReader();
		ArrayList<SentenceBean> list = new ArrayList<SentenceBean>();
		String getSentenceSql = "mis_id=?";
		String[] params = new String[] { missionId };
		boolean exists = cursor.query("sentences", null,
				getSentenceSql, params, null, null, "sent_order",
				null);
		if (exists) {
			// The indices read below follow this order, with svr at 7 and the packed curGold at 8.
			cursor.initColumns(9)
					.addColumn("id")
					.addColumn("sent_en")
					.addColumn("sent_cn")
					.addColumn("mis_id")
					.addColumn("sent_order")
					.addColumn("mp3Url")
					.addColumn("extra")
					.addColumn("svr")
					.addColumn("curGold");
			do {
				// A row that throws while being read is printed and skipped, and the loop moves on
				// to the next row.
				try {
					SentenceBean sentence = new SentenceBean();
					sentence.sentenceId = cursor.getString(0);
					sentence.sentenceEn = cursor.getString(1);
					sentence.sentenceCn = cursor.getString(2);
					sentence.mission_id = cursor.getString(3);
					sentence.order = cursor.getInt(4);
					sentence.mp3Url = cursor.getString(5);
					String extra = cursor.getString(6);
					if (!TextUtils.isEmpty(extra)) {
						sentence.extra = JsonUtils.fromJson(
								extra, SentenceBean.Extra.class);
					}
					extra = cursor.getString(7);
					// When svr is missing or does not parse, curGold takes the column value as
					// stored and hardGold is not set.
					if (!TextUtils.isEmpty(extra)) {
						SentenceBean.Svr svrBean = JsonUtils.fromJson(
								extra, SentenceBean.Svr.class);
						if (svrBean != null) {
							sentence.curGold = svrBean.curGold;
							sentence.hardGold = svrBean.hardGold;
						} else {
							sentence.curGold = cursor.getInt(8);
						}
					} else {
						sentence.curGold = cursor.getInt(8);
					}
					list.add(sentence);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} while (cursor.moveToNext());
		}
		/** 释放游标 */
		cursor.close();

		return list;
	}

	/**
	 * Never returns null: with no matching row the caller gets a new, empty bean.
	 */
	public static SentenceBean getSentence(String id) {
		CursorReader cursor = new CursorReader();
		SentenceBean sentence = new SentenceBean();
		String getSentenceSql = "id=?";
		String[] params = new String[] { id };
		boolean exists = cursor.query("sentences", null,
				getSentenceSql, params, null, null, null, null);

		if (exists) {
			cursor.initColumns(9)
					.addColumn("id")
					.addColumn("sent_en")
					.addColumn("sent_cn")
					.addColumn("mis_id")
					.addColumn("sent_order")
					.addColumn("mp3Url")
					.addColumn("extra")
					.addColumn("svr")
					.addColumn("curGold");
			try {
				sentence.sentenceId = cursor.getString(0);
				sentence.sentenceEn = cursor.getString(1);
				sentence.sentenceCn = cursor.getString(2);
				sentence.mission_id = cursor.getString(3);
				sentence.order = cursor.getInt(4);
				sentence.mp3Url = cursor.getString(5);
				sentence.extra = JsonUtils.fromJson(
						cursor.getString(6), SentenceBean.Extra.class);
				String extra = cursor.getString(7);
				if (!TextUtils.isEmpty(extra)) {
					SentenceBean.Svr svrBean = JsonUtils.fromJson(
							extra, SentenceBean.Svr.class);
					if (svrBean != null) {
						sentence.curGold = svrBean.curGold;
						sentence.hardGold = svrBean.hardGold;
					} else {
						sentence.curGold = cursor.getInt(8);
					}
				} else {
					sentence.curGold = cursor.getInt(8);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		cursor.close();

		return sentence;
	}

	/**
	 * Returns {clause, args}. For three missions the clause is "mis_id in (?,?,?)" and the args
	 * are their ids in list order; the trailing comma is overwritten by the closing parenthesis.
	 */
	public static Object[] buildMissionInClause(ArrayList<MissionBean> missions) {
		int size = missions.size();
		StringBuffer buf = new StringBuffer(size * 2 + 10);
		String missionIdCn = "mis_id";
		buf.append(missionIdCn).append(" in (");
		String[] params = new String[size];
		for (int k = 0; k < params.length; k++) {
			buf.append("?,");
			params[k] = missions.get(k).missionId;
		}
		buf.setCharAt(buf.length() - 1, ')');
		return new Object[] { buf.toString(), params };
	}

	/**
	 * 一个课程所有金币的总和情况
	 * @param missionList
	 * @return 下标0为金币总和, 下标1为句子数
	 */
	public static int[] getGoldStatsByMissions(ArrayList<MissionBean> missionList) {
		CursorReader cursor = new CursorReader();
		int[] stats = new int[] { 0, 0 };
		// The clause and its arguments come back untyped and are cast back here, so both entries
		// must stay paired in that order.
		Object[] result = buildMissionInClause(missionList);
		boolean exists = cursor.query(
				"sentences",
				new String[] { "sum(curGold)",
						"count(*)" }, (String) result[0],
				(String[]) result[1], null, null, null, null);
		if (exists) {
			stats[0] = cursor.getInt("sum(curGold)");
			// Unpacks the summed column the same way as getGoldStats, but across all the listed
			// missions.
			stats[0] = (stats[0] & 0xFFFF) + ((stats[0] >> 16) & 0xFFFF);
			stats[1] = cursor.getInt("count(*)");
		}
		cursor.close();
		return stats;
	}

	/**
	 * Sets extra to an empty string on the sentences of the listed missions; the rows themselves
	 * stay in the table.
	 */
	public static void deleteSentencesByMissions(ArrayList<MissionBean> missionList) {
		Object[] result = buildMissionInClause(missionList);
		new SqlStore.UpdateBuilder(true)
		.setWhere("sentences", null, null)
		.setWhereClause((String) result[0]).setWhereArgs((String[]) result[1])
		.putString("extra", "", true);
	}

	public static void clearExtras() {
		new SqlStore.UpdateBuilder(true).setWhere("sentences",
				"extra", "").setWhereClause("!=?")
				.putString("extra", "", true);
	}

	/**
	 * Returns null when the mission has no sentences. Otherwise the three fixed file names come
	 * first, then each mp3Url, so the array is the row count plus 3 long.
	 */
	public static String[] getMp3Files(String missionId) {
		CursorReader cursor = new CursorReader();
		String extraName = "mp3Url";
		boolean exists = cursor.query("sentences",
				new String[] { extraName }, "mis_id=?", new String[] { missionId }, null, null, null,
				null);
		String[] mp3s = null;
		if (exists) {
			cursor.initColumns(1).addColumn(extraName);
			mp3s = new String[3 + cursor.getCount()];
			int i = 0;
			mp3s[i++] = NOMEDIA_FILE;
			mp3s[i++] = MISSION_DIC_FILE;
			mp3s[i++] = DICT_JSON_FILE;
			do {
				mp3s[i++] = cursor.getString(0);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return mp3s;
	}

}

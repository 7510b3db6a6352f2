/*
 * Stores notifications in the "msg" table and maps rows to MsgBean. saveMsg checks for an existing
 * row by id to choose update or insert. toValues packs bean fields into an extra JSON and, for
 * feedback messages, the feedback body into lextra; readMsg unpacks both the same way.
 * selectColumns must run on a cursor before readMsg, since readMsg reads by the indices it sets
 * up. Read state lives in the status column, "n" while unread and "y" once read. fillSubIds
 * derives from each message's type the sub_id that getMsgByTypeAndSub looks up.
 */
package com.telnevia.talk.cache.store;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.database.CursorReader;
import app.database.DbManager;
import app.database.SqlStore;
import app.frame.JsonUtils;

import com.telnevia.talk.bean.MsgBean;
import com.telnevia.talk.cache.dao.MsgDao;
import com.talk51.afast.log.Logger;

import java.util.ArrayList;

/**
 * 通知缓存类
 */
public class MsgCache implements MsgDao {
	public static final String TAG = MsgCache.class.getSimpleName();
	/**
	 * Message types as stored in msg_type; fillSubIds and the lextra handling both switch on these
	 * values.
	 */
	public static final int TYPE_SPECIAL = 1;
	public static final int TYPE_FEEDBACK = 2;
	/** 用户回复我的答案 */
	public static final int TYPE_ANSWER = 3;
	/** 系统通知PK */
	public static final int TYPE_PK = 4;
	/** 自己生成的ID */
	public static final int TYPE_SELF_ID = TYPE_PK + 1;
	public static final int TYPE_SELF = TYPE_PK + 1;
	public static final int TYPE_MSG = 6;

	/**
	 * 保存一条通知
	 */
	public static void saveMsg(MsgBean msg) {
		SQLiteDatabase db = DbManager.getRemoteDatabase();
		ContentValues values = new ContentValues();
		try {
			// Any exception, including one from this lookup, is logged and the message is not
			// stored.
			boolean exists = getMsgById(msg.msgId) != null;

			toValues(msg, values);

			if (exists) {
				db.update("msg", values, "id=?",
						new String[] { msg.msgId });
			} else {
				db.insert("msg", null, values);
			}
		} catch (Exception e) {
			Logger.e(TAG, e.toString());
		}
	}

	private static void toValues(MsgBean bean, ContentValues values) {
		values.put("id", bean.msgId);
		values.put("msg_type", bean.msgType);
		values.put("status", bean.msgStatus);
		values.put("msg_time", bean.msgTime);
		// sub_id is left out when empty, so an update keeps the stored sub_id instead of blanking
		// it.
		if(!TextUtils.isEmpty(bean.subId)) {
			values.put("sub_id", bean.subId);
		}
		// A fresh Extra is filled from the bean on every save, so the extra column is rewritten
		// each time.
		MsgBean.Extra s = new MsgBean.Extra();
		s.pull(bean);
		values.put("extra", JsonUtils.toJson(s));
		// Only feedback messages with feedback data write lextra; for any other message the column
		// is left as stored.
		switch (bean.msgType) {
		case TYPE_FEEDBACK:
			if (bean.mFeed != null) {
				values.put("lextra", JsonUtils.toJson(bean.mFeed));
			}
			break;
		}
	}

	public static MsgBean getMsgById(String id) {
		CursorReader cursor = new CursorReader();
		MsgBean msg = null;
		String selection = null;
		String[] selectionArgs = null;
		selection = "id=?";
		selectionArgs = new String[] { id };

		boolean exists = cursor.query("msg", null, selection,
				selectionArgs, null, null, null, null);
		if (exists) {
			selectColumns(cursor);
			msg = readMsg(cursor);
		}
		cursor.close();
		return msg;
	}

	/**
	 * Finds a message by its type and derived sub_id, e.g. a feedback notice by its feedBackId;
	 * the type is bound as text.
	 */
	public static MsgBean getMsgByTypeAndSub(int type, String subId) {
		CursorReader cursor = new CursorReader();
		MsgBean msg = null;
		String selection = "msg_type=? and sub_id=?";
		String[] selectionArgs = new String[]{type+"", subId};

		boolean exists = cursor.query("msg", null, selection,
				selectionArgs, null, null, null, null);
		if (exists) {
			selectColumns(cursor);
			msg = readMsg(cursor);
		}
		cursor.close();
		return msg;
	}
	
	/**
	 * readMsg reads by these indices, from 0 for id to 6 for lextra, so the two must change
	 * together.
	 */
	private static void selectColumns(CursorReader cursor) {
		cursor.initColumns(7)
		.addColumn("id")
		.addColumn("msg_type")
		.addColumn("sub_id")
		.addColumn("status")
		.addColumn("msg_time")
		.addColumn("extra")
		.addColumn("lextra");
	}
	
	private static MsgBean readMsg(CursorReader cursor) {
		MsgBean msg = new MsgBean();
		msg.msgId = cursor.getString(0);
		msg.msgType = cursor.getInt(1);
		msg.subId = cursor.getString(2);
		msg.msgStatus = cursor.getString(3);
		msg.msgTime = cursor.getString(4);
		String str = cursor.getString(5);
		// A non-empty extra that fails to parse still has a fresh Extra pushed in its place.
		if(!TextUtils.isEmpty(str)) {
			MsgBean.Extra e = JsonUtils.fromJson(str, MsgBean.Extra.class);
			if(e == null) {
				e = new MsgBean.Extra();
			}
			e.push(msg);
		}
		String lextra = cursor.getString(6);
		if (!TextUtils.isEmpty(lextra)) {
			switch (msg.msgType) {
			case TYPE_FEEDBACK:
				msg.mFeed = JsonUtils.fromJson(lextra, MsgBean.FeedInfoRep.class);
				break;
			}
		}
		return msg;
	}
	
	public static void saveMsgs(ArrayList<MsgBean> msgs) {
		for(MsgBean msg : msgs) {
			saveMsg(msg);
		}
	}
	
	/**
	 * Sets status to "y", which getUnreadCount no longer counts.
	 */
	public static void markRead(String msgId) {
		SqlStore.SqlUtil.updateString(true, "msg", "id", msgId, "status", "y");
	}
	
	public static void updateFeed(String msgId, MsgBean.FeedInfoRep feed) {
		SqlStore.SqlUtil.updateString(true, "msg", "id", msgId, "lextra", JsonUtils.toJson(feed));
	}
	
	public static ArrayList<MsgBean> getAllMsgs() {
		CursorReader cursor = new CursorReader();
		ArrayList<MsgBean> bs = new ArrayList<MsgBean>();
		boolean exists = cursor.query("msg", null, null, null, null, null, "msg_time DESC", null);
		if(exists) {
			selectColumns(cursor);
			do {
				MsgBean msg = readMsg(cursor);
				bs.add(msg);
			} while(cursor.moveToNext());
		}
		cursor.close();
		return bs;
	}
	
	public static void markAllRead() {
		// Uses the same argument order as markRead: rows whose status is "n" get status "y".
		SqlStore.SqlUtil.updateString(true, "msg", "status", "n", "status", "y");
	}
	
	/**
	 * Returns the msg_time of the newest row, or "-1" when the table is empty; the "0,1" limit
	 * fetches a single row.
	 */
	public static String getLatestMsgTime() {
		CursorReader cursor = new CursorReader();
		String msgTime = "-1";
		boolean exists = cursor.query("msg", null, null, null, null, null, "msg_time DESC", "0,1");
		if(exists) {
			msgTime = cursor.getString("msg_time");
		}
		cursor.close();
		return msgTime;
	}
	
	public static int getUnreadCount() {
		CursorReader cursor = new CursorReader();
		String sql = "status=" + "\"" + "n"
				+ "\"";
		int count = 0;
		if (cursor.query("msg", new String[] { "count(*)" }, sql,
				null, null, null, null, null)) {
			count = cursor.getInt("count(*)");
		}
		cursor.close();
		return count;
	}
	
	/**
	 * Fills subId in place on the given list and returns that same list; a null list is returned
	 * as null.
	 */
	public static ArrayList<MsgBean> fillSubIds(ArrayList<MsgBean> msgs) {
		if (msgs != null) {
			// 填补各类通知的subId
			for (int x = msgs.size() - 1; x >= 0; x--) {
				// Walking from the end lets remove(x) drop an entry without shifting any index
				// still to be visited.
				MsgBean bean = msgs.get(x);
				switch (bean.msgType) {
				case TYPE_SPECIAL:
					bean.subId = JsonUtils.getString(bean.msgExt, "specialId");
					break;
				case TYPE_FEEDBACK:
					bean.subId = JsonUtils.getString(
							bean.msgExt, "feedBackId");
					break;
				case TYPE_ANSWER:
					bean.subId = JsonUtils.getString(bean.msgExt, "answerId");
					break;
				case TYPE_PK:
					bean.subId = JsonUtils.getString(bean.msgExt, "pkUid");
					break;
				// Messages of this type reuse their own msgId as subId.
				case TYPE_SELF:
					bean.subId = bean.msgId;
					break;
				case TYPE_MSG:
					bean.subId = JsonUtils.getString(bean.msgExt, "msgId");
					break;
				// Type 0 is kept with subId untouched, while any type not listed here is removed.
				case 0:
					break;
				default:
					// 数据无效
					msgs.remove(x);
					break;
				}
			}
		}
		return msgs;
	}
}

/*
 * Keeps the learner's own lessons in the "mylessons" table, where the "ts" column holds each
 * lesson's updateTime. Rows with ts above 0 are the active ones and are listed newest first.
 * updateFromLocal marks incoming lessons that already have a row by setting lastTime to -1000,
 * keeping the later update time. insertOrUpdateAll then uses that mark to update those rows and
 * insert the rest. toValues writes the "extra" JSON only when updateTime is above 0 and the
 * "detail" JSON only when lastTime is above 0, and readLesson pushes both back onto the bean.
 * applyMissionGold runs once per lesson, keyed by VERSION.
 */
package com.telnevia.talk.cache.store;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.telnevia.talk.bean.lesson.LessonBean;
import com.telnevia.talk.bean.lesson.MissionBean;
import com.telnevia.talk.bean.lesson.SentenceBean;
import com.telnevia.talk.cache.base.LocalCache;
import com.telnevia.talk.net.TimeUtil;
import com.talk51.afast.log.Logger;

import java.util.ArrayList;

import app.database.CursorReader;
import app.database.DbManager;
import app.database.SqlStore;
import app.frame.JsonUtils;

public class MyLessonCache implements LocalCache, SqlStore {

    public static final String TABLE = "mylessons";
    public static final String TAG = MyLessonCache.class.getSimpleName();
    /** When the learner's lessons last changed (ms); lists of them reload when it moves. */
    public static long updateTime;

    /**
     * A lesson whose v is below this number is migrated by applyMissionGold, which then stamps v
     * with it.
     */
    public static final int VERSION = 31;

    /**
     * A null list skips the loop. For a lesson already stored, the later of the two update times
     * is kept: stored 500 and incoming 300 leave the lesson at 500.
     */
    public static void updateFromLocal(ArrayList<LessonBean> lessons) {
        if (lessons != null) {
            for (LessonBean lesson : lessons) {
                LessonBean loc = getLesson(lesson.id());
                if (loc != null) {
                    if (loc.updateTime > lesson.updateTime) {
                        lesson.updateTime = loc.updateTime;
                    }
                    // marks a lesson already stored, so it is updated instead of inserted
                    lesson.lastTime = -1000;
                }
            }
        }
        // The builder targets rows of this table with ts above 0 and is given ts 0 and an empty
        // extra. Those are values that keep a row out of the ts>0 queries below.
        new UpdateBuilder(true).setWhere(TABLE, "ts", "0").setWhereClause(">?").putInt("ts", 0, false).putString("extra", "", true);
    }

    /**
     * Writes straight to the remote database, with no transaction. Lessons marked -1000 are
     * updated in place; the rest are inserted with a ts counted down from the current time. Three
     * new lessons get T, T-1 and T-2, so list order is kept under "ts desc". An exception is
     * logged and skips the lessons after it.
     */
    public static void insertOrUpdateAll(ArrayList<LessonBean> newLessons) {
        SQLiteDatabase db = DbManager.getRemoteDatabase();
        int timeKey = TimeUtil.currentTime();
        try {
            ContentValues cv = new ContentValues();
            String[] selectionArgs = new String[1];
            for (LessonBean l : newLessons) {
                // Clearing is needed because "extra" and "detail" are put only conditionally, and
                // a previous lesson's JSON would otherwise be written into this row.
                cv.clear();
                if (l.lastTime == -1000) {
                    selectionArgs[0] = l.id();
                    // lastTime is -1000 here, so toValues writes no "detail" and the stored detail
                    // column is left as it was.
                    cv = toValues(l, cv);
                    db.update(TABLE, cv, "courseId=?", selectionArgs);
                } else {
                    l.updateTime = timeKey;
                    cv = toValues(l, cv);
                    db.insert(TABLE, null, cv);
                    timeKey--;
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
    }

    /**
     * Keys that are not put are left untouched by an update. A lesson with updateTime 0 keeps its
     * old extra, and one with lastTime 0 or -1000 keeps its old detail.
     */
    public static ContentValues toValues(LessonBean lb, ContentValues values) {
        values.put("courseId", lb.id());
        values.put("courseName", lb.courseName);
        values.put("courseNameEn", lb.courseNameEn);
        values.put("coursePic", lb.coursePic);
        values.put("courseType", lb.courseType);
        values.put("hardLevel", lb.hardLevel);
        values.put("ts", lb.updateTime);
        if (lb.updateTime > 0) {
            LessonBean.Extra extra = new LessonBean.Extra();
            extra.pull(lb);
            values.put("extra", JsonUtils.toJson(extra));
        }

        if (lb.lastTime > 0) {
            LessonBean.Detail detail = new LessonBean.Detail();
            detail.pull(lb);
            values.put("detail", JsonUtils.toJson(detail));
        }
        return values;
    }

    public static LessonBean readLesson(CursorReader cr) {
        LessonBean lesson = new LessonBean();
        lesson.courseId = cr.getString("courseId");
        lesson.courseName = cr.getString("courseName");
        lesson.courseNameEn = cr.getString("courseNameEn");

        lesson.courseType = cr.getInt("courseType");
        lesson.hardLevel = cr.getInt("hardLevel");
        lesson.coursePic = cr.getString("coursePic");
        // ts is read back as an int, the same value toValues stored from updateTime.
        lesson.updateTime = cr.getInt("ts");

        String ext = cr.getString("extra");
        if (!TextUtils.isEmpty(ext)) {
            JsonUtils.fromJson(ext, LessonBean.Extra.class).push(lesson);
        }
        ext = cr.getString("detail");
        if (!TextUtils.isEmpty(ext)) {
            JsonUtils.fromJson(ext, LessonBean.Detail.class).push(lesson);
        }
        return lesson;
    }

    /**
     * 更新或保存课程信息
     */
    public static void save(LessonBean lesson) {
        SQLiteDatabase db = DbManager.getRemoteDatabase();
        try {
            ContentValues cv = new ContentValues();
            // An existing row is updated and a missing one inserted, both through the same
            // toValues mapping.
            LessonBean loc = getLesson(lesson.id());
            if (loc != null) { // upd
                String[] selectionArgs = { lesson.id() };
                // An updateTime of 0 or 1, or one older than the stored value, is replaced by the
                // stored one, so saving never moves ts backwards. Stored 500 with incoming 1 gives
                // 500, while incoming 700 stays 700.
                if (lesson.updateTime == 0 || lesson.updateTime == 1 || loc.updateTime > lesson.updateTime) {
                    lesson.updateTime = loc.updateTime;
                }
                cv = toValues(lesson, cv);
                db.update(TABLE, cv, "courseId=?", selectionArgs);
            } else {
                cv = toValues(lesson, cv);
                db.insert(TABLE, null, cv);
            }
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
    }

    /**
     * Returns 1 when a row for this courseId has ts above 0 and 0 otherwise. It never counts past
     * 1.
     */
    public static int countActive(String cid) {
        int count = 0;
        CursorReader cr = new CursorReader();
        if (cr.query(TABLE, null, String.format("%s=? and %s>0", "courseId", "ts"), new String[] { cid }, null, null, null, null)) {
            count = 1;
        }
        cr.close();
        return count;
    }

    public static LessonBean getLesson(String id) {
        LessonBean obj = null;
        CursorReader cr = new CursorReader();
        if (cr.query(TABLE, null, "courseId=?", new String[] { id }, null, null, null, null)) {
            obj = readLesson(cr);
        }
        cr.close();
        return obj;
    }

    /**
     * Only active rows (ts above 0) are returned, newest first. The loop advances the underlying
     * cursor directly.
     */
    public static ArrayList<LessonBean> getAllLessons() {
        ArrayList<LessonBean> list = new ArrayList<LessonBean>();
        CursorReader cr = new CursorReader();
        if (cr.query(TABLE, null, "ts>0", null, null, null, "ts desc", null)) {
            do {
                list.add(readLesson(cr));
            } while (cr.cursor.moveToNext());
        }
        cr.close();
        return list;
    }

    /**
     * Stops when count lessons are collected or the rows run out. The first row is checked before
     * the size test, so a count of 0 can still return one unfinished lesson.
     */
    public static ArrayList<LessonBean> getUnfinishedLessons(int count) {
        ArrayList<LessonBean> list = new ArrayList<LessonBean>();
        CursorReader cr = new CursorReader();
        if (cr.query(TABLE, null, "ts>0", null, null, null, "ts desc", null)) {
            do {
                LessonBean ll = readLesson(cr);
                if (ll.rate < 1.0f) {
                    list.add(ll);
                }
            } while (cr.cursor.moveToNext() && list.size() < count);
        }
        cr.close();
        return list;
    }

    public static void delete(String courseId) {
        // Deletes by courseId through the shared helper.
        SqlStore.SqlUtil.deleteRows(true, TABLE, "courseId", courseId);
    }

    /**
     * Acts only on a stored lesson with ts above 0, the same condition under which toValues writes
     * "extra". It recomputes the pass rate and rewrites only the "extra" column.
     */
    public static void refreshRate(String cid) {
        LessonBean lb = getLesson(cid);
        if (lb != null && lb.updateTime > 0) {
            lb.rate = MissionCache.getPassRate(cid);
            LessonBean.Extra extra = new LessonBean.Extra();
            extra.pull(lb);
            SqlUtil.updateString(true, TABLE, "courseId", cid, "extra", JsonUtils.toJson(extra));
        }
    }

    // Caps the sentence gold of lessons stored before VERSION at 5
    public static void applyMissionGold(LessonBean lesson, ArrayList<MissionBean> missions) {
        // Lessons already at VERSION skip the whole block. The sentence changes and the lesson
        // save run between one beginTransaction and endTransaction.
        if (lesson.v < VERSION) {
            DbManager.beginTransaction();
            for (MissionBean m : missions) {
                ArrayList<SentenceBean> sents = SentenceCache.getSentencesByMission(m.missionId);
                // Missions with no cached sentences are passed over.
                if (sents == null || sents.size() == 0) {
                    continue;
                }
                for (SentenceBean s : sents) {
                    if (s.hardGold > 5) {
                        s.hardGold = 5;
                        // Only sentences that were actually lowered are written back.
                        SentenceCache.saveSentence(s);
                    }
                }
            }
            // v is set before save so the saved lesson carries the new version.
            lesson.v = VERSION;
            save(lesson);
            DbManager.endTransaction();
        }
    }
}

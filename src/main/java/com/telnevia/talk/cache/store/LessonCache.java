/*
 * Reads and writes the catalogue table "alllessons", one row per courseId. saveLessons upserts a
 * batch inside one database transaction. toValues turns each bean into fixed columns plus an
 * "extra" JSON column filled from LessonBean.AllExt. Reads reverse that: the fixed columns go back
 * into the bean and the JSON is pushed onto it. queryLessons lists rows newest "ts" first, and
 * getLesson reads a single row by its column names.
 */
package com.telnevia.talk.cache.store;

import android.content.ContentValues;
import android.text.TextUtils;

import com.telnevia.talk.bean.lesson.LessonBean;
import com.telnevia.talk.cache.base.LocalCache;
import com.talk51.afast.log.Logger;

import java.util.ArrayList;
import java.util.List;

import app.database.CursorReader;
import app.database.DbManager;
import app.database.SqlStore;
import app.frame.JsonUtils;

public class LessonCache implements LocalCache {

	public static final String TAG = LessonCache.class.getSimpleName();

	/**
	 * Returns null unless the query reports a matching row. The reader is closed on both paths.
	 */
	public static LessonBean getLesson(String courseId) {
		CursorReader cr = new CursorReader();
		LessonBean lb = null;
		
		if (cr.query("alllessons", null, "courseId=?", new String[] { courseId }, null, null, null, null)) {
			lb = readLesson(cr);
		}
		cr.close();
		return lb;
	}
	
	
	/**
	 * An exception is logged and ends the loop at the failing lesson, but endTransaction still
	 * runs after the catch.
	 */
	public static void saveLessons(List<LessonBean> lessons) {
		DbManager.beginTransaction();
		try {
			SqlStore.UpdateBuilder ub = new SqlStore.UpdateBuilder(true);
			// toValues fills the builder's own values object, which every lesson reuses. It puts
			// the same eight keys each time, so nothing from the previous lesson is left behind.
			ContentValues values = ub.getValues();
			for(LessonBean lb : lessons) {
				// Points the upsert at this lesson's courseId before the values are written.
				ub.setWhere("alllessons", "courseId", lb.id());
				toValues(lb, values);
				ub.upsert();
			}
		} catch(Exception e) {
			Logger.e(TAG, e.toString());
		}
		DbManager.endTransaction();
		
	}
	
	/**
	 * onlineTime goes into "ts", the column queryLessons sorts on in descending order.
	 */
	private static ContentValues toValues(LessonBean lb, ContentValues values) {
		values.put("courseId", lb.id());
		values.put("courseName", lb.courseName);
		values.put("courseNameEn", lb.courseNameEn);
		values.put("courseType", lb.courseType);
		values.put("coursePic", lb.coursePic);
		values.put("hardLevel", lb.hardLevel);
		values.put("ts", lb.onlineTime);
		
		// Fields that have no column of their own travel as JSON in "extra" and are restored with
		// AllExt.push on read.
		LessonBean.AllExt ext = new LessonBean.AllExt();
        ext.pull(lb);
        values.put("extra", JsonUtils.toJson(ext));
        
		return values;
	}
	
	public static ArrayList<LessonBean> getLessonsByType(String type) {
		return queryLessons("courseType=?", new String[] { type });
	}
	public static ArrayList<LessonBean> getLessonsByTypeAndLevel(String type,int level) {
		return queryLessons("courseType=? and hardLevel=?", new String[] { type, level+"" });
	}
	public static ArrayList<LessonBean> getAllLessons() {
		return queryLessons(null, null);
	}

	/**
	 * A null selection and null args select every row. The result is an empty list, never null,
	 * when nothing matches.
	 */
	public static ArrayList<LessonBean> queryLessons(String selection, String[] args) {
		ArrayList<LessonBean> lessons = new ArrayList<LessonBean>();
		CursorReader cr = new CursorReader();
		if (cr.query("alllessons", null, selection, args, null, null, "ts desc", null)) {
			readRows(cr, lessons);
		}
		cr.close();
		return lessons;
	}
	

    /**
     * The column names given to initColumns must keep this order, because the reads below fetch
     * them by index 0 to 7. The do-while handles the current row first and only then advances.
     */
    private static void readRows(CursorReader cr, ArrayList<LessonBean> lessons) {
        cr.initColumns(8).addColumn("courseId").addColumn("courseName").addColumn("courseNameEn")
                .addColumn("courseType").addColumn("hardLevel").addColumn("coursePic").addColumn("ts")
                .addColumn("extra");
        do {
            LessonBean lb = new LessonBean();
            lb.courseId = cr.getString(0);
            lb.courseName = cr.getString(1); 
            lb.courseNameEn = cr.getString(2);
            lb.courseType = cr.getInt(3);
            lb.hardLevel = cr.getInt(4); 
            lb.coursePic = cr.getString(5);
            lb.onlineTime = cr.getString(6);
            String extra = cr.getString(7);
            // A null or empty "extra" leaves the bean's defaults for the JSON-held fields.
            if (!TextUtils.isEmpty(extra)) {
                JsonUtils.fromJson(extra, LessonBean.AllExt.class).push(lb);
            }
            lessons.add(lb);
        } while (cr.moveToNext());
    }
	
	/**
	 * Reads only the row the reader is currently on, looking each column up by name.
	 */
	private static LessonBean readLesson(CursorReader cr) {
		LessonBean lb = new LessonBean();

		lb.courseId = cr.getString("courseId");
		lb.courseName = cr.getString("courseName");
		lb.courseNameEn = cr.getString("courseNameEn");
		lb.courseType = cr.getInt("courseType");
		lb.hardLevel = cr.getInt("hardLevel");
		
		lb.coursePic = cr.getString("coursePic");
		lb.onlineTime = cr.getString("ts");

		String detailJson = cr.getString("extra");
        if (!TextUtils.isEmpty(detailJson)) {
            JsonUtils.fromJson(detailJson, LessonBean.AllExt.class).push(lb);
        }
		return lb;
	}

}

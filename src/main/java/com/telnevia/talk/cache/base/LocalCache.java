/*
 * Cache table definitions for DbManager: TableSchema builds one create statement from a table name
 * and a column list, and the two subclasses fix the names and columns.
 */
package com.telnevia.talk.cache.base;

import android.database.sqlite.SQLiteDatabase;

import app.database.DbManager;

public interface LocalCache {

    /** A cache table: made when missing, on creation and on every upgrade. */
    class TableSchema implements DbManager.Schema {
        private final String sql;

        public TableSchema(String table, String columns) {
            // Columns go in verbatim, so ("coin", "day int primary key, gold int") gives create
            // table if not exists coin (day int primary key, gold int).
            sql = "create table if not exists " + table + " (" + columns + ")";
        }

        @Override
        public void create(SQLiteDatabase db) {
            db.execSQL(sql);
        }

        @Override
        public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A table that already exists is left as it is, so columns changed here never reach
            // it.
            create(db);
        }
    }

    /** LessonCache's table of all lessons. */
    class ConfigSchema extends TableSchema {
        public ConfigSchema() {
            super("alllessons", "courseId text primary key, courseName text, courseNameEn text, courseType int,"
                    + " coursePic text, hardLevel int, ts text, extra text");
        }
    }

    /** MyLessonCache's table of the learner's lessons. */
    class DictSchema extends TableSchema {
        public DictSchema() {
            super("mylessons", "courseId text primary key, courseName text, courseNameEn text, coursePic text,"
                    + " courseType int, hardLevel int, ts int, extra text, detail text");
        }
    }
}

package com.telnevia.talk.coin.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telnevia.talk.bean.acc.SplashSentenceBean;
import com.telnevia.talk.cache.base.LocalCache;
import com.telnevia.talk.core.AppCore;
import com.telnevia.talk.net.TimeUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import app.database.DbManager;

/**
 * The sentences of the day the splash page shows, kept in the device database's "splash" table
 * by the time from which each is shown.
 */
public class SentenceManager {
    public static final SentenceManager sentences = new SentenceManager();

    /** The table starts with the sentences shipped in assets/splash.txt, one a day from today. */
    public static class ManagerSchema extends LocalCache.TableSchema {
        public ManagerSchema() {
            super("splash", "ts int primary key, en text, cn text, ex text");
        }

        @Override
        public void create(SQLiteDatabase db) {
            super.create(db);
            int ts = TimeUtil.currentDay() * 86400 - 28800;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(AppCore.getContext().getAssets().open("splash.txt"), "UTF-8"))) {
                for (String line; (line = in.readLine()) != null; ts += 86400) {
                    String[] s = line.split("\\|");
                    db.execSQL("insert or ignore into splash (ts, en, cn, ex) values (?, ?, ?, ?)", new Object[] { ts, s[0], s[1], s[2] });
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The newest sentence whose time has come, or null. */
    public SplashSentenceBean getSplashSentence() {
        if (DbManager.getLocalDatabase() == null) {
            return null;
        }
        Cursor c = DbManager.getLocalDatabase().query("splash", new String[] { "ts", "en", "cn", "ex" }, "ts<=?",
                new String[] { String.valueOf(TimeUtil.currentTime()) }, null, null, "ts desc", "1");
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            SplashSentenceBean bean = new SplashSentenceBean();
            bean.setPushTime(c.getInt(0));
            bean.setPushEn(c.getString(1));
            bean.setPushCn(c.getString(2));
            bean.setPushExt(c.getString(3));
            return bean;
        } finally {
            c.close();
        }
    }
}

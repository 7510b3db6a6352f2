package com.telnevia.talk.coin.data;

import android.database.Cursor;

import com.telnevia.talk.bean.acc.SplashSentenceBean;
import com.telnevia.talk.cache.base.LocalCache;
import com.telnevia.talk.net.TimeUtil;

import app.database.DbManager;

/**
 * The sentences of the day the splash page shows, kept in the device database's "splash" table
 * by the time from which each is shown.
 */
public class SentenceManager {
    public static final SentenceManager sentences = new SentenceManager();

    public static class ManagerSchema extends LocalCache.TableSchema {
        public ManagerSchema() {
            super("splash", "ts int primary key, en text, cn text, ex text");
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

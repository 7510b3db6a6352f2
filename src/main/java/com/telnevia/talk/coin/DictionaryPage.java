/*
 * Defines the per-user database: its name is the session's user id, and the silently flag picks
 * one of two schema sets, each with its own version, which DbManager receives through these
 * overrides.
 */
package com.telnevia.talk.coin;

import app.database.DbManager;
import app.frame.Closeables;
import com.telnevia.talk.cache.store.UserKeys;
import com.telnevia.talk.cache.dao.CoinDao;
import com.telnevia.talk.cache.dao.ExpenseDao;
import com.telnevia.talk.cache.base.LocalCache;
import com.telnevia.talk.cache.dao.MissionDao;
import com.telnevia.talk.cache.dao.MsgDao;
import com.telnevia.talk.cache.dao.SentenceDao;
import com.telnevia.talk.coin.data.SentenceManager;
import com.telnevia.talk.cache.dao.SpecialDao;

import java.util.ArrayList;

/**
 * 查词db
 */
public class DictionaryPage extends DbManager implements Closeables {
    public static final int SPAN_SMALL = 2;
    public static final int SPAN_LARGE = 11;

    @Override
    protected int getVersion(boolean silently) {
        // Version 2 for the silent set and 11 for the full set; WordTableSchema.upgrade creates
        // the word table below version 2 in legacy mode and below 9 otherwise.
        return silently ? SPAN_SMALL : SPAN_LARGE;
    }

    @Override
    protected String getDbName() {
        return UserKeys.UserSession.getUserId();
    }

    @Override
    protected void addTables(ArrayList<Schema> list, boolean silently) {
        if (silently) {
            list.add(new SentenceManager.ManagerSchema());
            // Legacy mode here ties the word table to the silent set's lower version number.
            list.add(new WordDictManager.WordTableSchema().setLegacy(true));
        } else {
            list.add(new LocalCache.ConfigSchema());
            list.add(new LocalCache.DictSchema());

            list.add(new MissionDao.MissionSchema());
            list.add(new SentenceDao.SentenceSchema());

            list.add(new MsgDao.MsgSchema());

            list.add(new SpecialDao.SpecialSchema());

            list.add(new ExpenseDao.ExpenseSchema("coinExpense"));
            list.add(new CoinDao());

            list.add(new WordDictManager.WordTableSchema());
        }
    }
}

package com.telnevia.talk.cache.dao;

import com.telnevia.talk.cache.base.LocalCache;

public interface ExpenseDao {

    /** A table of coin records (as CoinExpenseBean holds them), under the given name. */
    class ExpenseSchema extends LocalCache.TableSchema {
        public ExpenseSchema(String table) {
            super(table, "id integer primary key autoincrement, gold int, description text, descExt text, addTime int");
        }
    }
}

package com.telnevia.talk.cache.dao;

import com.telnevia.talk.cache.base.LocalCache;

/** The table of the learner's gold by day. */
public class CoinDao extends LocalCache.TableSchema {
    public CoinDao() {
        super("coin", "day int primary key, gold int");
    }
}

/*
 * Defines the sentences cache table, one row per text id, made only when missing, on database
 * creation or upgrade.
 */
package com.telnevia.talk.cache.dao;

import com.telnevia.talk.cache.base.LocalCache;

public interface SentenceDao {

    class SentenceSchema extends LocalCache.TableSchema {
        public SentenceSchema() {
            super("sentences", "id text primary key, sent_en text, sent_cn text, mis_id text, sent_order int,"
                    + " mp3Url text, curGold int, extra text, svr text");
        }
    }
}

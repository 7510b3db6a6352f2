/*
 * Defines the msg cache table, keyed by a text id, as a create-if-missing schema that upgrades
 * leave untouched once it exists.
 */
package com.telnevia.talk.cache.dao;

import com.telnevia.talk.cache.base.LocalCache;

public interface MsgDao {

    class MsgSchema extends LocalCache.TableSchema {
        public MsgSchema() {
            super("msg", "id text primary key, msg_type int, sub_id text, status text, msg_time text, extra text,"
                    + " lextra text");
        }
    }
}

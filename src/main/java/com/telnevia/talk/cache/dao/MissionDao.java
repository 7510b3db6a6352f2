/*
 * Defines the missions cache table, keyed by a text id, through the shared create-if-missing
 * schema, so an upgrade adds it only when absent.
 */
package com.telnevia.talk.cache.dao;

import com.telnevia.talk.cache.base.LocalCache;

public interface MissionDao {

    class MissionSchema extends LocalCache.TableSchema {
        public MissionSchema() {
            super("missions", "id text primary key, name_cn text, name_en text, lid text, idx int, dtype int,"
                    + " drole int, url text, curStar int, curScore int, isShare int, extra text, ts text");
        }
    }
}

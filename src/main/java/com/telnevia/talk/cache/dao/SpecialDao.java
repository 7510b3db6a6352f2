/*
 * Defines the special cache table keyed by a text specialId, made by the shared schema's
 * create-if-missing statement on creation and upgrade.
 */
package com.telnevia.talk.cache.dao;

import com.telnevia.talk.cache.base.LocalCache;

public interface SpecialDao {

    class SpecialSchema extends LocalCache.TableSchema {
        public SpecialSchema() {
            super("special", "specialId text primary key, courseId text, cnDesc text, enDesc text, keyWords text,"
                    + " detail text, user text, extra text");
        }
    }
}

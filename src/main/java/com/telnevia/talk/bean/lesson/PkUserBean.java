/*
 * Holds the list of PK opponents offered for a mission.
 */
package com.telnevia.talk.bean.lesson;

import com.telnevia.talk.bean.acc.UserExtra;

import java.util.ArrayList;

/** Learners offered as PK opponents for a mission. */
public class PkUserBean {
    public ArrayList<PkUser> pkUsers;

    public static class PkUser {
        public String userId;
        public String nick;
        public String avatar;
        public String eduLevel;
        public boolean isFocus;
        /**
         * Win, lose and draw counts and a score, in the same shape as the user's own PK record.
         */
        public UserExtra.Pk pkRate;
    }
}

package com.telnevia.talk.bean.ranking;

/**
 * The overall rankings: rows, the user's place (beat is the share 0..1 of users behind) and
 * the period texts.
 */
public class TotalRankBean {

    public static class RankBean {
        public String uid, nickName, avatar;
        public int count;
    }

    public static class UserRank {
        public String nickName, avatar, zeroDesc;
        public int count, rank;
        public double beat;
    }

    public static class ShowTime {
        public String weekMission, weekGold, monthMission;
    }
}

package com.telnevia.talk.bean.ranking;

/**
 * The rank list of a mission and the user's own place in it.
 */
public class MissionRankRep {

    public static class RankList {
        public String userId, missionId, nickName, avatar, score, voiceUrl, voiceKey;
        public long voiceTime;
        public int likeNumber, pkNum;
        public boolean likeStatus;
    }

    /** rank -1 or -2 when the user has no place. */
    public static class MyRank {
        public String highestScore, voiceUrl, voiceKey;
        public long voiceTime;
        public int rank, likeNumber;
        public boolean likeStatus;
    }
}

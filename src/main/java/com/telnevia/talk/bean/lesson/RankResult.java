package com.telnevia.talk.bean.lesson;

/** How a mission result moved the learner's rank, and whom it passed. */
public class RankResult {
    public MyRank myRank;
    public LoserInfo loserInfo;

    public static class MyRank {
        public int before;
        public int after;
    }

    public static class LoserInfo {
        public String avatar;
        public String nickName;
        public int score;
        public int rank;
    }
}

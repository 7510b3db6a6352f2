package com.telnevia.talk.bean.lesson;

import com.telnevia.talk.bean.ranking.MissionRankRep;

import java.util.ArrayList;

/** The top learners of each mission of a lesson, in mission order. */
public class MissionRankBean {
    public ArrayList<NormalData> top5Data;

    public static class NormalData {
        public int userNumber;
        public MissionRankRep.RankList[] rankData;
    }
}

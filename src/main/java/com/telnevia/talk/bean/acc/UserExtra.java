package com.telnevia.talk.bean.acc;

import java.util.ArrayList;

/**
 * The user's extras from getUserExt (UserCenter), kept by UserKeys.UserExtraState.
 */
public class UserExtra {
    public StudyGoal studyGoal;
    public int showShop;
    public Pk pkRate;
    public ExtInfo extInfo;
    public String empiricLevel;
    public String ryToken;
    public LearnTags learnTags;

    /** The study goal as the server keeps it; dayTimestamp in seconds, goal in minutes. */
    public static class StudyGoal {
        public int dayTimestamp, times, yesTimes, total, days, setGoalTime, gender, goal, eduLevel;
    }

    public static class Pk {
        public int win, lose, draw, score;
    }

    public static class ExtInfo {
        public String birthday, profile, englishName, ssoId, mobile, learnTagStatus;
        public int voiceStatus;
    }

    /** The tags to choose from, by education level 1-5. */
    public static class LearnTags {
        public ArrayList<LearnTag> tag1, tag2, tag3, tag4, tag5;
    }

    public static class LearnTag {
        public String tagId, tagName;
        public boolean isDefault;
    }
}

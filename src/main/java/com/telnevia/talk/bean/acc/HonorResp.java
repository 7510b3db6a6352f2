package com.telnevia.talk.bean.acc;

/**
 * The parts of the achievement answer: badges, the level table and the user's level.
 */
public class HonorResp {

    /** A badge; level "0" is not reached yet, rate is the progress 0..1. */
    public static class HonorBean {
        public String level, name, msg;
        public double rate;
    }

    /** A row of the level table: the experience a level needs. */
    public static class LevelBean {
        public String level, exp;
    }

    public static class UserLevelBean {
        public String currLevel;
        public int currEmpiricValue, nextEmpiricValue;
    }
}

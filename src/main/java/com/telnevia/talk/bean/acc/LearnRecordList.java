package com.telnevia.talk.bean.acc;

/**
 * The learning record: total minutes (times), days in a row (days), today's progress cur of
 * total, and the seconds learnt per day, today last.
 */
public class LearnRecordList {
    public int times, days, total, cur;
    public PerDay[] perDay;

    public static class PerDay {
        public int seconds;
        public String date;
    }
}

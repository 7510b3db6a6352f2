package com.telnevia.talk.bean.lesson;

/** What passing a mission's quiz gave: experience and, maybe, a new level. */
public class RedOffResult {
    public boolean levelUp;
    public int currLevel;
    public int currEmpiricValue;
    public int nextEmpiricValue;
    public int exp;
    public String matchRate;
}

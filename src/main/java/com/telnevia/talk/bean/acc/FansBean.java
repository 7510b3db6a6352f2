package com.telnevia.talk.bean.acc;

/**
 * A user in the follow, fan and friend-search lists. isOfficial 2 marks an official account;
 * distance is set by the nearby search.
 */
public class FansBean {
    public String userId, nickName, avatar, distance;
    public boolean followStatus;
    public int isOfficial;
}

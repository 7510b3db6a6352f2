package com.telnevia.talk.bean.acc;

/**
 * Whether the user follows a teacher.
 */
public class FollowStatusBean {
    public boolean follow;
}

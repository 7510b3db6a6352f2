package com.telnevia.talk.bean.acc;

/**
 * The push settings the server keeps; 1 is on.
 */
public class MsgNotifyBean {
    public int commentPushStatus, reviewPushStatus, pkPushStatus, followPushStatus;
}

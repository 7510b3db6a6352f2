package com.telnevia.talk.bean.topic;

/**
 * A voice answer to a topic: its author, length (s), likes and comments.
 */
public class TopicAnswer {
    public String answerId, authorUid, authorNick, authorAvatar, voiceUrl, voiceKey;
    public int timeLength, likeNum, commentNum;
    public long upTime;
    public boolean likeStatus;
}

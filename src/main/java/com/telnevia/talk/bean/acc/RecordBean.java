package com.telnevia.talk.bean.acc;

/**
 * One of a user's mission recordings (UserBean.voiceList, the record lists).
 */
public class RecordBean {
    public String lessonId, missionId, missionUserId, answerId, cnName, enName, missionVoice, voiceKey;
    public int missionScore, likeNum, commentNums, unlock;
    public boolean likeStatus;
}

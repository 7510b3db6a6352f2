package com.telnevia.talk.bean.topic;

import java.util.ArrayList;

/**
 * An answer's page (getAnswerInfo): the answer, whether the user follows its author, and a page
 * of its comments.
 */
public class AnswerMain {
    public AnswerInfo answerInfo;
    public boolean followStatus;
    public int hasNextPage;
    public ArrayList<CommentList> commentList;

    public static class AnswerInfo {
        public String answerUid, answerAvatar, answerNick, teacherAvatar, teacherNick, teacherVoiceUrl, voiceUrl,
                voiceKey;
        public int timeLength, revTimeLength, commentNums, likeNum;
        public long upTime, revTime;
        public boolean likeStatus;
    }

    public static class CommentList {
        public String reviewNick, reviewUid, reviewAvatar, reviewedNick, answerId, revContent, revVoice;
        public int commentId, revType, revTimeLength;
        public long revTime;
    }
}

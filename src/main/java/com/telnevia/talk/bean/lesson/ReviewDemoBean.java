package com.telnevia.talk.bean.lesson;

/** A sample of a foreign teacher's review. */
public class ReviewDemoBean {
    public String teacherVoiceUrl;
    public String teacherAvatar;
    public int score;
    public int revTimeLength;
    public String revCorrect;
    public String revVocabulary;
    public String revPronunciation;
}

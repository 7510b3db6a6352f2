package com.telnevia.talk.bean.lesson;

/** A question of a mission's quiz; options and sentences are JSON lists of strings. */
public class RedOffBean {
    public String sentenceEn;
    public String sentenceCn;
    public String mp3Url;
    public String decode;
    public String options;
    public String sentences;
}

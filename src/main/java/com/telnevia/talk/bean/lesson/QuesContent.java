package com.telnevia.talk.bean.lesson;

/** One pair of a drag-to-match question: t ties the English to its Chinese. */
public class QuesContent {
    public int t;
    public String en;
    public String cn;
}

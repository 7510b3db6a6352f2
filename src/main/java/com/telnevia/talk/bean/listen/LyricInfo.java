package com.telnevia.talk.bean.listen;

/**
 * A lyric line: its start in ms, English and Chinese text and the English words.
 */
public class LyricInfo {
    public int time;
    public String en, cn;
    public String[] words;
}

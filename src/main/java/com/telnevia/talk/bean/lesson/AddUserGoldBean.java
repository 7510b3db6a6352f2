/*
 * Carries one sentence's gold award: its id, best evaluation score and the gold added this time,
 * all held as strings. It is filled either field by field through the setters after the empty
 * constructor, or at once through the three-argument constructor.
 */
package com.telnevia.talk.bean.lesson;

/**
 * 加金币接口.
 */
public class AddUserGoldBean {

    /**
     * 句子id.
     */
    private String sentenceId;

    /**
     * 句子评测最好成绩.
     */
    private String score;

    /**
     * 本次增加金币数.
     */
    private String gold;

    public AddUserGoldBean() {
        super();
    }

    public AddUserGoldBean(String sentenceId, String score, String gold) {
        super();
        this.sentenceId = sentenceId;
        this.score = score;
        this.gold = gold;
    }

    public String getSentenceId() {
        return sentenceId;
    }

    public void setSentenceId(String sentenceId) {
        this.sentenceId = sentenceId;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getGold() {
        return gold;
    }

    public void setGold(String gold) {
        this.gold = gold;
    }

}

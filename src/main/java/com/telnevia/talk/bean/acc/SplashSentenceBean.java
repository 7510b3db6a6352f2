/*
 * Holds a sentence in English and Chinese with an extra string and an int time, kept in private
 * fields behind getters and setters.
 */
package com.telnevia.talk.bean.acc;

public class SplashSentenceBean {

    private String pushEn;
    private String pushCn;
    private String pushExt;
    private int pushTime;

    public String getPushEn() {
        return pushEn;
    }

    public void setPushEn(String pushEn) {
        this.pushEn = pushEn;
    }

    public String getPushCn() {
        return pushCn;
    }

    public void setPushCn(String pushCn) {
        this.pushCn = pushCn;
    }

    public String getPushExt() {
        return pushExt;
    }

    public void setPushExt(String pushExt) {
        this.pushExt = pushExt;
    }

    public int getPushTime() {
        return pushTime;
    }

    public void setPushTime(int pushTime) {
        this.pushTime = pushTime;
    }
    
    /**
     * Builds a one-line form such as ts=5,en=Hi,cn=null,ex=null, where null fields print as the
     * word null.
     */
    public String toString(){
        return "ts=" + pushTime + ",en=" + pushEn + ",cn=" + pushCn
                + ",ex=" + pushExt;
    }
}

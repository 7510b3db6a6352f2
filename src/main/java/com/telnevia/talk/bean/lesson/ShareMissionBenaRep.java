package com.telnevia.talk.bean.lesson;

/** A shared mission record: its id, the text and the page to share. */
public class ShareMissionBenaRep {
    public String recordId;
    public String con;
    public String url;

    public String getRecordId() {
        return recordId;
    }

    public String getCon() {
        return con;
    }

    public String getUrl() {
        return url;
    }
}

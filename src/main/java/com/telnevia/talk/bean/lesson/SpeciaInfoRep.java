package com.telnevia.talk.bean.lesson;

/** A foreign-teacher lesson with the learner's part in it. */
public class SpeciaInfoRep {
    public SpecialInfoBean specialInfo;
    public SpecialInfoBean.UserSpecialInfo userSpecialInfo;
    public int unlockStatus;
    public String shareUrl;
}

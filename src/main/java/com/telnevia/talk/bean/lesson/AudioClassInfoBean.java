package com.telnevia.talk.bean.lesson;

/** A mission's audio class (MissionBean.eClassInfo): the teacher, the length, the package. */
public class AudioClassInfoBean {
    public String teacherId;
    public String teacherName;
    public String teacherTag;
    public String teacherAvatar;
    /** Seconds. */
    public int duration;
    public String zipPath;
    public String lastUpdateTime = "0";
}

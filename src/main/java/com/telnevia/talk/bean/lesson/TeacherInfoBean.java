package com.telnevia.talk.bean.lesson;

/** A foreign teacher as the special lesson shows one. */
public class TeacherInfoBean {
    public String avatar;
    public String teaName;
    public String college;

    public String getAvatar() {
        return avatar;
    }

    public String getTeaName() {
        return teaName;
    }

    public String getCollege() {
        return college;
    }
}

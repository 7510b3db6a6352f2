package com.telnevia.talk.bean.openclass;

/**
 * A series class the user bought (getBuyRecord's classList): its progress in lessons.
 */
public class LessonListClassBean {
    public String name, classId, classTime, cover;
    public int progressComplete, progressTotal;
    public OpenClassTeaInfo teacherInfo;
}

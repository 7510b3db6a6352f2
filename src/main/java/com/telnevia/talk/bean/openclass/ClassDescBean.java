package com.telnevia.talk.bean.openclass;

/**
 * An open class's description (getOpenCourseInfo): its name, intro, who it suits, its schedule
 * and where it is bought.
 */
public class ClassDescBean {
    public String courseName, intro, occup, schedule, buyUrl;
}

package com.telnevia.talk.bean.openclass;

/**
 * The teacher of an open class or course.
 */
public class OpenClassTeaInfo {
    public String name, avatar;
}

package com.telnevia.talk.bean.openclass;

import java.io.Serializable;

/**
 * The teacher of an open class or course.
 */
public class OpenClassTeaInfo implements Serializable {
    public String name, avatar, desc;
}

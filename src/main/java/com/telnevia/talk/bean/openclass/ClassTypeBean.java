package com.telnevia.talk.bean.openclass;

import java.io.Serializable;

/**
 * A kind of class on the class tab (getCourseTypeList's cateList).
 */
public class ClassTypeBean implements Serializable {
    public String name, cateId;
}

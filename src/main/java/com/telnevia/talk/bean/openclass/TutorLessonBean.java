package com.telnevia.talk.bean.openclass;

import java.io.Serializable;

/**
 * A free make-up slot for a missed lesson (getTutorLessonList's lessonList).
 */
public class TutorLessonBean implements Serializable {
    public String time;
}

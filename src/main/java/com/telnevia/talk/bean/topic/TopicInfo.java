package com.telnevia.talk.bean.topic;

/**
 * A speaking topic (英语角): its text, the lesson it belongs to and how many answered it.
 */
public class TopicInfo {
    public String topicId, title, descriptionCn, descriptionEn, lessonPic, lessonName, lessonId, tipMsg,
            defaultTeacherAvatar;
    public int reviews, unlockRate;
}

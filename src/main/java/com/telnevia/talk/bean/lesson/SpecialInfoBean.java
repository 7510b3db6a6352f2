/*
 * Holds a spoken-practice special course's public info, the user's own attempt and teacher
 * feedback, and local state, all Serializable. Three nested classes each copy a subset of fields:
 * pull reads them from a SpecialInfoBean, push writes them back. UserSpecialInfo holds the user's
 * voice, score and review fields beside copies of course fields; Extra carries the read flag;
 * Detail carries star, score, status and cost. checkUser lazily creates the user record, so
 * callers can fill it without a null check.
 */
package com.telnevia.talk.bean.lesson;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 口语专修课程信息实体类.
 */
public class SpecialInfoBean implements Serializable {

    /**
     * 视频id.
     */
    public String courseId;

    /**
     * 专修课程 id.
     */
    public String specialId;

    /**
     * 视频 url.
     */
    public String demoVoiceUrl;

    /**
     * 语音时长，字符串传过来的.
     */
    public String demoVoiceLength;

    /**
     * 高分评测列表.
     */
    public ArrayList<SpecialDemo.HighVoices> highScores;

    /**
     * 中文课程描述.
     */
    public String cnDesc;

    /**
     * 英文课程描述.
     */
    public String enDesc;

    /**
     * 关键词.
     */
    public String keyWords;

    /**
     * 回复样例.
     */
    public String replySample;

    /**
     * 分享 url.
     */
    public String shareUrl;

    /**
     * 评星.
     */
    public int curStar;

    /**
     * 上一次口语专修提交时评测的分数.
     */
    public int score;

    /**
     * 口语专修课练习完成更改时的参数使用 从别的模块进入使用. 0:未下单 1:未完成 2:已完成
     */
    public int specialMissionStatus;

    /**
     * 口语专修课程费用.
     */
    public int cost;

    /**
     * 翻译该视频对应的教师浏览人次（现在叫做点评数）.
     */
    public int reviews;

    /**
     * 老师的默认头像
     */
    public String defaultTeacherAvatar;

    /**
     * 是否已经评价了老师(false:未评价,true:已经评价) 非上传字段.
     */
    public boolean hasRemarkedTeacher;

    /**
     * 用户信息
     */
    public UserSpecialInfo user;

    /**
     * Creates user on first call and returns the same instance afterwards; a user already present
     * is never replaced.
     */
    public UserSpecialInfo checkUser() {
        if (user == null) {
            user = new UserSpecialInfo();
        }
        return user;
    }

    /**
     * Implements Serializable as the outer class does, since an instance is held in the outer user
     * field.
     */
    public static class UserSpecialInfo implements Serializable{
        /**
         * 视频id.
         */
        public String courseId;

        /**
         * 用户id.
         */
        public String userId;
        /**
         * 老师id.
         */
        public String teacherId;

        /**
         * 视频 url.
         */
        public String userVoiceUrl;

        /**
         * 老师视频url
         */
        public String teacherVoiceUrl;

        /**
         * 语音时长，字符串传过来的.
         */
        public String timeLength;

        /**
         * 修改时间
         */
        public long upTime;

        /**
         * 1 - 100分数.
         */
        public int score;

        /**
         * 分享 url.
         */
        public String shareUrl;
        /**
         * 语音时长，字符串传过来的.
         */
        public String demoVoiceLength;

        /**
         * 视频 url.
         */
        public String demoVoiceUrl;

        /**
         * 是否已经评价了老师(false:未评价,true:已经评价) 非上传字段.
         */
        public boolean hasRemarkedTeacher;

        /**
         * 老师头像
         */
        public String teacherAvatar;

        /**
         * 经验评语
         */
        public String revTime;
        /**
         * 经验评语时间
         */
        public String revTimeLength;
        /**
         * 发音评语
         */
        public String revPronunciation;
        /**
         * 语法评语
         */
        public String revCorrect;
        /**
         * 词汇评语
         */
        public String revVocabulary;

        /**
         * Copies only five course-level fields from the bean; the user's own ids, voice, score and
         * review fields are left as they are.
         */
        public void pull(SpecialInfoBean bean) {
            courseId = bean.courseId;
            demoVoiceUrl = bean.demoVoiceUrl;
            demoVoiceLength = bean.demoVoiceLength;
            hasRemarkedTeacher = bean.hasRemarkedTeacher;
            shareUrl = bean.shareUrl;
        }

        /**
         * Overwrites the same five fields on the bean without checks, so a null url or length here
         * replaces the bean's value.
         */
        public void push(SpecialInfoBean bean) {
            bean.courseId = courseId;
            bean.demoVoiceUrl = demoVoiceUrl;
            bean.demoVoiceLength = demoVoiceLength;
            bean.hasRemarkedTeacher = hasRemarkedTeacher;
            bean.shareUrl = shareUrl;
        }
    }

    /**
     * 是否阅读过专修课程内容 非上传字段
     */
    public int isRead = 0;

    /**
     * 是否阅读过本课程. 非上传字段.
     */
    public static class Extra implements Serializable {
        public int isRead = 0;

        /**
         * Copies the single read flag, so it can be kept apart from the rest of the course data.
         */
        public void pull(SpecialInfoBean bean) {
            isRead = bean.isRead;
        }

        /**
         * Writes the flag back unconditionally, so pushing a fresh Extra sets isRead to 0.
         */
        public void push(SpecialInfoBean bean) {
            bean.isRead = isRead;
        }
    }

    /**
     * 口语专修课练习完成更改时的参数使用 从别的模块进入使用.(非上传字段) 0:未下单 1:未完成 2:已完成
     */
    public static class Detail implements Serializable {
        // 当前的课程信息--星星
        public int curStar;
        // 当前的课程信息--分数
        public int score;
        // 财务模块用的字段 0 - 未购买; 1 - 已经购买;
        public int specialMissionStatus = 0;
        // 口语专修课程费用
        public int cost = 0;

        /**
         * Copies the four purchase and result fields as they are.
         */
        public void pull(SpecialInfoBean bean) {
            curStar = bean.curStar;
            score = bean.score;
            specialMissionStatus = bean.specialMissionStatus;
            cost = bean.cost;
        }

        /**
         * Writes all four back unconditionally; pushing a fresh Detail resets curStar, score,
         * status and cost to 0.
         */
        public void push(SpecialInfoBean bean) {
            bean.curStar = curStar;
            bean.score = score;
            bean.specialMissionStatus = specialMissionStatus;
            bean.cost = cost;
        }
    }
}

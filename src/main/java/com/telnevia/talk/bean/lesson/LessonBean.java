/*
 * Holds a course's list data, progress and detail fields, with three nested snapshot classes that
 * each copy a subset of them. A snapshot's pull reads its fields from a LessonBean and push writes
 * them back, so the subset can be kept apart and merged into another instance later. Extra and
 * Detail restore courseDesc only when the target's description is empty, and overwrite their other
 * fields without checks. AllLessons groups a course list, finished course ids and albums with an
 * update time.
 */
package com.telnevia.talk.bean.lesson;

import android.text.TextUtils;

import java.util.ArrayList;

///课程
public class LessonBean {
    /// 正式id
    public String courseId;

    public int lessonType;

    /// 课程名
    public String courseName = "";

    /// 课程简英
    public String courseNameEn = "";

    /// 课程类型  2-课本 / 3-榜单 / 4- 专辑
    public int courseType = 0;

    /// 难度 1-12
    public int hardLevel = 1;

    /// 封面地址
    public String coursePic = "";

    /// 课程描述
    public String courseDesc = "";

    /// 学习进度
    public float rate = 0;

    // 更新时间
    public int updateTime = 0;

    /// 上线时间
    public String onlineTime = "";

    /* 详情 */

    public int curGold = 0;
    public int curStar = 0;

    /// 课程全集包地址
    public String zipAllPath = "";

    /// 上次进行到的任务
    public int lastTime = 0;

    /// 版本
    public int v = 0;

    // 课程额外信息-课程热度
    public int lessonHeat = 0;

    /**
     * Returns courseId as is, which is null until set, since the field has no initializer.
     */
    public String id() {
        return courseId;
    }

    public static class AllExt {
        /// 学习进度
        public float progress;
        public int lessonType;

        public void pull(LessonBean bean) {
            progress = bean.rate;
            lessonType = bean.lessonType;
        }

        public void push(LessonBean bean) {
            bean.rate = progress;
            bean.lessonType = lessonType;
        }
    }

    public static class Extra {
        public String courseDesc = "";
        public float rate = 0;

        public void pull(LessonBean bean) {
            courseDesc = bean.courseDesc;
            rate = bean.rate;
        }

        public void push(LessonBean bean) {
            // A description the bean already has wins; the stored one fills only a null or empty
            // field, e.g. a bean with "" and a stored "Intro" ends with "Intro".
            if (TextUtils.isEmpty(bean.courseDesc)) {
                bean.courseDesc = courseDesc;
            }
            bean.rate = rate;
        }
    }

    public static class Detail {
        public int v = 0;
        public String courseDesc = "";
        public int curGold = 0;
        public int curStar = 0;
        public String zipAllPath = "";
        public int lastTime = 0;
        /**
         * Defaults to 1 while LessonBean.lessonType defaults to 0, so pushing a fresh Detail sets
         * the bean's type to 1.
         */
        public int lessonType = 1;

        public void pull(LessonBean bean) {
            courseDesc = bean.courseDesc;
            curGold = bean.curGold;
            curStar = bean.curStar;
            zipAllPath = bean.zipAllPath;
            lastTime = bean.lastTime;
            lessonType = bean.lessonType;
            v = bean.v;
        }

        public void push(LessonBean bean) {
            if (TextUtils.isEmpty(bean.courseDesc)) {
                bean.courseDesc = courseDesc;
            }
            bean.curGold = curGold;
            bean.curStar = curStar;
            bean.zipAllPath = zipAllPath;
            bean.lastTime = lastTime;
            bean.lessonType = lessonType;
            bean.v = v;
        }
    }

    /* 全部课程及专辑 */
    public static class AllLessons {
        public ArrayList<LessonBean> lessonList;
        public ArrayList<String> doneLessonIds;
        public ArrayList<Album> lessonAlbums;
        public String lastUpdateTime;
    }

    /* 专辑 */
    public static class Album {
        /* 专辑icon */
        public String icon;
        /* 专辑id */
        public String id;
        /* 专辑名 */
        public String name;
    }
}

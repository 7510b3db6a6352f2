package com.telnevia.talk.bean.openclass;

import java.util.ArrayList;

/**
 * The reply of a class type's page (getLiveIndex): goods on sale, today's lesson count and a
 * page of open courses.
 */
public class LiveListResp {
    public ArrayList<GoodsListBean> goodsList;
    public int lessonNum;
    public CourseList courseList;

    public static class CourseList {
        public int totalNum;
        public ArrayList<ClassInfoBean> list;
    }
}

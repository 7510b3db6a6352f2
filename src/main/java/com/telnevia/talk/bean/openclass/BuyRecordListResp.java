package com.telnevia.talk.bean.openclass;

import java.util.ArrayList;

/**
 * What the user bought (getBuyRecord's buyRecordList): series classes and single courses.
 */
public class BuyRecordListResp {
    public ArrayList<LessonListClassBean> classList;
    public ArrayList<ClassInfoBean> courseList;
}

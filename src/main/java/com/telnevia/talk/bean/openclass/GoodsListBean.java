package com.telnevia.talk.bean.openclass;

/**
 * A course on sale (goodsList in the open-class and recommendation replies); times in ms.
 */
public class GoodsListBean {
    public String goodsId, goodsName, cover, price, buyUrl, time;
    public int buyStatus, lessonNum, sales;
    public long startTimeL, endTimeL;
    public OpenClassTeaInfo teacherInfo;
}

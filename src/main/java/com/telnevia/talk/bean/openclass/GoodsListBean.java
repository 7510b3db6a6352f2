package com.telnevia.talk.bean.openclass;

/**
 * A course on sale (goodsList in the open-class and recommendation replies); times in ms.
 */
public class GoodsListBean extends ClassInfoBean {
    public String goodsId, goodsName, buyUrl, time;
    public int lessonNum, sales, total;
}

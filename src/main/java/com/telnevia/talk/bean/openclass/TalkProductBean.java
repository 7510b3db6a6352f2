package com.telnevia.talk.bean.openclass;

/**
 * A one-to-one lesson package on sale (getProductList).
 */
public class TalkProductBean {
    public String name, price, buyUrl;
    public boolean isNew;
}

package com.telnevia.talk.bean.acc;

/**
 * One row of the coin record: when, what for, and the coins it added or spent.
 */
public class CoinExpenseBean {
    public long addTime;
    public String description, descExt;
    public int gold;
}

/*
 * Plain data holder for one achievement's name, level, description and icon; toString prints every
 * field except the icon.
 */
package com.telnevia.talk.bean.lesson;

/**
 * 成就结构
 */
public class AchieveBean {
    /* 成就的名字 */
    public String name;

    /* 级别 */
    public String level;

    /* 说明 */
    public String desc;

    /* 成就icon */
    public String icon;

    @Override
    public String toString() {
        return "AchieveBean [name=" + name + ", level=" + level + ", desc="
                + desc + "]";
    }

}

/*
 * Describes one small title row: three texts, icon ids, padding and click data. The four-argument
 * ext sets click id, payload, show type and icon and always clears hideBottomPadding; leftResId
 * and leftPaddingInPx are only set directly.
 */
package com.telnevia.talk.bean.lesson;

/// 小标题

public class TitleBean {
    public boolean hideBottomPadding;
    public int clickId = -1;
    public String left, mid, right;
    public Object obj;
    public int showType = 0 ;
    public int resId = 0;
    public int leftResId = 0;
    //单位px，小于0表示使用默认值
    public int leftPaddingInPx = -1;

    public void ext(int clickId, Object obj, int showType, int resId) {
        ext(clickId, obj, showType, resId, false);
    }

    public void ext(int clickId, Object obj, int showType, int resId, boolean hideBottomPadding) {
        this.clickId = clickId;
        this.obj = obj;
        this.showType = showType;
        this.resId = resId;
        this.hideBottomPadding = hideBottomPadding;
    }
}

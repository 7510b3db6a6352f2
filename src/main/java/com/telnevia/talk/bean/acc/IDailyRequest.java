package com.telnevia.talk.bean.acc;

/**
 * What the daily request (UserCenter/dailyRequest) answers: the newest version and the home
 * page's float layer.
 */
public interface IDailyRequest {

    class Ver {
        public String ver, downUrl, tips;
    }

    class HomeFloatLayer {
        public String imageUrl, webUrl, title;
    }
}

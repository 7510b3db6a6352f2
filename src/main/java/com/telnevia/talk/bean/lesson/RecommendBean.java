package com.telnevia.talk.bean.lesson;

import com.telnevia.talk.bean.openclass.FocusBean;

import java.util.ArrayList;

/** The home page's recommendations: banners, albums and sections of lessons. */
public class RecommendBean {
    public ArrayList<FocusBean> focus;
    public ArrayList<LessonBean.Album> albums;
    public ArrayList<Section> sections;

    public static class Section {
        /** 0 plain, above 0 an interest (with "more"), -1 the learner's own lessons. */
        public int category;
        public String name;
        public int showNum;
        public ArrayList<LessonBean> lessons;
    }
}

package com.telnevia.talk.bean.openclass;

/**
 * A banner of a carousel: its picture, title, the kind of page it opens and that page's
 * arguments as JSON (ext).
 */
public class FocusBean {
    public String type, title, ext, url;
}

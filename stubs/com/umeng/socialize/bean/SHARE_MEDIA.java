/*
 * Stand-in for the UMeng social SDK (sign-in and sharing), which can't be had here: the
 * platforms the app signs in with and shares to.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ, SINA, WEIXIN, WEIXIN_CIRCLE
}

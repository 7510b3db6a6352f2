package com.telnevia.talk.bean.acc;

/**
 * An entry of the user's achievement list (UserBean.achList); no field of it is read.
 */
public class UserInfoTitleBean {
}

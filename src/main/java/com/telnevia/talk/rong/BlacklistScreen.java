package com.telnevia.talk.rong;

import android.content.Context;

/**
 * A conversation screen with the blacklist menu (ConversationActivity, RongConversationFragment),
 * as the blacklist callbacks and the menu's backdrop see it.
 */
interface BlacklistScreen {
    boolean isBlack();

    void setBlack(boolean black);

    void showShortToast(Object msg);

    Context getContext();

    void dismissPopup();
}

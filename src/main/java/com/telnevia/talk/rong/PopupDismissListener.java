/*
 * Click listener that closes the owning screen's popup menu through dismissPopup when its view is
 * tapped.
 */
package com.telnevia.talk.rong;

import android.view.View;

class PopupDismissListener implements View.OnClickListener {
    final BlacklistScreen activity;

    PopupDismissListener(BlacklistScreen activity) {

        this.activity = activity;
    }

    @Override
    public void onClick(View v) {

        activity.dismissPopup();
    }
}

/*
 * Click listener whose only effect is to dismiss the owning SettingFragment's popupWindow, read
 * from the owner at click time.
 */
package com.telnevia.talk.home2;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
    final SettingFragment owner;

    CancelClickListener(SettingFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.popupWindow.dismiss();
    }
}

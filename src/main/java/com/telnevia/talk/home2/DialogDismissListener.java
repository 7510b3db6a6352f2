/*
 * Click handler that closes the owner SettingFragment's popupWindow whenever its view is clicked,
 * with no other effect.
 */
package com.telnevia.talk.home2;

import android.view.View;

class DialogDismissListener implements View.OnClickListener {
    final SettingFragment owner;

    DialogDismissListener(SettingFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.popupWindow.dismiss();
    }
}

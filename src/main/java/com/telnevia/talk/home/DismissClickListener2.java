/*
 * Click listener that closes the LessonDetailFragment's delete popup.
 */
package com.telnevia.talk.home;

import android.view.View;

class DismissClickListener2 implements View.OnClickListener {

    final LessonDetailFragment root;

    DismissClickListener2(LessonDetailFragment root) {
        this.root = root;
    }

    @Override
    public void onClick(View v) {
        root.deletePopup.dismiss();
    }
}

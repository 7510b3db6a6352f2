/*
 * Handles the retry tap on the network error panel. It hides the panel, shows the full list when
 * listType is 0 and no interest is selected (otherwise the sub list), then reloads the lessons.
 */
package com.telnevia.talk.home;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
    final LessonSelectFragment owner;

    DismissClickListener(LessonSelectFragment fragment) {
        owner = fragment;
    }

    @Override
    public void onClick(View v) {
        owner.networkErrorView.setVisibility(View.GONE);
        if (owner.listType == 0 && owner.selectedInterestId == 0) {
            owner.allListView.setVisibility(View.VISIBLE);
        } else {
            owner.subListView.setVisibility(View.VISIBLE);
        }
        owner.loadLessons(false);
    }
}

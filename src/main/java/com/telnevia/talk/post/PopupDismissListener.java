/*
 * Dismisses the owning TopicDetailFragment's sort popup whenever the popup's content view is
 * clicked.
 */
package com.telnevia.talk.post;

import android.view.View;

class PopupDismissListener implements View.OnClickListener {
	final TopicDetailFragment fragment;

	PopupDismissListener(TopicDetailFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.popupWindow.dismiss();
	}
}

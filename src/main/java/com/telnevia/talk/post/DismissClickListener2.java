/*
 * Dismisses the owning answer fragment's popup window whenever the view it is attached to is
 * clicked.
 */
package com.telnevia.talk.post;

import android.view.View;

class DismissClickListener2 implements View.OnClickListener {
	final TopicAnswerFragment owner;

	DismissClickListener2(TopicAnswerFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.popupWindow.dismiss();
	}
}

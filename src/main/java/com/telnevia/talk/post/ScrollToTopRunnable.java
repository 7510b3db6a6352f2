/*
 * Scrolls the answer fragment's refreshable comment list back to its first row when run.
 */
package com.telnevia.talk.post;

import android.widget.ListView;

class ScrollToTopRunnable implements Runnable {
	final TopicAnswerFragment owner;

	ScrollToTopRunnable(TopicAnswerFragment owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.commentListView.getRefreshableView().setSelection(0);
	}
}

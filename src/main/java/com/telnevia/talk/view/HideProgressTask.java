/*
 * Runnable posted by ExerciseItemView.hideProgressLater that makes the given progress bar
 * invisible when it runs.
 */
package com.telnevia.talk.view;

import android.view.View;
import android.widget.ProgressBar;

class HideProgressTask implements Runnable {
	final ExerciseItemView owner;
	final ProgressBar bar;

	HideProgressTask(ExerciseItemView item, ProgressBar bar) {
		this.owner = item;
		this.bar = bar;
	}

	@Override
	public void run() {
		bar.setVisibility(View.INVISIBLE);
	}
}

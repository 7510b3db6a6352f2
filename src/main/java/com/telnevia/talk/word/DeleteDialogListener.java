/*
 * Closes the owning fragment's popup when the view it listens on is clicked.
 */
package com.telnevia.talk.word;

import android.view.View;

class DeleteDialogListener implements View.OnClickListener {
	
	final WordListFragment owner;
	
	DeleteDialogListener(WordListFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v) {
		owner.mPopup.dismiss();
	}
	
}

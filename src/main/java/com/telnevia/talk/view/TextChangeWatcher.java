/*
 * Selects a CommentInputView's send button only while the trimmed text is non-empty and canSpeak
 * is set; onTextChanged keeps the latest text for afterTextChanged.
 */
package com.telnevia.talk.view;

import android.text.Editable;
import android.text.TextWatcher;

class TextChangeWatcher implements TextWatcher {
	
	final CommentInputView owner;
	
	TextChangeWatcher(CommentInputView view) {
		this.owner = view;
	}
	
	private CharSequence lastText;

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {
		this.lastText = s;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		owner.setSendSelected(lastText.toString().trim().length()>0 && owner.canSpeak);
	}

}

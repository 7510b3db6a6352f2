/*
 * Keeps the reply fragment's send button in step with its input: after each edit, sending is
 * allowed when any text is present or a kept recording exists.
 */
package com.telnevia.talk.post;

import android.text.Editable;
import android.text.TextWatcher;

class ReplyTextWatcher2 implements TextWatcher {
	final TopicReplyFragment fragment;

	ReplyTextWatcher2(TopicReplyFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Counts untrimmed length, so input made only of spaces also enables sending.
		fragment.sendText.setEnabled(s.length() > 0 || fragment.hasRecording);
	}
}

/*
 * Keeps the edit text's latest contents. After each change it warns via the host once the text
 * reaches 150 characters and tells the view whether the send button may be selected.
 */
package com.telnevia.talk.post;

import android.text.Editable;
import android.text.TextWatcher;

class ReplyTextWatcher implements TextWatcher {
    private CharSequence lastText;
    final VoiceReplyView view;

    ReplyTextWatcher(VoiceReplyView view) {
        this.view = view;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        lastText = s;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int ___) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // lastText was set by onTextChanged, which Android calls before afterTextChanged.
        if (lastText.length() >= 150) {
            view.host.showToast("最多可以输入150个字哦");
        }
        view.updateSendState(lastText.length() > 0);
    }

}

/*
 * Keeps the bio editor's remaining-characters hint current as the user types, against a
 * 100-character budget, writing straight into the owning fragment's hintView.
 */
package com.telnevia.talk.profile;

import android.text.Editable;
import android.text.TextWatcher;

class ProfileBioWatcher implements TextWatcher {
    private CharSequence lastText;
    final ProfileEditFragment owner;

    ProfileBioWatcher(ProfileEditFragment fragment) {
        owner = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
        // Kept for reference; afterTextChanged computes the count from the changed text.
        lastText = s;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // nothing
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();

        // The remaining count clamps at zero, e.g. 37 characters give 63 and 130 give 0.
        int textLen = 100 - text.length();
        textLen = textLen > 0 ? textLen : 0;
        owner.hintView.setText("还剩" + textLen + "个字");
        // The hint is selected only when the text is empty, since only length 0 yields 100.
        if (textLen >= 100) {
            owner.hintView.setSelected(true);
        } else {
            owner.hintView.setSelected(false);
        }
    }
}

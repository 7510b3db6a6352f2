/*
 * Keeps a clear button in step with an EditText. The button shows while the field has text, and a
 * click empties the field. One of the bind overloads must run before any events, since
 * attachListeners registers this object as the text, focus and click listener. detach undoes that
 * and drops both references, after which the null checks in every callback make it do nothing.
 */
package com.telnevia.talk.view;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

public class ClearableEditHelper implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener {
    public View clearButton;
    public EditText editText;

    /**
     * Returns the content with leading and trailing whitespace removed, so "  ab " gives "ab";
     * editText must already be bound.
     */
    public String getText() {
        return this.editText.getText().toString().trim();
    }

    public void bind(View parent, int editTextId, int clearButtonId) {
        this.editText = (EditText) parent.findViewById(editTextId);
        this.clearButton = parent.findViewById(clearButtonId);
        attachListeners();
    }

    public void bind(EditText editText, View clearButton) {
        this.editText = editText;
        this.clearButton = clearButton;
        attachListeners();
    }

    /**
     * Null or empty text is ignored, so this method cannot clear the field.
     */
    public void setText(String text) {
        if (this.editText != null && !TextUtils.isEmpty(text)) {
            this.editText.setText(text);
        }
    }

    private void attachListeners() {
        this.editText.addTextChangedListener(this);
        // Replaces any focus listener already set on the field; detach sets it back to null.
        this.editText.setOnFocusChangeListener(this);
        this.clearButton.setOnClickListener(this);
    }

    public void detach() {
        if (this.editText != null) {
            this.editText.removeTextChangedListener(this);
            this.editText.setOnFocusChangeListener(null);
            this.editText = null;
        }
        if (this.clearButton != null) {
            this.clearButton.setOnClickListener(null);
            this.clearButton = null;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Shows the button for any non-empty text, whatever the focus, and hides it once the text
        // becomes empty.
        if (this.clearButton != null) {
            updateClearVisibility(!TextUtils.isEmpty(s));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onClick(View v) {
        if (this.clearButton != null && this.editText != null) {
            // Hides the button first; setText("") then fires afterTextChanged with empty text,
            // which asks for the same hidden state and so changes nothing.
            updateClearVisibility(false);
            this.editText.setText("");
        }
    }

    private void updateClearVisibility(boolean show) {
        int visibility;
        if (show) {
            // 0 is View.VISIBLE; 4 is View.INVISIBLE, which hides the button but keeps its layout
            // space.
            visibility = 0;
        } else {
            visibility = 4;
        }
        if (this.clearButton.getVisibility() != visibility) {
            this.clearButton.setVisibility(visibility);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (this.clearButton != null && this.editText != null) {
            // On focus gain the button shows only if there is text; on focus loss it is always
            // hidden.
            updateClearVisibility(hasFocus && !TextUtils.isEmpty(this.editText.getText()));
        }
    }
}

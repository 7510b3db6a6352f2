package com.telnevia.talk.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Runs delayed view actions on the main thread and cancels them together when the page closes.
 */
public class DelayedActionHelper {
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** After delayMs, focuses the view and opens the soft keyboard for it. */
    public void focusDelayed(final View view, long delayMs) {
        if (view == null) {
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.requestFocus();
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, delayMs);
    }

    public void cancelAll() {
        handler.removeCallbacksAndMessages(null);
    }
}

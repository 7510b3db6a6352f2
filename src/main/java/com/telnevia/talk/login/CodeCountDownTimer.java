/*
 * Drives the resend-code control of a VerifyPhoneFragment by writing straight into its fields:
 * each tick shows the whole seconds left, and the finish restores the control and clears the
 * host's timing flag.
 */
package com.telnevia.talk.login;

import android.os.CountDownTimer;
import android.view.View;

import app.frame.Closeables;

import com.dashe.tallkk.R;

class CodeCountDownTimer extends CountDownTimer {

    final VerifyPhoneFragment host;
    
    CodeCountDownTimer(VerifyPhoneFragment host, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.host = host;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division truncates, so 59,950 ms left shows as "59s".
        host.waitTimeView.setText(millisUntilFinished / 1000 + "s");
    }

    @Override
    public void onFinish() {
        host.sendCount += 1;
        // The hint appears from the second finished countdown on.
        if (host.sendCount >= 2) {
            host.hintView.setVisibility(View.VISIBLE);
        }
        host.waitTimeView.setEnabled(true);
        host.waitTimeView.setText(R.string.refresh_checkNum);
        host.waitTimeView.setBackgroundResource(R.drawable.btn_rectangle_yellow2);
        Closeables.ViewHelper.setBackgroundColor(host.waitTimeView, R.color.bg_ty_yellow_deep);
        host.isTiming = false;
    }
}

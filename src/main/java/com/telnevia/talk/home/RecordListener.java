/*
 * Handles recording callbacks for SpecialLessonFragment. Volume drives two level backgrounds, and
 * progress updates the elapsed-seconds label, shows a countdown after 50 seconds and stops
 * recording at 60. The result keeps only recordings of at least 30000 ms; shorter files are
 * deleted.
 */
package com.telnevia.talk.home;

import app.frame.AudioFocusManager;

class RecordListener extends AudioFocusManager.RecordCallback {
    final SpecialLessonFragment fragment;

    RecordListener(SpecialLessonFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onVolume(double volume) {
        this.fragment.answerStatusText.setText("需要上传30~60秒的录音");
        if(this.fragment.leftBackground != null) {
            this.fragment.leftBackground.pushLevel((int)volume);
            // The same level is pushed into the left background and prepended to the right one;
            // only the left one is checked for null.
            this.fragment.rightBackground.prependLevel((int)volume);
        }

        super.onVolume(volume);
    }

    @Override
    public void onResult(int durationMs, double value, String[] texts, int[] values) {
        // With no root view the page is gone, so the result is ignored.
        if(this.fragment.rootView != null) {
            this.fragment.stopRecording();
            this.fragment.log(durationMs + "ms");
            if(durationMs >= 50) {
                // 8 is View.GONE; it hides the countdown shown near the 60-second limit.
                this.fragment.timerLayout.setVisibility(8);
            }

            // At least 30000 ms counts as a full recording that can be played back.
            if(durationMs >= 30000) {
                this.fragment.recording = false;
                this.fragment.hasRecord = true;
                this.fragment.canPlay = true;
            }

            this.fragment.restoreSendAnimation();
            // Recordings under 30000 ms are deleted and marked unplayable.
            if(durationMs < 30000) {
                this.fragment.recordFile.delete();
                this.fragment.hasRecord = false;
                this.fragment.canPlay = false;
                this.fragment.showToast("音频不足30秒,请重新录制");
            }
        }

    }

    @Override
    public void onProgress(int elapsedMs) {
        if(this.fragment.recording) {
            // Integer division floors to whole seconds, e.g. 52700 ms gives 52.
            this.fragment.recordLength = elapsedMs / 1000;
            this.fragment.recText.setText(String.format("0:%02d", this.fragment.recordLength));
            if(this.fragment.recordLength > 50) {
                // E.g. 55 s elapsed shows 5; at 60 s the remaining time is 0, so recording stops
                // and the countdown hides.
                int remain = 60 - this.fragment.recordLength;
                if(remain > 0) {
                    this.fragment.timerLayout.setVisibility(0);
                    this.fragment.timerText.setText("" + remain);
                } else {
                    this.fragment.timerLayout.setVisibility(8);
                    this.fragment.stopRecording();
                    AudioFocusManager.stopRecord();
                    this.fragment.recording = false;
                }
            }
        }

    }
}

package com.telnevia.talk.home;

class PlayerStopTask implements Runnable {
    final SpeakExerciseFragment fragment;

    PlayerStopTask(SpeakExerciseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // The record view stops its audio only while the first row is shown.
        if(this.fragment.adapter.getHolder(0) != null) {
            this.fragment.mainRecordView.stopAll();
        }

    }
}

package com.telnevia.talk.home;

class PlayerStopTask implements Runnable {
    final SpeakExerciseFragment fragment;

    PlayerStopTask(SpeakExerciseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // The play state is reset to -1 only while the first item view exists.
        if(this.fragment.adapter.getItemView(0) != null) {
            this.fragment.mainRecordView.setPlayState(-1);
        }

    }
}

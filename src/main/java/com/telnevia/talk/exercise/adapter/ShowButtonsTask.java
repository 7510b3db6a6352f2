/*
 * Begins the button stage of the start animation by calling showButtonsAnimated on the listener's
 * card.
 */
package com.telnevia.talk.exercise.adapter;

class ShowButtonsTask implements Runnable {

    final StartAnimListener listener;

    ShowButtonsTask(final StartAnimListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.item.showButtonsAnimated();
    }
}

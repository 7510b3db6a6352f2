/*
 * Slides the secondary button in from 100 px and the tertiary button from -100 px, each fading in,
 * as the primary button starts growing.
 */
package com.telnevia.talk.exercise.adapter;

class SlideButtonsTask implements Runnable {

    final ButtonsAnimListener listener;

    SlideButtonsTask(final ButtonsAnimListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.item.slideAndFade(listener.item.secondaryButton, 100);
        listener.item.slideAndFade(listener.item.tertiaryButton, -100);
    }
}

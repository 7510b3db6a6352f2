package com.telnevia.talk.view;

/**
 * The photo menu's callbacks.
 */
public class MenuView {

    /** Shows or hides the photo panel. */
    public interface ClickListener {
        void togglePhotoPanel();
    }
}

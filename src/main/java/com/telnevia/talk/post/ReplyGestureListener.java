/*
 * Turns gestures on the reply view's background into actions. A single tap closes the view, while
 * scrolls and fast vertical flings go to the host as messages 6817 and 6818. Each boolean callback
 * returns false.
 */
package com.telnevia.talk.post;

import android.view.GestureDetector;
import android.view.MotionEvent;

class ReplyGestureListener implements GestureDetector.OnGestureListener {
    final VoiceReplyView view;

    ReplyGestureListener(VoiceReplyView view) {
        this.view = view;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        view.close();
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // The scroll distance is truncated to int and sent as the message argument.
        view.host.sendMessage(6817, (int) distanceY, null, 0);
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Positive when the finger moved up, e.g. from y=800 to y=500 gives 300. Flings at or
        // below 500 px/s vertically send nothing.
        int margin = (int) (e1.getY() - e2.getY());
        if (Math.abs(velocityY) > 500) {
            view.host.sendMessage(6818, margin, null, 0);
        }
        return false;
    }
}

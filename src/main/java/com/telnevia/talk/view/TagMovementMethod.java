/*
 * Routes touches on a TextView to the TagSpan under the finger. Down and up events are mapped to a
 * character offset, and the first TagSpan covering that offset gets onClick with a flag saying
 * which event it was. Those events are consumed, and every other event returns false without
 * reaching LinkMovementMethod's own handling.
 */
package com.telnevia.talk.view;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

final class TagMovementMethod extends LinkMovementMethod {
    
    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer,
    		MotionEvent event) {
    	int action = event.getAction();

        if (action == MotionEvent.ACTION_UP ||
            action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Removing padding and adding scroll turns view coordinates into layout coordinates,
            // which getLineForVertical and getOffsetForHorizontal expect.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            TagSpan[] link = buffer.getSpans(off, off, TagSpan.class);

            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    link[0].onClick(widget, buffer, false, x, y, line, off);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    link[0].onClick(widget, buffer, true, x, y, line, off);
                }
                return true;
            }
        }

    	return false;
    }
}

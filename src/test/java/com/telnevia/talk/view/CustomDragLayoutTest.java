/*
 * Builds a bare CustomDragLayout inside a plain Activity, with a left column of two answers, a
 * right column of two options and a drag view. It then drives finger drags across the layout to
 * check how links are made, taken over and completed. Each item carries a DragTag, and the test
 * reads its linkedView and state after every drop. A listener counts onDragComplete calls; its
 * other callbacks do nothing.
 */
package com.telnevia.talk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The word-matching exercise: dropping an option on an answer links the pair. */
@RunWith(RobolectricTestRunner.class)
public class CustomDragLayoutTest {
    /**
     * Number of onDragComplete calls: it must stay 0 while any option is unlinked and be 1 once
     * both are linked.
     */
    private int completed;

    @Test
    public void dropLinksPairsMovesALinkAndCompletes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomDragLayout layout = new CustomDragLayout(activity);
        LinearLayout answers = column(layout, Gravity.LEFT), options = column(layout, Gravity.RIGHT);
        TextView dragView = new TextView(layout.getContext());
        layout.addView(dragView);
        // Both columns and the drag view are already children of the layout when setViews receives
        // them.
        layout.setViews(answers, options, dragView);
        layout.setDragListener(new CustomDragLayout.DragListener() {
            public void onDragStart(View target) {}
            public void onDragMove(View target, View targetCopy, boolean showCn) {}
            public void onDragExit(View target, View targetCopy) {}
            public void onDragDrop(View targetCopy, View lastTarget, View dropTarget) {}
            public void onDragEnd(View targetCopy, View lastTarget) {}
            public void onDragComplete() { completed++; }
        });
        activity.setContentView(layout);
        // Running the main looper lets layout happen, so the items have screen positions for drag
        // to aim at.
        ShadowLooper.idleMainLooper();
        View a0 = answers.getChildAt(0), a1 = answers.getChildAt(1), o0 = options.getChildAt(0), o1 = options.getChildAt(1);

        // Dropping option 0 on answer 1 links the pair: the option's linkedView becomes the
        // answer, and the answer's state becomes 1.
        drag(layout, o0, a1);
        assertSame(a1, tag(o0).linkedView);
        assertEquals(1, tag(a1).state);
        drag(layout, o1, a1); // takes answer 1 over
        // Taking answer 1 over unlinks its previous option, whose linkedView goes back to null and
        // state to 0, and no completion is reported while option 0 is unlinked.
        assertNull(tag(o0).linkedView);
        assertEquals(0, tag(o0).state);
        assertEquals(0, completed);
        drag(layout, o0, a0); // all options linked
        assertEquals(1, completed);
        // After the takeover, answer 1 stays linked to option 1.
        assertSame(o1, tag(a1).linkedView);
    }

    /**
     * Adds a vertical column of two 100 by 50 items, each tagged with a fresh DragTag, to the
     * layout at the given gravity, so the answers sit at the left and the options at the right.
     */
    private static LinearLayout column(CustomDragLayout parent, int gravity) {
        LinearLayout column = new LinearLayout(parent.getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < 2; i++) {
            TextView item = new TextView(parent.getContext());
            item.setTag(new CustomDragLayout.DragTag());
            column.addView(item, new LinearLayout.LayoutParams(100, 50));
        }
        parent.addView(column, new CustomDragLayout.LayoutParams(100, 100, gravity));
        return column;
    }

    private static CustomDragLayout.DragTag tag(View item) {
        return (CustomDragLayout.DragTag) item.getTag();
    }

    /** A finger's drag across the layout from one of its views onto another. */
    public static void drag(View layout, View from, View to) {
        // All three events share one timestamp and land 10 pixels in from each view's top-left
        // corner. The down hits the source view and the move and up hit the target, with no path
        // in between.
        long now = SystemClock.uptimeMillis();
        int[] a = new int[2], b = new int[2];
        from.getLocationOnScreen(a);
        to.getLocationOnScreen(b);
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, a[0] + 10, a[1] + 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, b[0] + 10, b[1] + 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, b[0] + 10, b[1] + 10, 0));
    }
}

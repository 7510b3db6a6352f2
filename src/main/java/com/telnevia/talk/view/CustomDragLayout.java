/*
 * Turns one touch gesture into the drag of one option item. ACTION_DOWN picks the item under the
 * finger and breaks any link it had. Each move places the drag view and tracks the answer item
 * under the finger, and ACTION_UP drops the item. dragged and hovered carry the gesture's state
 * between events and are cleared on drop. All matching lives in the DragTag of each item. The
 * listener hears start, then moves and exits, then drop and end, and complete once every option is
 * linked.
 */
package com.telnevia.talk.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * An overlay for matching pairs by dragging. An item of the option column is picked up, a copy
 * (the drag view) follows the finger, and dropping it on an item of the answer column links the
 * two through their DragTags (state 1). Touches that start elsewhere pass through.
 */
public class CustomDragLayout extends FrameLayout {

    /** The tag every item of both columns carries. */
    public static class DragTag {
        /**
         * Free for the caller's own payload; this class never reads it.
         */
        public Object data;
        /**
         * The item in the other column it is matched with, or null when unmatched; drop sets both
         * sides and unlink clears both.
         */
        public View linkedView;
        /**
         * 1 while linked and 0 after unlink; drop reports completion only when every option child
         * is at 1.
         */
        public int state;
    }

    public interface DragListener {
        /**
         * Called once per gesture with the picked-up option item, after its old link is broken.
         */
        void onDragStart(View target);

        /** target: the drag view; targetCopy: the dragged item; showCn false when it is picked up. */
        void onDragMove(View target, View targetCopy, boolean showCn);

        /**
         * Called when the finger leaves an answer item it was over; target is that answer item and
         * targetCopy the dragged option.
         */
        void onDragExit(View target, View targetCopy);

        /** targetCopy is null when the item was dropped outside the answer column. */
        void onDragDrop(View targetCopy, View lastTarget, View dropTarget);

        /**
         * Called at the end of every drop with the dropped item and the last answer hovered. It is
         * also called with one argument null when a link is broken, by unlink or by a drop onto an
         * answer that is already taken.
         */
        void onDragEnd(View targetCopy, View lastTarget);

        /**
         * Called after a drop once every child of the option column is linked.
         */
        void onDragComplete();
    }

    /**
     * While this is null, onTouchEvent returns false and touches pass through.
     */
    private DragListener listener;
    private ViewGroup answerColumn, optionColumn;
    /**
     * setViews casts to TextView, so the view given there must be one.
     */
    private TextView dragView;
    /**
     * The option item being dragged, null when no drag is under way, and the answer item under the
     * finger.
     */
    private View dragged, hovered;
    /**
     * Reused by childAt and moveDragView on every touch event instead of allocating new ones.
     */
    private final Rect rect = new Rect();
    private final int[] location = new int[2];

    public CustomDragLayout(Context context) {
        super(context);
    }

    public CustomDragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragListener(DragListener listener) {
        this.listener = listener;
    }

    /** answers: the items dropped on; options: the items dragged; dragView follows the finger. */
    public void setViews(ViewGroup answers, ViewGroup options, View dragView) {
        this.answerColumn = answers;
        this.optionColumn = options;
        this.dragView = (TextView) dragView;
        // Clears any drag left over from the columns set before.
        dragged = hovered = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false on ACTION_DOWN means the rest of the gesture is not delivered here, so
        // the touch goes on to the views below.
        if (listener == null || optionColumn == null) {
            return false;
        }
        // Raw screen coordinates, because the columns are matched by their on-screen position and
        // need not be direct children of this layout.
        float x = ev.getRawX(), y = ev.getRawY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragged = childAt(optionColumn, x, y);
                if (dragged == null) {
                    return false;
                }
                hovered = null;
                // Picking up an item that is already matched frees it and its answer first, so it
                // can be dropped anywhere anew.
                unlink(dragged);
                listener.onDragStart(dragged);
                listener.onDragMove(dragView, dragged, false);
                moveDragView(x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragged == null) {
                    return false;
                }
                moveDragView(x, y);
                View over = childAt(answerColumn, x, y);
                // The callbacks fire only when the hovered answer changes, not on every move; an
                // answer is selected when the finger enters it.
                if (over != hovered) {
                    if (hovered != null) {
                        listener.onDragExit(hovered, dragged);
                    }
                    if (over != null) {
                        over.setSelected(true);
                    }
                    hovered = over;
                }
                listener.onDragMove(dragView, dragged, true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragged == null) {
                    return false;
                }
                // A cancelled gesture is dropped on no target, the same as letting go outside the
                // answer column.
                drop(ev.getAction() == MotionEvent.ACTION_UP ? childAt(answerColumn, x, y) : null);
                return true;
            default:
                // Keeps consuming other actions, such as extra pointers, while a drag is under
                // way.
                return dragged != null;
        }
    }

    private void drop(View target) {
        View item = dragged, last = hovered;
        // Cleared first so that stray events after the drop find no drag in progress.
        dragged = hovered = null;
        if (dragView != null) {
            dragView.setVisibility(View.INVISIBLE);
        }
        if (target != null) {
            DragTag targetTag = (DragTag) target.getTag();
            // An answer that already holds another option gives it up. unlink clears both sides
            // and deselects the answer, and the displaced option is then reported as reset.
            if (targetTag.linkedView != null) {
                View other = targetTag.linkedView;
                unlink(other);
                listener.onDragMove(null, other, false);
                listener.onDragEnd(other, null);
            }
            DragTag tag = (DragTag) item.getTag();
            tag.linkedView = target;
            tag.state = 1;
            targetTag.linkedView = item;
            targetTag.state = 1;
            listener.onDragDrop(item, last, target);
        } else {
            listener.onDragDrop(null, last, null);
        }
        listener.onDragEnd(item, last);
        // The tag of every option child is cast to DragTag, so each child must carry one. Example:
        // with three options of which two are linked, the loop returns at the third and
        // onDragComplete is not called.
        for (int i = 0; i < optionColumn.getChildCount(); i++) {
            if (((DragTag) optionColumn.getChildAt(i).getTag()).state != 1) {
                return;
            }
        }
        listener.onDragComplete();
    }

    /** Breaks the link of an item and its partner; the partner's look is reset. */
    private void unlink(View item) {
        DragTag tag = (DragTag) item.getTag();
        View partner = tag.linkedView;
        tag.linkedView = null;
        tag.state = 0;
        if (partner != null) {
            DragTag partnerTag = (DragTag) partner.getTag();
            partnerTag.linkedView = null;
            partnerTag.state = 0;
            partner.setSelected(false);
            listener.onDragEnd(null, partner);
        }
    }

    /**
     * Centres the drag view on the finger. With this layout at screen (0, 100), a finger at (200,
     * 500) and a 100 by 40 drag view laid out at (0, 0), the translation becomes (150, 380).
     */
    private void moveDragView(float rawX, float rawY) {
        if (dragView == null) {
            return;
        }
        getLocationOnScreen(location);
        dragView.setVisibility(View.VISIBLE);
        dragView.setTranslationX(rawX - location[0] - dragView.getLeft() - dragView.getWidth() / 2f);
        dragView.setTranslationY(rawY - location[1] - dragView.getTop() - dragView.getHeight() / 2f);
    }

    /**
     * Returns the first visible child carrying a DragTag whose on-screen bounds contain the point;
     * as in Rect.contains, the right and bottom edges count as outside.
     */
    private View childAt(ViewGroup group, float rawX, float rawY) {
        if (group == null) {
            return null;
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE && child.getTag() instanceof DragTag) {
                child.getLocationOnScreen(location);
                rect.set(location[0], location[1], location[0] + child.getWidth(), location[1] + child.getHeight());
                if (rect.contains((int) rawX, (int) rawY)) {
                    return child;
                }
            }
        }
        return null;
    }
}

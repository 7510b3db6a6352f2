/*
 * Tip bubble that shows a message next to an anchor view or over a given screen rectangle, placing
 * itself through RelativeLayout margins, so its layout params must be RelativeLayout.LayoutParams.
 * Screen coordinates from getGlobalVisibleRect become parent-relative margins by subtracting the
 * parent's global origin. showAtRect and showAnimated post the TipAnimator state machine, which
 * positions and shows the tip and, in some states, hides it after DELAY_MS; showAbove positions it
 * at once with no hide. Each show call first removes pending animator runs so only one is queued.
 */
package com.telnevia.talk.view.customtextview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;

public class TipPopup extends LinearLayout {
    /**
     * Time the tip stays visible before the animator hides it.
     */
    private static final long DELAY_MS = 1000;
    private Context context;
    private TextView tipText = null;
    private TipAnimator animator = new TipAnimator();
    /**
     * The animated path schedules the auto-hide only when this is greater than 4.
     */
    private int helpIdx = -1;

    public TipPopup(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public TipPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    @SuppressLint("NewApi")
    public TipPopup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    public void showAnimated(String message, View anchor, boolean onTop) {
        tipText.setText(message);
        // Reuses the animator's rectangle, which the anchor bounds then overwrite; state 2 places
        // the tip above the anchor's top, 3 relative to its bottom.
        Rect bounds = animator.bounds != null ? animator.bounds : new Rect();
        anchor.getGlobalVisibleRect(bounds);
        removeCallbacks(animator);
        post(animator.setTarget(bounds, onTop ? 2 : 3));
    }

    public void initView() {
        View view = View.inflate(context, R.layout.item_popwin_start_hide, this);
        tipText = (TextView) view.findViewById(R.id.tv_paly_hide);
    }

    public void setHelpIdx(int helpIdx) {
        this.helpIdx=helpIdx;
    }

    public int getHelpIdx() {
        return helpIdx;
    }

    public void showAtRect(String message, View anchor, Rect rect) {
        removeCallbacks(animator);
        tipText.setText(message);
        post(animator.setTarget(rect, 0));
    }

    public void showAbove(String message, View anchor) {
        removeCallbacks(animator);
        tipText.setText(message);
        Rect bounds = new Rect();
        anchor.getGlobalVisibleRect(bounds);

        int offsetX = bounds.left;
        // Puts the tip's bottom edge at the anchor's top and centres it on the anchor's left edge;
        // getMeasuredHeight and getMeasuredWidth are 0 before the first measure.
        int offsetY = -getMeasuredHeight() + bounds.top;
        RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams)this.getLayoutParams();
        View parent = (View)this.getParent();
        // Without a parent the tip is neither placed nor shown.
        if (parent != null) {
            parent.getGlobalVisibleRect(bounds);
            offsetX -= bounds.left;
            offsetY -= bounds.top;
            lps.leftMargin = offsetX - getMeasuredWidth()/2;
            lps.topMargin = offsetY;
            setLayoutParams(lps);
            setVisibility(View.VISIBLE);
        }
    }

    private class TipAnimator implements Runnable {
        /**
         * -1 idle, 0 show over bounds then hide, 1 hide on the next run, 2 and 3 show above the
         * anchor's top or bottom.
         */
        private int state = -1;
        private Rect bounds;

        public TipAnimator setTarget(Rect bounds, int target) {
            this.bounds = bounds;
            state = target;
            return this;
        }

        @Override
        public void run() {
            if (state == 0) {
                state = 1;
                // The hide step is scheduled before positioning, and the next run sees state 1.
                postDelayed(this, DELAY_MS);
                RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams)TipPopup.this.getLayoutParams();
                // Centres the tip over bounds with its bottom edge at bounds.top; example: left
                // 100, right 300 and width 80 give leftMargin 160.
                lps.leftMargin = (bounds.left + bounds.right - TipPopup.this.getMeasuredWidth())/2;
                lps.topMargin = bounds.top - TipPopup.this.getMeasuredHeight();
                View parent = (View)TipPopup.this.getParent();
                // Overwrites bounds with the parent's rectangle, so the target rectangle is no
                // longer available afterwards.
                parent.getGlobalVisibleRect(bounds);
                lps.leftMargin -= bounds.left;
                lps.topMargin -= bounds.top;
                TipPopup.this.setLayoutParams(lps);
                TipPopup.this.setVisibility(View.VISIBLE);
            } else if (state == 1) {
                state = -1;
                TipPopup.this.setVisibility(View.INVISIBLE);
            } else if (state == 2 || state == 3) {
                boolean onTop = state == 2;
                state = 1;
                // Otherwise the tip stays visible with state 1 until some later run hides it.
                if(helpIdx>4){
                    postDelayed(this, DELAY_MS);
                }
                RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams)TipPopup.this.getLayoutParams();
                View parent = (View)TipPopup.this.getParent();
                if (parent != null) {
                    int offsetX = bounds.left + bounds.width()/2;
                    // The bottom edge goes to the anchor's top when onTop, else to the anchor's
                    // bottom plus 10 pixels added below.
                    int offsetY = -TipPopup.this.getMeasuredHeight() + (onTop ? bounds.top : bounds.bottom);
    
                    parent.getGlobalVisibleRect(bounds);
                    offsetX -= bounds.left;
                    offsetY -= bounds.top;
                    lps.leftMargin = offsetX - getMeasuredWidth()/2;
                    lps.topMargin = offsetY + (onTop ? 0 : 10);
                    TipPopup.this.setLayoutParams(lps);
                    TipPopup.this.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}

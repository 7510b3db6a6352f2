package com.telnevia.talk.view;

import android.content.Context;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that can be folded to a number of lines and tells whether its text is cut off.
 */
public class CheckOverSizeTextView extends TextView {
    OnOverSizeListener overSizeListener;
    private int maxLines = Integer.MAX_VALUE;

    public interface OnOverSizeListener {
        void onOverSize(boolean overSize);
    }

    public CheckOverSizeTextView(Context context) {
        super(context);
        init();
    }

    public CheckOverSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CheckOverSizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        maxLines = getMaxLines() > 0 ? getMaxLines() : Integer.MAX_VALUE;
        getViewTreeObserver().addOnGlobalLayoutListener(new OverSizeLayoutListener(this));
    }

    /** True while the laid-out text has more lines than are shown, or its last line is cut. */
    public boolean isOverSize() {
        Layout layout = getLayout();
        if (layout == null) {
            return false;
        }
        int lines = layout.getLineCount();
        return lines > maxLines || (lines > 0 && layout.getEllipsisCount(lines - 1) > 0);
    }

    /** Shows every line. */
    public void displayAll() {
        maxLines = Integer.MAX_VALUE;
        setEllipsize(null);
        setMaxLines(maxLines);
    }

    /** Shows at most the given number of lines, ending with an ellipsis. */
    public void foldLines(int lines) {
        maxLines = lines;
        setEllipsize(TextUtils.TruncateAt.END);
        setMaxLines(lines);
    }
}

/*
 * Turns raw text into a TextView text in which each [..] segment becomes a single '@' character
 * carrying a TagSpan, and keeps those spans in a list in text order. buildLinks must run first: it
 * sets the text view and fills the list that the other methods read. Callers then fill spans with
 * setLinkData or assignLinkData, find a span's on-screen box with getLinkBounds, place an EditText
 * over that box with positionInput, and read every span's value back with joinLinkValues.
 */
package com.telnevia.talk.util;

import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.frame.ActivityHost;

import com.telnevia.talk.view.TagSpan;

import java.util.ArrayList;

public class LinkTextBuilder {

    /**
     * One TagSpan per bracketed segment, in text order; each span's index in the list equals the
     * position set on it in buildLinks.
     */
    private ArrayList<TagSpan> links = new ArrayList<>();
    public String linkText;
    public String linkTag;
    /**
     * getLinkBounds returns this same RectF on every call and overwrites it each time; boundsTop
     * and boundsBottom are measured once, when it is created.
     */
    private RectF bounds;
    private int boundsTop;
    private int boundsBottom;
    private TextView textView;

    public LinkTextBuilder() {
    }

    /**
     * links is cleared here, so spans from an earlier call do not stay in the list. textPosition
     * still restarts at 0.
     */
    public void buildLinks(TagSpan.TagTapListener tapListener, TextView holder, String raw, String linkTag) {
        int pos = 0;
        // With a null holder or empty raw text nothing changes: links keeps its old spans and the
        // view keeps its text.
        if (holder != null && !TextUtils.isEmpty(raw)) {
            SpannableStringBuilder sb = new SpannableStringBuilder();
            this.links.clear();

            try {
                holder.setMovementMethod(TagSpan.MOVEMENT_METHOD);
                this.textView = holder;
                this.linkTag = linkTag;

                int count = 0;
                while (true) {
                    // Scans from pos for the next '['; a '[' with no later ']' is not a link, so
                    // the rest of the text, that '[' included, is copied unchanged, e.g. "a[b"
                    // stays "a[b".
                    int index = raw.indexOf('[', pos);
                    if (index > -1) {
                        int end = raw.indexOf(']', index + 1);
                        if (end >= 0) {
                            // linkText keeps only the latest bracket content; the span itself
                            // shows linkTag, not this text.
                            this.linkText = raw.substring(index + 1, end);
                            sb.append(raw, pos, index);
                            int start = sb.length();

                            // 每个方括号片段替换为一个占位字符
                            sb.append('@');
                            TagSpan span = new TagSpan();
                            span.tapListener = tapListener;
                            span.setText(this.linkTag);
                            span.displayText = "";
                            span.position = count++;
                            this.links.add(span);
                            // Example: "a[x]b[y]" yields "a@b@" with two spans, on offsets 1 and
                            // 3, with positions 0 and 1.
                            sb.setSpan(span, start, start + 1, 33);

                            pos = end + 1;
                            // When the closing bracket is the last character, pos equals the
                            // length and the loop ends with nothing left to append.
                            if (pos < raw.length()) {
                                continue;
                            }
                        }
                    }

                    if (pos < raw.length()) {
                        sb.append(raw, pos, raw.length());
                    }
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs even when parsing threw, so whatever was built before the failure is shown.
            holder.setText(sb);
        }
    }

    public void setLinkData(String displayText, Object tag, int position) {
        // Ignored until buildLinks has set a text view, and for any position outside 0..size-1.
        if (this.textView != null && this.links != null && this.links.size() != 0 && position >= 0 && position <= this.links.size() - 1) {
            TagSpan span = this.links.get(position);
            span.displayText = displayText;
            span.tag = tag;
            this.textView.invalidate();
        }
    }

    /**
     * Fills the first span whose displayText is still empty and returns its index; returns -1 when
     * every span is filled and -2 when buildLinks has never received a holder.
     */
    public int assignLinkData(String displayText, Object tag, int textColor) {
        int i;
        if (this.textView != null) {
            for(i = 0; i < this.links.size(); ++i) {
                TagSpan span = this.links.get(i);
                if (TextUtils.isEmpty(span.displayText)) {
                    span.displayText = displayText;
                    span.position = i;
                    span.tag = tag;
                    span.setTextColor(textColor);
                    this.textView.invalidate();
                    return i;
                }
            }

            i = -1;
        } else {
            i = -2;
        }

        return i;
    }

    /**
     * Same search as assignLinkData, but it changes nothing and does not check for a text view.
     */
    public int indexOfFreeLink() {
        int i;
        for(i = 0; i < this.links.size(); ++i) {
            TagSpan span = this.links.get(i);
            if (TextUtils.isEmpty(span.displayText)) {
                return i;
            }
        }

        i = -1;
        return i;
    }

    public RectF getLinkBounds(TextView textView, TagSpan span) {
        Layout layout = textView.getLayout();
        Spannable text = (Spannable)textView.getText();
        int start = text.getSpanStart(span);
        int end = text.getSpanEnd(span);
        int startLine = layout.getLineForOffset(start);
        layout.getLineForOffset(end);
        // The sample text bounds are measured once, with the paint of the first TextView passed
        // in; rect.top is negative, so adding it to a baseline moves upward.
        if (this.bounds == null) {
            this.bounds = new RectF();
            Rect rect = new Rect();
            textView.getPaint().getTextBounds("TgQyYjJ", 0, 7, rect);
            this.boundsTop = rect.top;
            this.boundsBottom = rect.bottom;
        }

        // The horizontal extent runs from the start offset to the end offset, while the vertical
        // extent uses only the start line's baseline.
        this.bounds.left = layout.getPrimaryHorizontal(start);
        this.bounds.right = layout.getSecondaryHorizontal(end);
        int base = layout.getLineBaseline(startLine);
        this.bounds.top = (float)(base + this.boundsTop);
        this.bounds.bottom = (float)(base + this.boundsBottom);
        return this.bounds;
    }

    public void positionInput(ActivityHost ah, TextView textView, EditText inputText, RectF bounds) {
        // The layout params are cast to RelativeLayout ones, so the EditText must sit in a
        // RelativeLayout; adding the TextView's left and top turns bounds relative to the TextView
        // into parent coordinates, which holds when both views share that parent.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)inputText.getLayoutParams();
        params.width = (int)(bounds.right - bounds.left);
        params.height = (int)(bounds.bottom - bounds.top);
        params.leftMargin = (int)((float)textView.getLeft() + bounds.left);
        params.topMargin = (int)((float)textView.getTop() + bounds.top);
        inputText.setLayoutParams(params);
        inputText.setFocusable(true);
        inputText.requestFocus();
        ah.showSoftInput(true, inputText);
    }

    public String joinLinkValues() {
        StringBuffer sb = new StringBuffer();

        // Joins every span's displayText with commas, in order; unfilled spans give empty fields,
        // e.g. "hi", "", "yo" becomes "hi,,yo", and an empty list gives "".
        for(int i = 0; i < this.links.size(); ++i) {
            TagSpan span = this.links.get(i);
            if (i == this.links.size() - 1) {
                sb.append(span.displayText);
            } else {
                sb.append(span.displayText + ",");
            }
        }

        return sb.toString();
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<TagSpan> getLinks() {
        return this.links;
    }
}

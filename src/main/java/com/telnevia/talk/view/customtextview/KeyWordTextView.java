/*
 * Displays a list of words as one space-separated line of styled spans and turns taps on them into
 * listener callbacks. setData and setScore supply arrays indexed by word position;
 * renderHighlighted and renderPlain rebuild the text, colouring each word by its score band and
 * attaching either WordSpan (dictionary lookups through DicListener) or KeywordSpan (translation
 * rectangles through KeywordListener). onTouchEvent records the touched line and character offset
 * before passing the event on to the movement method, so the span click handlers can read
 * touchOffset and touchLine to pick the part of a word that was tapped. One SelectBk span marks
 * the selected range kept in selStart and selEnd, and onDraw paints striped rounded covers over
 * CoverSpan ranges after the normal text.
 */
package com.telnevia.talk.view.customtextview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.Closeable;
import java.io.IOException;

public class KeyWordTextView  extends TextView {
    protected static final String TAG = KeyWordTextView.class.getSimpleName();
    /**
     * Marker returned by scoreColor for a word that should be covered instead of coloured;
     * renderHighlighted compares against it to choose CoverSpan over WordSpan.
     */
    private static final int UNSET_COLOR = 0xffffff;
    private KeywordListener keywordListener = null;
    private DicListener dicListener = null;
    /**
     * Score band colours: a score above 74 uses high, 55 to 74 uses mid, anything lower uses low.
     */
    private int highColor, midColor, lowColor;
    /**
     * Indexed like words; scores may be shorter (missing entries count as score 0), but a non-null
     * translations is read at every word index.
     */
    private String[] words;
    private String[] translations;
    private int scores[];
    private boolean underlineWords = true;
    private boolean movementEnabled = true;
    private boolean selectionLocked = false;

    /**
     * Character range of the current selection span in the shown text; selStart -1 means nothing
     * is selected.
     */
    private int selStart = -1;
    private int selEnd = -1;
    /**
     * Line and offset of the last ACTION_DOWN that hit a clickable span, read by the span onClick
     * handlers; touchLine -1 means no recorded touch.
     */
    private int touchLine = -1;
    private int touchOffset = 0;
    /**
     * Created by the first setSelectionLocked call and kept from then on, so its colours come from
     * the lock state of that first call.
     */
    private SelectBk selectSpan = null;

    public KeyWordTextView(Context context) {
        super(context);
    }

    public KeyWordTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyWordTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnKeywordListener(KeywordListener l) {
        keywordListener = l;
    }

    public void setOnDicListener(DicListener l) {
        dicListener = l;
    }

    /**
     * Only the arrays are dropped; the text already shown stays until the next render, and both
     * render methods do nothing while words is null.
     */
    public void clearData() {
        words = null;
        translations = null;
        scores = null;
    }

    private Paint paint;
    private LinearGradient gradient;
    private RectF coverRect;
    /**
     * Called lazily from renderHighlighted. The sample glyph bounds give the top (negative, above
     * the baseline) and bottom of the text, so covers reach from the tallest letter to the deepest
     * descender.
     */
    private void initPaint() {
        paint = getPaint();
        coverRect = new RectF();

        Rect bounds = new Rect();
        paint.getTextBounds("TgQyYjJ", 0, 7, bounds);
        textTop = bounds.top;
        textBottom = bounds.bottom;
        // Copies the text paint so setting the shader below does not change how the TextView draws
        // its own text.
        paint = new Paint(paint);

        int[] colors = new int[]{0xFFE6E6E6, 0xFFE6E6E6, 0xFFACACAC, 0xFFACACAC, 0xFFE6E6E6, 0xFFE6E6E6};
        float[] positions = new float[]{0.0f, 0.31666666f, 0.33333334f, 0.48333335f, 0.5f, 1.0f};
        // A 6 by 6 diagonal gradient with paired hard stops and REPEAT tiling gives a repeating
        // pattern of sharp diagonal stripes.
        gradient = new LinearGradient(0, 0, 6, 6, colors, positions, Shader.TileMode.REPEAT);
        paint.setShader(gradient);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super runs first so the covers are painted over the text rather than under it.
        super.onDraw(canvas);

        drawCovers(canvas);
    }

    private void drawCovers(Canvas canvas) {
        CharSequence txt = getText();
        if (TextUtils.isEmpty(txt) || !(txt instanceof Spannable)) {
            return;
        }

        Layout layout = getLayout();
        if (layout == null) {
            return;
        }

        Spannable ss = (Spannable) txt;
        // CoverSpan only comes from renderHighlighted with paintCover true, which calls initPaint
        // first, so paint and coverRect are set when spans are found.
        CoverSpan[] spans = ss.getSpans(0, ss.length(), CoverSpan.class);
        if (spans == null || spans.length == 0) {
            return;
        }

        for (CoverSpan span : spans) {
            int start = ss.getSpanStart(span);
            int end = ss.getSpanEnd(span);
            int nStart = layout.getLineForOffset(start);
            int nEnd = layout.getLineForOffset(end);

            // When a span wraps, the first line is covered from start to its right edge and the
            // last line from its left edge to end.
            if (nStart == nEnd) {// 同行
                drawCoverLine(canvas, layout, nStart, start, end);
            } else {
                drawCoverLine(canvas, layout, nStart, start, -1);
                drawCoverLine(canvas, layout, nEnd, -1, end);
            }
        }
    }

    private int textTop, textBottom;
    private void drawCoverLine(Canvas canvas, Layout layout, int index, int start, int end) {
        // A start or end of -1 means the cover runs to that edge of the line.
        coverRect.left = start > -1 ? layout.getPrimaryHorizontal(start) : layout.getLineLeft(index);
        coverRect.right = end > -1 ? layout.getSecondaryHorizontal(end) : layout.getLineRight(index);

        int baseLine = layout.getLineBaseline(index);
        coverRect.top = baseLine + textTop;
        coverRect.bottom = baseLine + textBottom;
        // Grows the rectangle by one pixel on every side before drawing it with 2-pixel corner
        // radii.
        coverRect.inset(-1, -1);
        canvas.drawRoundRect(coverRect, 2, 2, paint);
    }

    /**
     * Only the first call has any effect, because selectSpan stays non-null after it; locked gives
     * an orange background with white text, unlocked a gray background with the text colour left
     * as is.
     */
    public void setSelectionLocked(boolean v) {
        if (selectSpan != null) {
            return;
        }
        selectionLocked = v;
        selectSpan = v ? new SelectBk(0xFFFF8200, Color.WHITE) : new SelectBk(Color.GRAY, 0);
    }

    /**
     * When disabled, onTouchEvent returns false at once and any current highlight is removed.
     */
    public void setMovementEnabled(boolean enabled) {
        movementEnabled = enabled;
        setMovementMethod(enabled ? LinkMovementMethod.getInstance() : null);

        if (selectSpan != null) {
            selectSpan.clearHighlight();
        }
    }

    public void setColors(int high, int mid, int low) {
        highColor = high;
        midColor = mid;
        lowColor = low;
    }

    public void setData(String[] words, String[] translations) {
        this.words = words;
        this.translations = translations;
    }

    public void setScore(int[] scores) {
        this.scores = scores;
    }

    /**
     * Example: score 80 gives highColor, 60 gives midColor, and 40 gives lowColor, or UNSET_COLOR
     * when paintCover is true; with scores null the result is 0 or UNSET_COLOR, and an index out
     * of range counts as score 0.
     */
    public int scoreColor(int idx, boolean paintCover) {
        int color = paintCover ? UNSET_COLOR : 0;
        int score = 0;

        if (scores != null) {
            score = idx < scores.length && idx > -1 ? scores[idx] : 0;
            if (score > 74) {
                color = highColor;
            } else if (score > 54) {
                color = midColor;
            } else if (!paintCover) {
                color = lowColor;
            }
        }
        return color;
    }

    /**
     * Builds "w0 w1 ... " with a trailing space after every word, each span covering the word
     * without its space; for words {"hi","you"} the text is "hi you " with spans [0,2) and [3,6).
     */
    public void renderHighlighted(boolean paintCover) {
        if (words == null) {
            return;
        }

        // Makes sure selectSpan exists before it is reapplied below.
        setSelectionLocked(true);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        if (paintCover && paint == null) {
            initPaint();
        }

        int start = 0, end = 0;
        for (int i = 0; i < words.length; ++i) {
            ssb.append(words[i]);
            ssb.append(' ');
            end = ssb.length();

            int color = scoreColor(i, paintCover);
            if (color == UNSET_COLOR) {
                ssb.setSpan(new CoverSpan(Color.BLUE), start, end - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                WordSpan wordSpan = new WordSpan(i, color, start, end -1);
                // Reads translations[i] for every word, so a non-null translations must be at
                // least as long as words.
                wordSpan.setListener(dicListener).setUnderline(translations != null && !TextUtils.isEmpty(translations[i]));
                ssb.setSpan(wordSpan, start, end - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            start = end;
        }

        // Carries the previous selection over to the new text, dropping it if its end reaches the
        // new text length.
        if (selStart != -1) {
            if (selEnd >= end) {
                selEnd = selStart = -1;
            } else {
                ssb.setSpan(selectSpan, selStart, selEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        setText(ssb);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Same text layout as renderHighlighted, but spans come from applyWordSpan and link handling
     * is turned on only when at least one KeywordSpan was added.
     */
    public void renderPlain() {
        if (words == null) {
            return;
        }

        setSelectionLocked(false);
        SpannableStringBuilder ssb = new SpannableStringBuilder();

        boolean ltr = false;
        int start = 0, end = 0;
        for (int i = 0; i < words.length; ++i) {
            ssb.append(words[i]);
            ssb.append(' ');
            end = ssb.length();
            ltr |= applyWordSpan(ssb, i, start, end - 1);
            start = end;
        }

        setText(ssb);
        setMovementMethod(ltr ? LinkMovementMethod.getInstance() : null);
    }

    /**
     * Returns true only when it attached a clickable KeywordSpan. With scores null, a translated
     * word falls back to midColor and an untranslated word gets no span at all.
     */
    private boolean applyWordSpan(SpannableStringBuilder ssb, int idx, int start, int end) {
        int color = -1;
        if (scores != null) {
            int score = idx < scores.length && idx > -1 ? scores[idx] : 0;
            if (score > 74) {
                color = highColor;
            } else if (score > 54) {
                color = midColor;
            } else {
                color = lowColor;
            }
        }

        CharacterStyle span = null;
        boolean ltr = false;

        if (translations != null && translations[idx] != null && translations[idx].length() != 0) {
            KeywordSpan kwSpan = new KeywordSpan(translations[idx], start, end);
            if (color == -1) color = midColor;
            kwSpan.setColor(color).setListener(keywordListener).setUnderline(underlineWords);
            span = kwSpan;
            ltr = true;
        } else if (color != -1) {
            span = new ForegroundColorSpan(color);
        }

        if (span != null) {
            ssb.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ltr;
    }

    /**
     * start and end are offsets relative to the span's start, and a value of 0 or less means use
     * the span's own bound. Example: a span at 10..20 with start 4 and end 9 selects 14..19.
     */
    private void selectRange(Spannable spannable, ClickableSpan span, int start, int end) {
        if (selectSpan == null) {
            return;
        }

        int e = spannable.getSpanStart(span);
        int s = spannable.getSpanEnd(span);
        if (end > 0) {
            s = e + end;
        }
        if (start > 0) {
            e += start;
        }
        // Skips an empty or reversed range, and a range starting where the current selection
        // already starts.
        if (e < 0 || s < e ||e == selStart) {
            return;
        }

        spannable.removeSpan(selectSpan);
        selStart = e;
        selEnd = s;

        spannable.setSpan(selectSpan, e, s, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Only acts after a recorded touch, so a repeated call does not remove the highlight twice.
     */
    public void clearSelection(Spannable spannable) {
        if (selectSpan == null) {
            return;
        }
        if (touchLine > -1) {
            touchLine = -1;
            if (selectSpan != null) {
                selectSpan.clearHighlight();
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets touches fall through to the parent while movement is disabled.
        if (!movementEnabled) {
            return false;
        }

        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            CharSequence txt = getText();
            if (!TextUtils.isEmpty(txt) && (txt instanceof Spannable)) {
                Layout layout = getLayout();
                if (layout != null) {
                    // Turns view coordinates into layout coordinates by removing padding and
                    // adding the scroll position.
                    int x = (int)event.getX();
                    int y = (int)event.getY();
                    try {
                        x -= getTotalPaddingLeft();
                        y -= getTotalPaddingTop();
                        x += getScrollX();
                        y += getScrollY();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    int line = layout.getLineForVertical(y);
                    int offset = layout.getOffsetForHorizontal(line, x);
                    Spannable spannable = (Spannable)txt;
                    ClickableSpan[] spans = spannable.getSpans(offset, offset, ClickableSpan.class);
                    if (spans.length != 0) {
                        touchLine = line;
                        touchOffset = offset;
                        // When locked, the selection changes only through WordSpan.onClick with
                        // the tapped part of the word.
                        if (!selectionLocked) {
                            selectRange(spannable, spans[0], -1, -1);
                        }
                        // The movement method receives the down event; the text selection it may
                        // set is removed right after.
                        super.onTouchEvent(event);
                        Selection.removeSelection(spannable);
                        // Returning true on a span hit makes the view receive the matching
                        // ACTION_UP, which triggers the click.
                        return true;
                    } else {
                        super.onTouchEvent(event);
                        Selection.removeSelection(spannable);
                        if (!selectionLocked) {
                            clearSelection(spannable);
                        }
                        return false;
                    }
                }
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // The span's onClick runs inside this call, so it still sees touchLine and touchOffset
            // before clearSelection resets touchLine.
            super.onTouchEvent(event);
            CharSequence txt = getText();
            if (!TextUtils.isEmpty(txt) && (txt instanceof Spannable)) {
                Spannable spannable = (Spannable)txt;
                Selection.removeSelection(spannable);
                if (!selectionLocked) {
                    clearSelection(spannable);
                }
            }
            return false;
        }

        super.onTouchEvent(event);
        return false;
    }

    @Override
    public boolean hasFocusable() {
        return false;
    }

    /**
     * Marker type that drawCovers looks up; its blue foreground also colours the text under the
     * cover.
     */
    private static class CoverSpan extends ForegroundColorSpan {
        public CoverSpan(int color) {
            super(color);
        }
    }

    /**
     * Background span marking the selected range; it is passed to DicListener as a Closeable so
     * the receiver can clear the highlight by closing it.
     */
    private class SelectBk extends BackgroundColorSpan implements Closeable {
        private int textColor = 0;
        private int bgColor = 0;

        public SelectBk(int bg, int color) {
            super(bg);
            textColor = color;
            bgColor = bg;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // A text colour of 0 keeps whatever colour other spans gave the text.
            if (textColor != 0) {
                ds.setColor(textColor);
            }
            ds.bgColor = bgColor;
        }

        @Override
        public void close() throws IOException {
            clearHighlight();
        }

        /**
         * Resets selStart only and removes this span from the text currently shown, if any.
         */
        public void clearHighlight() {
            if (selStart == -1) {
                return;
            }
            selStart = -1;
            CharSequence txt = getText();
            if (TextUtils.isEmpty(txt) || !(txt instanceof Spannable)) {
                return;
            }
            Spannable spannable = (Spannable)txt;
            spannable.removeSpan(this);
        }
    }

    /**
     * Clickable translated word; start and end are stored on the span because onClick needs them
     * to compute the word's rectangle on screen.
     */
    public class KeywordSpan extends ClickableSpan {
        private String text = null;
        private int start = 0;
        private int end = 0;
        private int color = Color.BLACK;
        private boolean underline = true;
        private KeywordListener listener = null;

        public KeywordSpan(String text, int start, int end) {
            this.text = text;
            this.start = start;
            this.end = end;
        }

        public KeywordSpan setColor(int color) {
            this.color = color;
            return this;
        }

        public KeywordSpan setText(String text) {
            this.text = text;
            return this;
        }

        public KeywordSpan setRange(int start, int end) {
            this.start = start;
            this.end = end;
            return this;
        }

        public KeywordSpan setUnderline(boolean yes) {
            underline = yes;
            return this;
        }

        public KeywordSpan setListener(KeywordListener listener) {
            this.listener = listener;
            return this;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(color);
            ds.setUnderlineText(underline);
        }

        @Override
        public void onClick(View widget) {
            if (listener == null || text == null) {
                return;
            }
            // Builds the word's rectangle in layout coordinates, then moves it into screen
            // coordinates.
            TextView target = (TextView)widget;
            Layout layout = target.getLayout();
            Rect bound = new Rect();
            int line = layout.getLineForOffset(start);
            layout.getLineBounds(line, bound);

            int startH = bound.top;
            int left = (int)layout.getPrimaryHorizontal(start);
            int lineEnd = layout.getLineForOffset(end);
            int right = 0;
            // A word on one line spans from start to end; for a wrapped word the part on the
            // touched first line runs to the line's right bound, otherwise the last line's part
            // runs from its left bound to end.
            if (line == lineEnd) {
                right = (int)layout.getSecondaryHorizontal(end);
            } else {
                if (touchLine == line) {
                    right = bound.right;
                } else {
                    layout.getLineBounds(lineEnd, bound);
                    left = bound.left;
                    right = (int)layout.getSecondaryHorizontal(end);
                }
            }
            // Adds the padding to go from layout coordinates to view coordinates.
            left += target.getTotalPaddingLeft();
            right += target.getTotalPaddingLeft();
            int top = bound.top + target.getTotalPaddingTop();
            int bottom = bound.bottom + target.getTotalPaddingTop();

            // Converts view coordinates to screen coordinates. The clipped part of the view is
            // removed first, then the view's global origin is added.
            target.getLocalVisibleRect(bound);
            if (bound.left != 0) {
                left -= bound.left;
                right -= bound.left;
            }
            if (bound.top != 0) {
                top -= bound.top;
                bottom -= bound.top;
            }

            target.getGlobalVisibleRect(bound);
            if (bound.left != 0) {
                left += bound.left;
                right += bound.left;
            }
            if (bound.top != 0) {
                top += bound.top;
                bottom += bound.top;
            }

            bound.set(left, top, right, bottom);
            // The listener receives the word's screen rectangle and its translation.
            listener.onKeyword(target, bound, text);
        }
    }

    /**
     * Clickable word that reports a dictionary lookup; index points into words and translations.
     */
    public class WordSpan extends ClickableSpan {
        private int index = 0;
        private int start = 0;
        private int end = 0;
        private int color = Color.BLACK;
        private boolean underline = false;
        private DicListener listener = null;

        public WordSpan(int index, int color, int start, int end) {
            this.index = index;
            this.color = color;
            this.start = start;
            this.end = end;
        }

        public WordSpan setColor(int color) {
            this.color = color;
            return this;
        }

        public WordSpan setRange(int start, int end) {
            this.start = start;
            this.end = end;
            return this;
        }

        public WordSpan setUnderline(boolean yes) {
            underline = yes;
            return this;
        }

        public WordSpan setListener(DicListener listener) {
            this.listener = listener;
            return this;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(underline);
            // A colour of 0 keeps the default text colour.
            if (color != 0) {
                ds.setColor(color);
            }
        }

        @Override
        public void onClick(View widget) {
            if (listener == null) {
                return;
            }
            String src = words[index];
            String tgt = translations != null ? translations[index] : null;
            // Punctuation is replaced with spaces, not removed, so positions in rSrc still match
            // the word's characters on screen.
            String rSrc = src.replaceAll("[,.:;?!\"…]", " ");
            int first = rSrc.indexOf(' ');
            String result = null, highlight = null;
            int soff = 0, len = 0;
            // Example: for "well,done" rSrc is "well done" with first 4; a tap 6 characters into
            // the word moves soff to 5, finds no more spaces, and picks "done", while a tap 2
            // characters in picks "well" with soff 0.
            if (first > -1) {
                // pick the sub-word under the touched offset
                int delta = touchOffset - start;
                while (delta >= first) {
                    soff = first + 1;
                    first = rSrc.indexOf(' ', soff);
                    if (first <= -1) {
                        break;
                    }
                }
                if (first > -1) {
                    result = rSrc.substring(soff, first);
                } else {
                    result = rSrc.substring(soff);
                }
                if (result.length() == 0) {
                    return;
                }
                // len is the end of the chosen part inside the word, or -1 when the part runs to
                // the word's end, in which case selectRange uses the span's end.
                len = first;
                highlight = src.replaceAll("[,.:;?!\"…]", "");
            } else {
                // Without inner spaces the whole word without punctuation is looked up, and soff
                // and len stay 0 so the whole span is selected.
                result = src.replaceAll("[,.:;?!\"…]", "");
                if (result.length() == 0) {
                    return;
                }
                highlight = result;
            }

            TextView tv = (TextView)widget;
            selectRange((Spannable)tv.getText(), this, soff, len);
            // The stripped full word is passed only when a translation exists, along with the
            // selection span so the receiver can clear it.
            listener.onDicResult(result, tgt == null ? null : highlight, tgt, selectSpan);
        }
    }

    /**
     * Receives the screen rectangle of a tapped translated word and its translation text.
     */
    public interface KeywordListener {
        void onKeyword(View target, Rect targetRect, String keycode);
    }

    /**
     * Receives the tapped word part, the stripped full word, its translation and a handle that
     * clears the selection.
     */
    public interface DicListener {
        void onDicResult(String text, String rawText, String json, Closeable selection);
    }

}

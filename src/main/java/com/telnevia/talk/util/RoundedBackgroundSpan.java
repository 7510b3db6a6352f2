/*
 * Draws its text as a pill: a rounded rectangle in the background colour, vertically centred in
 * the line, with the text centred on it in the text colour. getSize measures the text at the
 * span's own size and stores its width and ascent, and draw uses those stored values, so measuring
 * must come before drawing. The reported width is paddingX plus the left and right margins and
 * does not grow with the text.
 */
package com.telnevia.talk.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

import app.frame.Closeables;

public class RoundedBackgroundSpan extends ReplacementSpan implements Closeables {

    private int cornerRadius;
    private int backgroundColor;
    private int textColor;
    private int textWidth;
    private Rect margins;
    private int paddingX;
    private int paddingY;
    private int ascent;
    private int textSize;

    public RoundedBackgroundSpan(int cornerRadius, int textColor, int backColor, int textSizeSp) {
        super();
        this.cornerRadius = cornerRadius;
        this.textColor = textColor;
        this.backgroundColor = backColor;
        this.textSize = textSizeSp;
        margins = new Rect();
    }
    /**
     * 设置文本大小并测量文本宽度
     * @param textPaint 画笔
     * @param text 文本
     * @param start 起始位置
     * @param end 结束位置
     * @return 字体宽度
     */
    private float measureText(Paint textPaint, CharSequence text, int start, int end) {
        // textSize goes through AppHolder.dpToPx and replaces the size on the shared paint, which
        // draw then uses too.
        textPaint.setTextSize(AppHolder.dpToPx(textSize));
        Paint.FontMetrics fmPaint = textPaint.getFontMetrics();
        if (null != fmPaint) {
            // The ascent is negative in the font metrics, so it is negated into a positive height
            // above the baseline.
            ascent = (int) (0 - fmPaint.ascent);
        }
        return textPaint.measureText(text, start, end);
    }

    /**
     * 设置外边距
     * @param left left margin
     * @param top top margin
     * @param right right margin
     * @param bottom bottom margin
     * @return this RoundedBackgroundSpan
     */
    public RoundedBackgroundSpan setMargins(int left, int top, int right, int bottom) {
        margins.left = left;
        margins.top = top;
        margins.right = right;
        margins.bottom = bottom;
        return this;
    }

    /**
     * 设置内边距
     * @param x x
     * @param y y
     * @return RoundedBackgroundSpan
     */
    public RoundedBackgroundSpan setPadding(int x, int y) {
        // Stored already converted by AppHolder.dpToPx. Margins are not converted.
        paddingX = AppHolder.dpToPx(x);
        paddingY = AppHolder.dpToPx(y);
        return this;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        textWidth = Math.round(measureText(paint, text, start, end));
        // fm is left untouched, so the span does not change the line height.
        return paddingX + margins.right + margins.left;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
                     Paint paint) {
        // Example: top 0, bottom 40 and paddingY 30 give a rectangle from 5 to 35; the baseline
        // sits at 20 plus half the ascent, minus 1.
        int middle = (top + bottom) / 2;
        RectF rect = new RectF(x + margins.left, middle - paddingY / 2, x + paddingX + margins.left, middle
                + paddingY / 2);
        float centerX = (rect.left + rect.right) / 2;
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        // The paint's colour is left at textColor after drawing.
        paint.setColor(textColor);

        canvas.drawText(text, start, end, centerX - textWidth / 2, middle + ascent / 2 - 1, paint);
    }
}

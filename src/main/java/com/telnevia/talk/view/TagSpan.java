/*
 * A replacement span that draws a short label with an underline in place of the text it covers and
 * reports taps to up to two listeners. Its width comes from text, while draw paints displayText
 * centred in that width. Taps reach onClick only when the TextView uses MOVEMENT_METHOD.
 */
package com.telnevia.talk.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ReplacementSpan;
import android.widget.TextView;

public class TagSpan extends ReplacementSpan {
	public static  LinkMovementMethod MOVEMENT_METHOD = new TagMovementMethod();
	
	public String text;
	public String displayText;
	public int position = 0;
	/**
	 * Width returned by getSize; 0 means not measured yet, and setText resets it so the next
	 * layout measures again.
	 */
	private int cachedWidth = 0;
	private int textColor = 0;
	public Object tag;
	
	public interface TagTapListener {
		void onTagClick(TextView textview, int position, TagSpan span);
	}
	
	public interface TagSpanClickListener {
		void onSpanClick(TextView view, Spannable text, int position, TagSpan span);
	}
	
	public TagTapListener tapListener;
	public TagSpanClickListener spanClickListener;
	
	public void setText(String string) {
		text = string;
		cachedWidth = 0;
	}
	
	/**
	 * TagMovementMethod calls this on both touch down and touch up, so each listener fires twice
	 * per tap; isDown and the coordinates are not passed on.
	 */
	public void onClick(TextView view, Spannable text, boolean isDown, int x, int y, int line, int off) {
		if(tapListener != null)
			tapListener.onTagClick(view, position, TagSpan.this);
		if(spanClickListener != null) {
			spanClickListener.onSpanClick(view, text, position, TagSpan.this);
		}
	}
	
	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		if(cachedWidth == 0)
			cachedWidth = (int)paint.measureText(this.text, 0, this.text.length()) + 30;
		
		return cachedWidth;
	}
	
	public void setTextColor(int color) {
		textColor = color;
	}
	
	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {
		
		if(!TextUtils.isEmpty(displayText)) {
			int diff = 0;
			int textLen = (int) paint.measureText(displayText, 0, displayText.length());
			// Centres the label: in a 100 px width, a 60 px label starts 20 px right of x; a label
			// wider than the width starts at x.
			if(cachedWidth > textLen)
				diff = (cachedWidth - textLen)/2;

			paint.setColor(textColor);
			canvas.drawText(displayText, 0, displayText.length(),  x +diff, y, paint);
		}
		// The underline uses a fixed color and a 4 px stroke set on the passed paint, sits one
		// pixel above the line bottom and spans the cached width.
		paint.setColor(0xff333333);
		paint.setStrokeWidth(4);
		canvas.drawLine(x, bottom -1, x +cachedWidth, bottom -1, paint);
	}

}

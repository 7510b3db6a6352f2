package com.telnevia.talk.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dashe.tallkk.R;

/**
 * The two-button dialog (dlg_left_right) that pages show through showDialog. The right button
 * takes the first text and the left button the second. A click goes to the listener given, or
 * else through the layout's android:onClick to the page on top; the tag rides on the left button.
 */
public class DialogHelper {

	public static View createDialog(Context context, String rightText, String leftText, String content, int tag) {
		return createDialogWithListener(context, null, rightText, leftText, content, tag, null);
	}

	public static View createDialog(Context context, String title, String rightText, String leftText, String content,
			int tag) {
		return createDialogWithListener(context, title, rightText, leftText, content, tag, null);
	}

	/** Like createDialog, with the right button in the highlight colour. */
	public static View createHighlightDialog(Context context, String rightText, String leftText, String content,
			int tag) {
		View v = createDialog(context, rightText, leftText, content, tag);
		((TextView) v.findViewById(R.id.mBtnDlgRight)).setTextColor(context.getResources().getColor(R.color.red));
		return v;
	}

	public static View createDialogWithListener(Context context, String title, String rightText, String leftText,
			String content, int tag, View.OnClickListener listener) {
		View v = View.inflate(context, R.layout.dlg_left_right, null);
		TextView titleView = (TextView) v.findViewById(R.id.mTvTitle);
		titleView.setText(title);
		titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
		((TextView) v.findViewById(R.id.mTvContent)).setText(content);
		TextView right = (TextView) v.findViewById(R.id.mBtnDlgRight);
		TextView left = (TextView) v.findViewById(R.id.mBtnDlgLeft);
		right.setText(rightText);
		left.setText(leftText);
		// Only a text for the right button leaves that button alone.
		left.setVisibility(TextUtils.isEmpty(leftText) && !TextUtils.isEmpty(rightText) ? View.GONE : View.VISIBLE);
		left.setTag(tag);
		if (listener != null) {
			right.setOnClickListener(listener);
			left.setOnClickListener(listener);
		}
		return v;
	}
}

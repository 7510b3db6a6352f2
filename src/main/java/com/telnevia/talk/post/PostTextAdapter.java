/*
 * Shows a list of strings, one per row, each in its own TextView.
 */
package com.telnevia.talk.post;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dashe.tallkk.R;

import app.adapter.BaseListAdapter;

import java.util.ArrayList;

public class PostTextAdapter extends BaseListAdapter<String> {
	public PostTextAdapter() {
		items = new ArrayList<>();
	}

	@Override
	public View getView(int position, View view, ViewGroup group) {
		TextView textView;
		if (view == null) {
			view = View.inflate(group.getContext(), R.layout.item_post_text, null);
			textView = (TextView) view.findViewById(R.id.mTvText);
			// Keeping the TextView as the tag lets recycled rows skip findViewById.
			view.setTag(textView);
		} else {
			textView = (TextView) view.getTag();
		}
		textView.setText(items.get(position));
		return view;
	}
}

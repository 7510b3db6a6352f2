/*
 * Shows one row per keyword, with the English text plus a colon, the Chinese text, and a pass or
 * fail icon. Three parallel lists are read at the same position; the row count comes from the
 * English list, so the other two must be at least as long.
 */
package com.telnevia.talk.exercise.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.talk51.afast.utils.ViewHolder;

import java.util.ArrayList;

public class KeywordAdapter extends BaseAdapter {
	private ArrayList<String> 	keywordsEn = null;
	private ArrayList<String> 	keywordsCn = null;
	private ArrayList<Integer> 	scores = null;
	private Context 				context;

	public KeywordAdapter(Context context,
			ArrayList<String> keywordsEn,ArrayList<String> keywordsCn, ArrayList<Integer> scores) {
		this.context = context;
		this.keywordsEn = keywordsEn;
		this.keywordsCn = keywordsCn;
		this.scores = scores;
	}

	@Override
	public int getCount() {
		// A null English list at construction makes this throw.
		return keywordsEn.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows are not exposed as items; callers get null for every position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_lesson_thr_keyword, null);
		}
		TextView mTvKeyEn = ViewHolder.get(convertView, R.id.mTvKeyEn);
		TextView mTvKeyCn = ViewHolder.get(convertView, R.id.mTvKeyCn);
		ImageView mIvState = ViewHolder.get(convertView, R.id.mIvState);
		mTvKeyEn.setText(keywordsEn.get(position)+":");
		mTvKeyCn.setText(keywordsCn.get(position));
		// The threshold is inclusive: 60 shows the right icon, 59 shows the error icon.
		if (scores.get(position) >= 60) {
			mIvState.setImageResource(R.drawable.icon_keyword_right);
		} else {
			mIvState.setImageResource(R.drawable.icon_keyword_error);
		}
		return convertView;
	}

}

/*
 * List adapter that returns the one view given to its constructor for every position, ignoring
 * convertView and parent.
 */
package com.telnevia.talk.home;

import android.view.View;
import android.view.ViewGroup;

import app.adapter.BaseListAdapter;

/**
 * 只有一个view
 */
public class SingleViewAdapter extends BaseListAdapter {
	public View view;

	public SingleViewAdapter(View v) {
		super();
		view = v;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return view;
	}
}

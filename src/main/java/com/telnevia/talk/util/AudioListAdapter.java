package com.telnevia.talk.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.adapter.BaseListAdapter;
import java.util.ArrayList;
import z.load.ImageRequest;

/**
 * Rows of which one at a time plays a voice clip through the page's player request (listener).
 * The playing row has a view type of its own, so it is inflated afresh when it starts; the row
 * then hands its icons to playerViews, which passes them on to the running request.
 */
public abstract class AudioListAdapter<T> extends BaseListAdapter<T> {
	public ImageRequest listener;
	public int playingIndex = -1;
	public final ImageRequest.Options playerViews = new ImageRequest.Options() {
		@Override
		public ImageRequest.Options setViews(ImageView imageView, ImageView placeholderView, ProgressBar progressBar,
				View progressView) {
			super.setViews(imageView, placeholderView, progressBar, progressView);
			if (listener != null)
				listener.setImageView(imageView).setPlaceholderView(placeholderView).setProgressBar(progressBar)
						.setProgressView(progressView);
			return this;
		}

		@Override
		public ImageRequest.Options setResIds(int errorResId, int loadingResId) {
			super.setResIds(errorResId, loadingResId);
			if (listener != null)
				listener.setErrorRes(errorResId).setLoadingRes(loadingResId);
			return this;
		}
	};

	/**
	 * In a ListCoordinator the playing row shows through this adapter (add both to it): the row
	 * then has a view type of its own there too. commit() puts it in place in the list's rows.
	 */
	public final BaseListAdapter<T> childAdapter = new BaseListAdapter<T>() {
		@Override
		public T itemAt(int index) {
			return AudioListAdapter.this.itemAt(index);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return AudioListAdapter.this.getView(position, convertView, parent);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index) {
			AudioListAdapter.this.onItemClick(parent, view, index);
		}
	};

	/**
	 * Shows the playing row through childAdapter in the coordinator's rows, the others through
	 * this adapter; nothing when childAdapter is not in the same coordinator.
	 */
	public void commit() {
		if (adapter == null || childAdapter.adapter != adapter)
			return;
		ArrayList<Long> ids = adapter.getItems();
		for (int i = 0; i < ids.size(); i++) {
			long id = ids.get(i);
			int owner = (int) (id >> 32), index = (int) id;
			if (owner == adapterId && index == playingIndex)
				ids.set(i, childAdapter.itemId(index));
			else if (owner == childAdapter.adapterId && index != playingIndex)
				ids.set(i, itemId(index));
		}
	}

	/** Empties the rows; stop also ends the clip playing. */
	public void reset(boolean stop) {
		items.clear();
		playingIndex = -1;
		if (stop && listener != null)
			listener.cancel();
	}

	/** Plays url for the row at position; another tap on the playing row pauses or resumes it. */
	public void play(String url, int position, View view) {
		if (listener == null || url == null)
			return;
		if (position != playingIndex) {
			playingIndex = position;
			playerViews.setViews(null, null, null, null);
			commit();
			notifyDataSetChanged();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
		listener.load(url, position, playerViews);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position == playingIndex ? 1 : 0;
	}
}

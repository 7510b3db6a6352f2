package com.telnevia.talk.util;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.adapter.BaseListAdapter;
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

	/** Plays url for the row at position; another tap on the playing row pauses or resumes it. */
	public void play(String url, int position, View view) {
		if (listener == null || url == null)
			return;
		if (position != playingIndex) {
			playingIndex = position;
			playerViews.setViews(null, null, null, null);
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

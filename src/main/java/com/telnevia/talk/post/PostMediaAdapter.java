/*
 * Binds a post's audio clips, one row per clip, each showing the clip's duration and a play
 * control. A tap starts the clip through the inherited play method. Only the row at playingIndex
 * gets the seek bar listener and is handed to playerViews with its loading, play and seek views.
 * While that row is active, dragging its bar seeks through ShareManager and progress updates show
 * the remaining time.
 */
package com.telnevia.talk.post;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.bean.topic.PostInfo;
import com.telnevia.talk.util.AudioListAdapter;
import com.telnevia.talk.util.DateFormatter;

import z.load.ImageRequest;
import z.load.ShareManager;
import app.frame.Analytics;

import java.util.ArrayList;

public class PostMediaAdapter extends AudioListAdapter<PostInfo.Content> {
	public PostMediaAdapter(ImageRequest listener) {
		this.listener = listener;
		items = new ArrayList<>();
	}

	@Override
	public View getView(int position, View view, ViewGroup group) {
		MediaHolder holder;
		if (view == null) {
			view = View.inflate(group.getContext(), R.layout.item_post_media, null);
			holder = new MediaHolder();
			holder.init(view);
		} else {
			holder = (MediaHolder) view.getTag();
		}
		// Binding first resets the duration text, so a recycled row no longer shows a previous
		// clip's remaining time.
		holder.bind(position);
		// The seek bar and play/loading icons are bound to the shared player views only for
		// the row at playingIndex.
		SeekBar bar = (SeekBar) view.findViewById(R.id.mSbar);
		if (position == playingIndex) {
			bar.setOnSeekBarChangeListener(holder);
			playerViews.setViews((ImageView) view.findViewById(R.id.mIvULoading), (ImageView) view.findViewById(R.id.mIvPlay), bar)
					.setResIds(R.drawable.icon_rank_pause, R.drawable.icon_rank_play);
		} else {
			// Clearing the listener stops a recycled view that used to be the playing row from
			// reporting progress for it.
			bar.setOnSeekBarChangeListener(null);
		}
		return view;
	}

	class MediaHolder implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
		private TextView timeView;
		private RelativeLayout playLayout;
		private int position;

		public void init(View view) {
			timeView = (TextView) view.findViewById(R.id.mTvUTime);
			playLayout = (RelativeLayout) view.findViewById(R.id.mRlplay);
			playLayout.setOnClickListener(this);
			view.setTag(this);
		}

		public void bind(int position) {
			// Stored so that onClick picks the clip this view currently shows, not the one it was
			// first built for.
			this.position = position;
			DateFormatter.setDuration(timeView, PostMediaAdapter.this.items.get(this.position).vTime);
		}

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.mRlplay: {
					Analytics.onEvent(PostDetailFragment.postTag, "\u5e16\u5b50\u97f3\u9891");
					PostInfo.Content content = PostMediaAdapter.this.items.get(position);
					// Clips with an empty value do not start playback.
					if (content != null && !TextUtils.isEmpty(content.value)) {
						PostMediaAdapter.this.play(content.value, position, view);
					}
					break;
				}
				default:
					break;
			}
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			// Reads the clip at playingIndex, not this holder's position, because only the playing
			// row carries this listener.
			PostInfo.Content content = PostMediaAdapter.this.items.get(PostMediaAdapter.this.playingIndex);
			if (content != null) {
				// Only a user drag seeks; other progress updates just refresh the text. For
				// example, vTime 120 at progress 25 of max 100 shows 120 - 30 = 90.
				if (fromUser) {
					ShareManager.getInstance().seekTo(progress);
				}
				// show the remaining time
				DateFormatter.setDuration(timeView, content.vTime - content.vTime * progress / bar.getMax());
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar bar) {}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {}
	}
}

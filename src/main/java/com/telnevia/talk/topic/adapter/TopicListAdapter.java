/*
 * Shows a list of topics, each row with title, description, answer count and an optional picture.
 * The adapter also acts as the list's item-click listener and opens a topic's detail page when a
 * row is clicked. Item ids are positions offset by 10000, and onItemClick removes that offset to
 * find the topic. Rows are reused through TopicItemHolder, which also trims the description so
 * that title and description share three lines.
 */
package com.telnevia.talk.topic.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.bean.topic.TopicInfo;
import com.telnevia.talk.post.TopicDetailFragment;
import com.telnevia.talk.post.TopicListFragment;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.talk51.afast.view.RecycleImageView;

import java.util.ArrayList;

import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.Closeables;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class TopicListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, Closeables {

	/**
	 * Null until setTopics receives a non-empty list; getCount treats null as zero rows.
	 */
	private ArrayList<TopicInfo> topics;

	private ActivityHost fragment;

	private DisplayImageOptions imageOptions;

	private Context context;

	private int imageWidth = 0;
	private int textWidth = 0;

	public TopicListAdapter(ActivityHost fragment) {
		// With a null host, no context, widths or image options are set up.
		if (fragment != null) {
			this.fragment = fragment;
			context = this.fragment.getActivity();
			imageWidth = AppHolder.screenWidth;
			textWidth = AppHolder.screenWidth - AppHolder.dpToPx(52.0F);
			imageWidth = imageWidth - AppHolder.dpToPx(8.0F);
			
			int radius = AppHolder.dpToPx(3.0F);
			// The 3 dp radius, converted to pixels, is passed for all four corners.
			imageOptions = ImageLoaderHelper.buildOptions(0, radius, radius, radius, radius);
		}
	}

	/**
	 * 设置话题集合
	 * @param list
	 */
	public void setTopics(ArrayList<TopicInfo> list) {
		// Null or empty lists are ignored, so an empty reload keeps the rows already shown.
		if (list != null && list.size() != 0) {
            topics = list;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return topics == null ? 0 : topics.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are offset by 10000 and onItemClick subtracts the offset, so position 3 gives id
		// 10003, which maps back to index 3.
		return 10000 + position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		TopicItemHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_topic, null);
			holder = new TopicItemHolder();
			holder.initViews(convertView);
		} else {
			holder = (TopicItemHolder) convertView.getTag();
		}
		holder.bind(topics.get(position));
		return convertView;
	}

	// == item
	class TopicItemHolder implements Runnable {

		private TextView titleText, descText, countText;
		private RecycleImageView postPic;

		public void initViews(View itemView) {
			itemView.setTag(this);
			titleText = (TextView) itemView.findViewById(R.id.mTvTitle);
			descText = (TextView) itemView.findViewById(R.id.mTvDesc);
			countText = (TextView) itemView.findViewById(R.id.mTvCount);
			postPic = (RecycleImageView) itemView.findViewById(R.id.mIvPostPic);
		}

		public void bind(TopicInfo item) {

			if (item != null) {
				titleText.setText(item.title);
				descText.setText(item.descriptionCn);
				countText.setText("已产生" + item.reviews + "个回答");
				// An empty picture URL hides the image; otherwise it is made visible again, since
				// a recycled row may have hidden it.
				if (TextUtils.isEmpty(item.lessonPic)) {
					postPic.setVisibility(View.GONE);
				} else {
					postPic.setVisibility(View.VISIBLE);
					postPic.init(item.lessonPic, imageOptions);
				}

				// The description's line limit depends on the title's line count, which is only
				// known after layout. run() is therefore posted, once directly and once through
				// the title view's queue, which runs after layout.
				fragment.sendMessage(ActivityHost.MSG_RUN, 0, this, 0);
				titleText.post(this);
			}
		}

		@Override
		public void run() {
			int lines = titleText.getLineCount();
			// A one-line title leaves two lines for the description, and a two-line title leaves
			// one.
			descText.setMaxLines(3 - lines);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Analytics.onEvent(TopicListFragment.statPage, "话题item");
		int index = (int) (id - 10000);
		// An id that falls outside the list once the offset is removed opens nothing.
		if (index >= 0 && index < topics.size()) {
			TopicInfo item = topics.get(index);
			// Passes the topic's topicId and title to the detail page.
			new ActivityHost.ActivityLauncher(fragment, new TopicDetailFragment()).put("topicId", item.topicId).put("title", item.title).start();
		}
	}
}

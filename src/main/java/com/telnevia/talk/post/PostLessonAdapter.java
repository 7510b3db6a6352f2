/*
 * Lists lessons attached to a post as rows of name, tip and picture, using a LessonHolder created
 * once per inflated row and reused through the view tag. Clicking the enter button or the lesson
 * area opens LessonDetailFragment for the lesson at the holder's current position.
 */
package com.telnevia.talk.post;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.Closeables;

import com.dashe.tallkk.R;
import com.telnevia.talk.bean.topic.PostInfo;
import com.telnevia.talk.home.LessonDetailFragment;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.talk51.afast.view.RecycleImageView;

import java.util.ArrayList;

import app.adapter.BaseListAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class PostLessonAdapter extends BaseListAdapter<PostInfo.Content> {

	private ActivityHost host;

	public PostLessonAdapter(ActivityHost host) {
		this.host = host;
		lessonImageOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_lesson_normal_small);
		items = new ArrayList<PostInfo.Content>();
	}

	public DisplayImageOptions lessonImageOptions = null;

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LessonHolder lessonHolder = null;
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(), R.layout.item_post_lesson, null);
			lessonHolder = new LessonHolder();
			lessonHolder.initViews(convertView);
		} else {
			lessonHolder = (LessonHolder) convertView.getTag();
		}
		lessonHolder.bind(position);
		return convertView;
	}

	/**
	 * Holds the row's views and the position from the latest bind, which the click handler uses to
	 * find the lesson.
	 */
	class LessonHolder implements View.OnClickListener {

		private int position;
		private TextView nameText;
		private TextView tipsText;
		private TextView enterButton;
		private RecycleImageView lessonImage;

		public void initViews(View itemView) {
			itemView.setTag(this);
			nameText = (TextView) itemView.findViewById(R.id.mTvLessonName);
			tipsText = (TextView) itemView.findViewById(R.id.mTvLessonTips);
			enterButton = (TextView) itemView.findViewById(R.id.mTvEnter);
			lessonImage = (RecycleImageView) itemView.findViewById(R.id.mIvLesson);

			// The enter button and the whole lesson area share this one handler, so either opens
			// the same lesson.
			enterButton.setOnClickListener(LessonHolder.this);
			Closeables.ViewHelper.setClickListener(itemView, R.id.mRlLesson, LessonHolder.this);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mTvEnter:
			// Both ids fall through to the same block.
			case R.id.mRlLesson:
			{
				PostInfo.Content lessonInfo = items.get(position);
				// Nothing opens, and no event is logged, when the item or host is null.
				if (lessonInfo != null && host != null) {
					Analytics.onEvent(PostDetailFragment.postTag, "\u53bb\u7ec3\u4e60");
					new ActivityHost.ActivityLauncher(host, new LessonDetailFragment())
					.put("lessonId", lessonInfo.value)
					.start();
				}
				break;
			}
			default:
				break;
			}
		}

		public void bind(int position) {
			this.position = position;
			PostInfo.Content data = items.get(position);
			// The picture is loaded with the shared lesson options, so a missing image shows the
			// small lesson placeholder.
			nameText.setText(data.lessonName);
			tipsText.setText(data.tipMsg);
			lessonImage.init(data.lessonPic, lessonImageOptions);
		}
	}
}

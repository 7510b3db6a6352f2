/*
 * Binds answer rows showing author, avatar, recording length, like and comment counts and a
 * relative date, reusing inflated rows through TopicViewHolder, which is kept as each row's tag.
 * Tapping a recording selects the row, which gives it its own view type, and starts playback
 * through the shared player under a key that combines sourceType and position. Tapping the like
 * area flips the like state and count locally at once, then sends the change to the server, whose
 * reply replaces the shown number. sourceType and the answer list are swapped together through
 * setSourceType.
 */
package com.telnevia.talk.topic.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.topic.TopicAnswer;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.profile.TeacherInfoFragment;
import com.telnevia.talk.util.AnimationHelper;
import com.telnevia.talk.util.DateFormatter;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.telnevia.talk.view.EllipsizeTextView;
import com.talk51.afast.view.RecycleImageView;

import java.util.ArrayList;

import app.frame.ActivityHost;
import app.frame.Analytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import z.load.ImageRequest;

public class TopicDetailAdapter extends BaseAdapter implements ParamKeys {

	/**
	 * One type for the selected row and one for all other rows.
	 */
	public static final int VIEW_TYPE_COUNT = 2;

	private Context context;
	public ImageRequest player;
	private ImageView voiceIcon, loadingIcon;
	private int selectedPosition;
	/**
	 * Starts at 1; it is packed into the top bits of each playback key.
	 */
	private int sourceType = 1;
	private ArrayList<TopicAnswer> answers = new ArrayList<TopicAnswer>();
	private DisplayImageOptions imageOptions = null;

	private DateFormatter dateFormatter;
	private ActivityHost fragment;

	private ImageRequest.Options voiceAnimation = new ImageRequest.Options().setResIds(R.drawable.animation_list_voice, R.drawable.anim_voice03);
	private float density;
	private String topicId;

	public TopicDetailAdapter(Context context, ImageRequest player, ActivityHost fragment) {
		this.context = context;
		this.player = player;
		this.fragment = fragment;
		dateFormatter = new DateFormatter();
		density = context.getResources().getDisplayMetrics().density;

		imageOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_nologin_person, R.drawable.bg_nologin_person, R.drawable.bg_nologin_person, 300);
	}

	/**
	 * Acts only when the type changes: it replaces the list if one is given, redraws and returns
	 * true. The same type returns false and leaves the list unchanged, even when a new list is
	 * passed.
	 */
	public boolean setSourceType(int sourceType, ArrayList<TopicAnswer> answers) {
		if (this.sourceType != sourceType) {
			this.sourceType = sourceType;
			if (answers != null) {
				this.answers = answers;
			}
			notifyDataSetChanged();
			return true;
		}
		return false;
	}

	public int getSourceType() {
		return sourceType;
	}

	/**
	 * A null list is ignored and the current rows stay.
	 */
	public void setAnswers(ArrayList<TopicAnswer> answers) {
		if (answers != null) {
			this.answers = answers;
			notifyDataSetChanged();
		}
	}

	public void setTopicId(String topicId) {
		this.topicId = topicId;
	}

	/**
	 * Holds one row's views and the answer and position last bound. It handles taps on the avatar,
	 * recording and like area, and it also receives the like request's reply.
	 */
	public class TopicViewHolder implements View.OnClickListener, RequestBuilder.RequestCallback, ApiCallback {

		private EllipsizeTextView nameText;
		private RecycleImageView avatar;
		private TextView timesText, dateText, praiseNumText, commentNumText;
		private ImageView praiseIcon, commentIcon;
		private RelativeLayout recordLayout;
		private LinearLayout praiseLayout, commentLayout;
		private TopicAnswer answer;
		private int position;
		private View divider;

		public void initViews(View itemView) {
			itemView.setTag(this);
			avatar = (RecycleImageView) itemView.findViewById(R.id.mIvPhoto);
			praiseIcon = (ImageView) itemView.findViewById(R.id.mIvPraise);
			commentIcon = (ImageView) itemView.findViewById(R.id.mIvCom);
			dateText = (TextView) itemView.findViewById(R.id.mTvDate);
			timesText = (TextView) itemView.findViewById(R.id.mTvTimes);
			praiseNumText = (TextView) itemView.findViewById(R.id.mTvPraiseNum);
			commentNumText = (TextView) itemView.findViewById(R.id.mTvComNum);
			nameText = (EllipsizeTextView) itemView.findViewById(R.id.mTvName);
			recordLayout = (RelativeLayout) itemView.findViewById(R.id.mRlRecord);
			praiseLayout = (LinearLayout) itemView.findViewById(R.id.mLlPraise);
			commentLayout = (LinearLayout) itemView.findViewById(R.id.mRlCom);
			divider = itemView.findViewById(R.id.mView);
			praiseLayout.setOnClickListener(this);
			recordLayout.setOnClickListener(this);
			avatar.setOnClickListener(this);

		}

		public void bind(int position, TopicAnswer answer) {
			this.answer = answer;
			this.position = position;
			nameText.setText(answer.authorNick);
			timesText.setText(answer.timeLength > 9 ? answer.timeLength + "''" : (answer.timeLength + "''  "));

			// A count of zero or less shows the label 赞 instead of a number.
			praiseNumText.setText(answer.likeNum <= 0 ? "赞" : +answer.likeNum + "");
			praiseIcon.setImageResource(answer.likeStatus ? R.drawable.icon_praise_press : R.drawable.icon_praise_normal);
			// The comment count is hidden when there are no comments, because a recycled row may
			// have shown one.
			if (answer.commentNum > 0) {
				commentNumText.setVisibility(View.VISIBLE);
				commentNumText.setText(answer.commentNum + "");
			} else {
				commentNumText.setVisibility(View.GONE);
			}
			avatar.init(answer.authorAvatar, imageOptions);

			dateFormatter.setRelativeTime(dateText, answer.upTime);

			// This uses the same length-to-margin mapping as the comment list: under 30 s gives 10
			// dp, over 60 s gives 137, and between them 10 + 4.23 × (s − 30), so 45 s gives 73
			// after truncation.
			int maxTime = 60;
			int minTime = 30;
			int maxWidth = 137;
			int minWidth = 10;
			int seconds = answer.timeLength;

			// 比例系数
			double scale = 4.23;
			int width = 0;

			if (seconds < minTime) {
				width = minWidth;
			} else if (seconds > maxTime) {
				width = maxWidth;
			} else {
				width =  (int)(minWidth + scale * (seconds - minTime));
			}

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) divider.getLayoutParams();
			// The dp value is scaled before the int cast, so a density of 2.75 multiplies by 2.75.
			params.leftMargin = (int) (width * density);
			divider.setLayoutParams(params);
		}

		@Override
		public void onClick(View view) {

			switch (view.getId()) {
			case R.id.mIvPhoto:
				new ActivityHost.ActivityLauncher(fragment, new TeacherInfoFragment()).put("id", answer.authorUid).start();
				break;

			case R.id.mRlRecord:
				Analytics.onEvent("tj_topic_detail", "用户录音");
				// Selecting a different row triggers a redraw so that its view type becomes 1.
				if (selectedPosition != position) {
					selectedPosition = position;
					notifyDataSetChanged();
				}
				// sourceType fills bit 24 and above and the position fills the low 24 bits, so
				// type 2 at row 5 gives 0x02000005; keys from different types stay distinct while
				// positions stay below 16,777,216.
				int key = (sourceType << 24) | position;
				player.load(answer.voiceUrl, key, voiceAnimation);
				break;
			case R.id.mLlPraise:
				Analytics.onEvent("tj_topic_detail", "赞");
				int number = 0;
				// number is the delta sent to the server: -1 to unlike and +1 to like, and the
				// icon animates between the two drawables to match.
				if (answer.likeStatus) {
					number = -1;
					AnimationHelper.switchImage(praiseIcon, R.drawable.icon_praise_press, R.drawable.icon_praise_normal);
				} else {
					number = 1;
					AnimationHelper.switchImage(praiseIcon, R.drawable.icon_praise_normal, R.drawable.icon_praise_press);
				}
				// Local state changes before the request is sent, so the row shows the tap at
				// once.
				answer.likeStatus = answer.likeStatus ? false : true;
				answer.likeNum += number;
				praiseNumText.setText(answer.likeNum <= 0 ? "赞" : +answer.likeNum + "");

				requestLike(number);

				break;

			default:
				break;
			}
		}

		@Override
		public boolean onResponse(String tag, ResponseData responseData) {
			// Only the label is updated from the reply's res.likeNumber. A missing value keeps the
			// local count, and "0" shows 赞.
			String likeNum = responseData.getString("res", "likeNumber");
			if (likeNum != null) {
				praiseNumText.setText(likeNum.equals("0") ? "赞" : likeNum);
			}
			return true;
		}

		private void requestLike(int number) {
			// Sends the +1 or -1 delta along with the answer's voiceKey; this holder is the
			// listener for the reply.
			new RequestBuilder().setUrl(ApiUrls.setMissionLikeDataV2Url).setListener(this).addParam("number", number).addParam("url", answer.voiceKey).send(null);
		}

	}

	@Override
	public int getCount() {
		// Treats a null list as zero rows.
		return answers != null ? answers.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions return null instead of throwing.
		return position > -1 && position < getCount() ? answers.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return selectedPosition == position ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TopicViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_topicinfo_topic, null);
			holder = new TopicViewHolder();

			// Only a freshly inflated row at the selected position supplies icons to the shared
			// voice animation.
			if (position == selectedPosition) {
				voiceIcon = (ImageView) convertView.findViewById(R.id.mIvVoice);
				loadingIcon = (ImageView) convertView.findViewById(R.id.mIvLoading);
				voiceAnimation.setViews(loadingIcon, voiceIcon);
			}

			holder.initViews(convertView);
		} else {
			holder = (TopicViewHolder) convertView.getTag();
		}

		holder.bind(position, answers.get(position));
		return convertView;
	}
}

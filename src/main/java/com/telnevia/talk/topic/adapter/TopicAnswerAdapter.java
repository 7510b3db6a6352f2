/*
 * Binds a list of comment rows, each with nickname, avatar, optional text and a relative date. A
 * row whose comment has a recording also gets a voice button, and its offset grows with the
 * recording's length. Rows are inflated once and reused through AnswerViewHolder, stored as the
 * row's tag, and getView rebinds the holder on every call. The selected row gets its own view
 * type, and tapping a recording selects that row before its voice URL goes to the shared player,
 * keyed by row position. selectedPosition and playingPosition are row indexes, so prepending
 * comments shifts both.
 */
package com.telnevia.talk.topic.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.topic.AnswerMain.CommentList;
import com.telnevia.talk.profile.TeacherInfoFragment;
import com.telnevia.talk.util.DateFormatter;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.telnevia.talk.view.EllipsizeTextView;
import com.talk51.afast.view.RecycleImageView;

import java.util.ArrayList;

import app.frame.ActivityHost;
import app.frame.Analytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import z.load.ImageRequest;

/**
 * @title 点评列表适配器
 */
public class TopicAnswerAdapter extends BaseAdapter implements ParamKeys {

	public ImageRequest player;
	/**
	 * Set only when a fresh row is inflated at the selected position; these views are then handed
	 * to voiceAnimation.
	 */
	private ImageView voiceIcon, loadingIcon;
	/**
	 * Index of the row whose recording was last tapped; it is 0 until a tap, so the first row
	 * starts as the selected view type.
	 */
	private int selectedPosition;

	private DateFormatter dateFormatter;
	private Context context;
	private ActivityHost fragment;
	private String topicId;

	/**
	 * One options object is shared by all rows: getView points it at the selected row's icons, and
	 * each load passes it to the player.
	 */
	private ImageRequest.Options voiceAnimation = new ImageRequest.Options().setResIds(R.drawable.animation_list_voice, R.drawable.anim_voice03);
	private DisplayImageOptions imageOptions = null;
	private float density;
	/**
	 * Starts empty so getCount works before setComments; setComments assigns the caller's list
	 * rather than copying it.
	 */
	private ArrayList<CommentList> comments = new ArrayList<CommentList>();

	public TopicAnswerAdapter(ActivityHost fragment, ImageRequest player) {
		this.context = fragment.getActivity();
		this.player = player;
		this.fragment = fragment;
		dateFormatter = new DateFormatter();
		density = context.getResources().getDisplayMetrics().density;

		imageOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_nologin_person, R.drawable.bg_nologin_person, R.drawable.bg_nologin_person, 300);
	}

	public void setComments(ArrayList<CommentList> comments) {
		if (comments != null) {
			this.comments = comments;
			notifyDataSetChanged();
		}
	}

	/**
	 * Inserts the new comments at the top, then shifts both stored indexes by the count so they
	 * still name the same comment: with 3 new rows, a selection at 2 becomes 5. A playingPosition
	 * of -1 stays -1.
	 */
	public void prependComments(ArrayList<CommentList> arrayList) {
		if (arrayList != null) {
			comments.addAll(0, arrayList);
			selectedPosition += arrayList.size();
			if (playingPosition >= 0) {
				playingPosition += arrayList.size();
			}
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	/**
	 * Set by getItem and consumed by removeSelectedComment; -1 means no row.
	 */
	private int playingPosition = -1;

	@Override
	public Object getItem(int position) {
		// getItemId returns the position itself, so index equals position; a negative index yields
		// null, and any other index is stored as playingPosition before the lookup.
		int index = (int) getItemId(position);
		if (index < 0) {
			return null;
		} else {
			playingPosition = index;
			return comments.get(index);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Giving the selected row type 1 keeps its recycled view apart from the other rows,
		// matching the two types declared below.
		return selectedPosition == position ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Holds one row's views plus the comment and position last bound, which onClick reads; it is
	 * also the click listener for the avatar and the recording area.
	 */
	public class AnswerViewHolder implements View.OnClickListener {

		private EllipsizeTextView nameText;
		private RecycleImageView avatar;
		private TextView timesText, commentText, dateText;
		private RelativeLayout recordLayout;
		private CommentList comment;
		private int position;
		private View divider;

		public void initViews(View itemView) {
			itemView.setTag(this);
			avatar = (RecycleImageView) itemView.findViewById(R.id.mIvPhoto);
			dateText = (TextView) itemView.findViewById(R.id.mTvDate);
			timesText = (TextView) itemView.findViewById(R.id.mTvTimes);
			commentText = (TextView) itemView.findViewById(R.id.mTvCom);
			nameText = (EllipsizeTextView) itemView.findViewById(R.id.mTvName);
			recordLayout = (RelativeLayout) itemView.findViewById(R.id.mRlRecord);
			divider = itemView.findViewById(R.id.mView);
			recordLayout.setOnClickListener(this);
			avatar.setOnClickListener(this);

		}

		public void bindComment(int position, CommentList comment) {
			this.comment = comment;
			this.position = position;
			nameText.setText(comment.reviewNick);

			if (comment.revTimeLength > 0) {
				recordLayout.setVisibility(View.VISIBLE);
				// Lengths of 9 seconds or less get two trailing spaces, so 5 shows as 5'' with
				// padding while 12 shows as 12''.
				timesText.setText(comment.revTimeLength > 9 ? comment.revTimeLength + "''" : (comment.revTimeLength + "''  "));
			} else {
				recordLayout.setVisibility(View.GONE);
			}

			// Visibility is reset first because a recycled view may come from a row where the text
			// was hidden.
			commentText.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(comment.revContent)) {
				// Type 2 prefixes the reply target, giving ＠nick：text; with no text it shows only
				// ＠nick, and any other type with no text hides the view.
				if (comment.revType == 2) {
					commentText.setText("＠" + comment.reviewedNick + "：" + comment.revContent);
				} else {
					commentText.setText(comment.revContent);
				}
			} else {
				if (comment.revType == 2) {
					commentText.setText("＠" + comment.reviewedNick);
				} else {
					commentText.setVisibility(View.GONE);
				}
			}

			avatar.init(comment.reviewAvatar, imageOptions);

			dateFormatter.setRelativeTime(dateText, comment.revTime);
			// The margin is recomputed on every bind because a recycled row keeps the previous
			// row's margin.
			updateVoiceMargin(divider, comment.revTimeLength);

		}

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.mIvPhoto:
				new ActivityHost.ActivityLauncher(fragment, new TeacherInfoFragment()).put("id", comment.reviewUid).start();
				break;

			case R.id.mRlRecord:
				Analytics.onEvent("tj_topic_comment", "用户录音");
				// Selecting a different row triggers a redraw, so its view type becomes 1 before
				// playback starts.
				if (selectedPosition != position) {
					selectedPosition = position;
					notifyDataSetChanged();
				}
				player.load(comment.revVoice, position, voiceAnimation);
				break;

			default:
				break;
			}
		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AnswerViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_topic_answerinfo, null);
			holder = new AnswerViewHolder();

			// Only a freshly inflated row at the selected position supplies icons to the shared
			// animation; reused views leave the last icons in place.
			if (position == selectedPosition) {
				voiceIcon = (ImageView) convertView.findViewById(R.id.mIvVoice);
				loadingIcon = (ImageView) convertView.findViewById(R.id.mIvLoading);
				voiceAnimation.setViews(loadingIcon, voiceIcon);
			}

			holder.initViews(convertView);
		} else {
			holder = (AnswerViewHolder) convertView.getTag();
		}
		holder.bindComment(position, comments.get(position));
		return convertView;
	}

	public void setTopicId(String topicId) {
		this.topicId = topicId;
	}

	public void removeSelectedComment() {
		// Removes the comment last fetched through getItem, then clears the index; -1 or an
		// out-of-range index does nothing.
		if (playingPosition >= 0 && playingPosition < comments.size()) {
			comments.remove(playingPosition);
			playingPosition = -1;
			notifyDataSetChanged();
		}
	}

	/**
	 * Maps a recording length in seconds to a left margin in dp, then in pixels. Under 30 s gives
	 * 10 and over 60 s gives 137. Between them it is 10 + 4.23 × (s − 30), so 40 s gives 52 and 60
	 * s gives 136 after truncation. The view's layout params must be RelativeLayout params, or the
	 * cast fails.
	 */
	public void updateVoiceMargin(View poser, int seconds) {

		int maxTime = 60;
		int minTime = 30;
		int maxWidth = 137;
		int minWidth = 10;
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

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) poser.getLayoutParams();
		// The dp value is scaled before the int cast, so a density of 2.75 multiplies by 2.75.
		params.leftMargin = (int) (width * density);
		poser.setLayoutParams(params);
	}
}

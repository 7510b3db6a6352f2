/*
 * Shows a post's replies as list rows. Each inflated row gets one CommentHolder, which is kept in
 * the row's tag and rebound to the current position by getView whenever the row is reused. Click
 * handlers read the comment at the holder's current position: the avatar opens the reviewer's
 * profile, the record area plays the voice reply, and the reply area passes the comment to the
 * host. A like is applied to the comment and the row at once and then sent to the server. The
 * callbacks later undo it or set the server's count, redrawing the row only if it still shows that
 * comment.
 */
package com.telnevia.talk.post;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.Closeables;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.topic.PostCommentList;
import com.telnevia.talk.cache.store.UserKeys;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.profile.TeacherInfoFragment;
import com.telnevia.talk.util.AnimationHelper;
import com.telnevia.talk.util.AudioListAdapter;
import com.telnevia.talk.util.DateFormatter;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.telnevia.talk.view.EllipsizeTextView;
import com.talk51.afast.view.RecycleImageView;

import java.util.ArrayList;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import z.load.ImageRequest;

/**
 * items and listener are assigned here but not declared, so they come from AudioListAdapter; items
 * must be filled before the list asks for rows.
 */
public class PostCommentAdapter extends AudioListAdapter<PostCommentList.PostCommet> implements ParamKeys, ApiCallback, Closeables {

	private ActivityHost host;

	/**
	 * pageLoader becomes the inherited listener. Avatars use the same no-login drawable for all
	 * three image states passed to buildOptions.
	 */
	public PostCommentAdapter(ActivityHost host, ImageRequest pageLoader) {
		this.listener = pageLoader;
		this.host = host;
		items = new ArrayList<PostCommentList.PostCommet>();
		avatarOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_nologin_person,
				R.drawable.bg_nologin_person, R.drawable.bg_nologin_person, 300);
		imageOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_lesson_normal_small);
		dateFormatter = new DateFormatter();
	}

	public DisplayImageOptions avatarOptions = null;
	public DisplayImageOptions imageOptions = null;
	private DateFormatter dateFormatter;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row builds its holder once; a recycled row takes it back from the tag. Either way,
		// bind runs, so reused rows never keep the previous position's data.
		CommentHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(), R.layout.item_post_answerinfo, null);
			holder = new CommentHolder();
			holder.initViews(convertView);
		} else {
			holder = (CommentHolder) convertView.getTag();
		}
		holder.bind(position);
		// The row at playingIndex, new or recycled, gets the voice animation placeholder set up
		if (position == playingIndex) {
			playerViews.setViews((ImageView) convertView.findViewById(R.id.mIvLoading),
					(ImageView) convertView.findViewById(R.id.mIvVoice))
					.setResIds(R.drawable.animation_list_voice, R.drawable.anim_voice03);
		}
		return convertView;
	}

	class CommentHolder implements View.OnClickListener, RequestBuilder.RequestListener2 {
		private View itemView;
		private ImageView praiseIcon;
		private ImageView commentIcon;
		private ImageView voiceIcon;
		private RecycleImageView picture;
		private RecycleImageView avatar;
		private TextView dateText;
		private TextView durationText;
		private TextView contentText;
		private TextView praiseCountText;
		private EllipsizeTextView nameText;
		private RelativeLayout recordLayout;
		private LinearLayout commentLayout;
		private LinearLayout praiseLayout;
		private View divider;
		/**
		 * Set by every bind, so click handlers act on whatever comment the row shows when it is
		 * clicked, not on the one it first showed.
		 */
		private int position;
		// the comment whose like request is in flight; the row may show another one by then
		private PostCommentList.PostCommet likeItem;
		/**
		 * 1 when the pending request likes the comment and 0 when it unlikes it; onRequestError
		 * reads it to reverse the count.
		 */
		private int likeType;

		public void initViews(View itemView) {
			this.itemView = itemView;
			// getView reads this tag back when the row is recycled
			itemView.setTag(this);
			avatar = (RecycleImageView) itemView.findViewById(R.id.mIvPhoto);
			praiseIcon = (ImageView) itemView.findViewById(R.id.mIvPraise);
			commentIcon = (ImageView) itemView.findViewById(R.id.mIvCom);
			picture = (RecycleImageView) itemView.findViewById(R.id.mIvPic);
			dateText = (TextView) itemView.findViewById(R.id.mTvDate);
			durationText = (TextView) itemView.findViewById(R.id.mTvTimes);
			contentText = (TextView) itemView.findViewById(R.id.mTvCom);
			praiseCountText = (TextView) itemView.findViewById(R.id.mTvPraiseNum);
			nameText = (EllipsizeTextView) itemView.findViewById(R.id.mTvName);
			recordLayout = (RelativeLayout) itemView.findViewById(R.id.mRlRecord);
			praiseLayout = (LinearLayout) itemView.findViewById(R.id.mLlPraise);
			commentLayout = (LinearLayout) itemView.findViewById(R.id.mRlCom);
			divider = itemView.findViewById(R.id.mView);

			commentLayout.setOnClickListener(this);
			praiseLayout.setOnClickListener(this);
			recordLayout.setOnClickListener(this);
			avatar.setOnClickListener(this);

		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mIvPhoto:
				Analytics.onEvent(PostDetailFragment.postTag, "\u56de\u590d\u5934\u50cf");
				new ActivityHost.ActivityLauncher(PostCommentAdapter.this.host, new TeacherInfoFragment())
						.put("id", items.get(position).reviewUid).start();
				break;
			case R.id.mRlRecord:
				Analytics.onEvent(PostDetailFragment.postTag, "\u56de\u590d\u97f3\u9891");
				// The row position and clicked view go to the inherited play along with the voice
				// URL.
				play(items.get(position).revVoice, position, v);
				break;
			case R.id.mRlCom:
				Analytics.onEvent(PostDetailFragment.postTag, "\u56de\u590d\u8bc4\u8bba\u6309\u94ae");
				// The comment object is the message payload; both int arguments are 0.
				PostCommentAdapter.this.host.sendMessage(6808, 0, items.get(position), 0);
				break;
			case R.id.mLlPraise:
				Analytics.onEvent(PostDetailFragment.postTag, "\u56de\u590d\u8d5e");
				// The UI and the model change before the server answers. For example, a liked
				// comment with likeNum 3 gets flag -1, turns unliked with 2, shows "2" and sends
				// type 0. If the count reaches 0, the fixed label is shown instead of a number.
				int flag = 0;
				PostCommentList.PostCommet postCommet = items.get(position);
				if (postCommet.likeStatus) {
					flag = -1;
					AnimationHelper.switchImage(praiseIcon, R.drawable.icon_praise_press, R.drawable.icon_praise_normal);
				} else {
					flag = 1;
					AnimationHelper.switchImage(praiseIcon, R.drawable.icon_praise_normal, R.drawable.icon_praise_press);
				}
				postCommet.likeStatus = !postCommet.likeStatus;
				postCommet.likeNum += flag;
				praiseCountText.setText(postCommet.likeNum > 0 ? (postCommet.likeNum + "") : "\u8d5e");
				// flag -1 maps to type 0 (unlike) and flag 1 to type 1 (like).
				sendLike(flag == -1 ? 0 : 1);
				break;
			default:
				break;
			}
		}

		private void sendLike(int type) {
			// Captured before sending because the row may be rebound to another position before
			// the callback arrives.
			likeItem = items.get(position);
			likeType = type;
			new RequestBuilder()//
					.setUrl(ApiUrls.setCommentLikeUrl)//
					.setListener(this)//
					.addParam("commentId", items.get(position).commentId)//
					.addParam("like", type)//
					.send((Object) null);
		}

		private boolean isShowing(PostCommentList.PostCommet item) {
			// Identity comparison: true only while this row is still bound to that same comment
			// object. The size check guards against a list that shrank meanwhile.
			return position < items.size() && items.get(position) == item;
		}

		public void bind(int position) {

			host.log(items.size() + "update<<<<<" + position);

			this.position = position;
			PostCommentList.PostCommet data = items.get(position);
			nameText.setText(data.reviewNick);
			// Only values 1 and 2 set the VIP icon; any other value leaves whatever visibility the
			// recycled row last had.
			if (data.isOfficial == 1) {
				Closeables.ViewHelper.setVisibility(itemView, R.id.mIvVIP, View.GONE);
			} else if (data.isOfficial == 2) {
				Closeables.ViewHelper.setVisibility(itemView, R.id.mIvVIP, View.VISIBLE);
			}
			praiseCountText.setText(data.likeNum <= 0 ? "\u8d5e" : (data.likeNum + ""));
			praiseIcon.setImageResource(data.likeStatus ? R.drawable.icon_praise_press
					: R.drawable.icon_praise_normal);

			// No reply button on the current user's own comments
			if (data.reviewUid.equals(UserKeys.UserSession.getUserId())) {
				commentLayout.setVisibility(View.GONE);
			} else {
				commentLayout.setVisibility(View.VISIBLE);
			}

			if (data.revTimeLength > 0) {
				recordLayout.setVisibility(View.VISIBLE);
				// Single-digit durations get two trailing spaces: 5 shows as "5''  ", 12 as
				// "12''". Zero or negative hides the record area.
				durationText.setText(data.revTimeLength > 9 ? (data.revTimeLength + "''") : (data.revTimeLength + "''  "));
			} else {
				recordLayout.setVisibility(View.GONE);
			}

			// Reset first because a recycled row may have been hidden by an earlier bind.
			contentText.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(data.revContent)) {
				// For revType 2, the reviewed user's nickname is prefixed; with empty content,
				// only that prefix remains. Other types with empty content hide the text.
				if (data.revType == 2) {
					contentText.setText("\uff20" + data.reviewedNick + "\uff1a" + data.revContent);
				} else {
					contentText.setText(data.revContent);
				}
			} else {
				if (data.revType == 2) {
					contentText.setText("\uff20" + data.reviewedNick);
				} else {
					contentText.setVisibility(View.GONE);
				}
			}

			if (!TextUtils.isEmpty(data.revImg)) {
				picture.setVisibility(View.VISIBLE);
				picture.init(data.revImg, PostCommentAdapter.this.imageOptions);
				// The image view's tag is set to its URL after init starts the load.
				picture.setTag(data.revImg);
			} else {
				picture.setVisibility(View.GONE);
			}

			avatar.init(data.reviewAvatar, avatarOptions);
			dateFormatter.setRelativeTime(dateText, data.revTime);
			setDividerMargin(divider, data.revTimeLength);

		}

		// Moves the divider along with the length of the voice reply
		public void setDividerMargin(View view, int time) {
			// Below 30 the margin is 10 dp and above 60 it is 137. In between it is linear: 40
			// gives 10 + 10 × 4.23 = 52.3, which truncates to 52, and 60 gives 136.
			int margin = 0;
			if (time < 30) {
				margin = 10;
			} else if (time > 60) {
				margin = 137;
			} else {
				margin = (int) (10 + ((time - 30) * 4.23));
			}
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
			// The margin is computed in dp and converted to pixels before being applied.
			lp.leftMargin = Closeables.AppHolder.dpToPx(margin);
			view.setLayoutParams(lp);
		}

		@Override
		public void onRequestError(int what, int httpCode, String reasonPhrase, Throwable cause) {
			// Undoes the optimistic change on the remembered comment: type 1 had added one, so one
			// is subtracted, and type 0 gets one added back. The row is redrawn only if it still
			// shows that comment; otherwise the next bind picks up the restored values.
			likeItem.likeStatus = !likeItem.likeStatus;
			likeItem.likeNum -= likeType == 1 ? 1 : -1;
			if (isShowing(likeItem)) {
				bind(position);
			}
		}

		@Override
		public boolean onResponse(String url, ResponseData response) {
			// Reads likeNumber under res. If it is absent, the optimistic count stays. A
			// non-numeric value leaves likeNum unchanged but is still shown, and "0" shows the
			// fixed label.
			String likeNumber = response.getString("res", "likeNumber");
			if (likeNumber != null) {
				try {
					likeItem.likeNum = Integer.parseInt(likeNumber);
				} catch (NumberFormatException e) {
				}
				if (isShowing(likeItem)) {
					praiseCountText.setText(likeNumber.equals("0") ? "\u8d5e" : likeNumber);
				}
			}
			return true;
		}

	}
}

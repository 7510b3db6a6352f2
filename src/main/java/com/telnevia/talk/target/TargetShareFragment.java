/*
 * Shows a share card for the current user: avatar, name, today's study minutes against the goal,
 * total study days and a ring progress drawable. All of it is read from the session's StudyTarget
 * and user when the view is first created. Tapping a share icon builds a message with the day
 * count and a random slogan. It then captures the card as a bitmap and hands both to the share
 * builder for the chosen platform, and logs an analytics event labelled by shareMode.
 */
package com.telnevia.talk.target;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.FontHelper;
import com.telnevia.talk.bean.acc.UserBean;
import com.telnevia.talk.cache.store.UserKeys.UserSession;
import com.telnevia.talk.drawable.RingProgressDrawable;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.telnevia.talk.util.ScreenCapture;
import com.talk51.afast.view.RecycleImageView;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Random;

import app.frame.Analytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class TargetShareFragment extends BaseTitleFragment implements View.OnClickListener {
	public static final int DISPLAY_DURATION = 3 * 1900;
	private static final String TRACK_EVENT_SHARE = "tj_target_share";

	/**
	 * shareTo appends one of these at random to each share message.
	 */
	public static final String[] shareTexts = new String[] { "拿金币拿到手软，摇身变富翁！", "正能量满满的，调整姿势明天接着战！", "快点跟上我的脚步，一起来学习吧！", "强迫症发作，不学不开森，学完就精神抖擞！", "悄悄告诉你，其实学霸君觉得还可以更多！",
			"口语能力爆表，根本停不下来！", };

	public DisplayImageOptions imageOptions;

	private LinearLayout rootLayout;
	private LinearLayout shareLayout;
	private RecycleImageView photoView;
	private TextView nameView;
	private TextView tagTimeView;
	private TextView totalTimeView;
	private TextView countDaysView;
	private ImageView progressView;
	private TextView qrView;

	private UserBean user;
	private StudyTarget studyTarget;
	
	/** 模式 ，1：每日目标分享，其他： 累计学习分享 */
	public int shareMode ;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView is kept across calls, so the views are inflated and bound only once; later
		// calls return the same view without refreshing the data.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_tagshare, container, false);
			imageOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_nologin_person, R.drawable.bg_nologin_person, R.drawable.bg_nologin_person, 300);
			initViews();
			bindData();
			setTitleText("目标分享");
		}
		return rootView;
	}

	private void initViews() {
		photoView = findView(R.id.mIvPhoto);
		nameView = findView(R.id.mTvName);
		tagTimeView = findView(R.id.mTvTagTime);
		totalTimeView = findView(R.id.mTvTagAllTime);
		countDaysView = findView(R.id.mTvCountDays);
		progressView = findView(R.id.mIvPb);
		shareLayout = findView(R.id.mLlShare);
		rootLayout = findView(R.id.mLlRoot);
		qrView = findView(R.id.mTvQr);
		FontHelper.applyFont(tagTimeView);
		FontHelper.applyFont(totalTimeView);
		FontHelper.applyFont(countDaysView);
	}

	private void bindData() {
		studyTarget = UserSession.getStudyData();
		user = UserSession.getUser();
		
		photoView.init(user.avatar, imageOptions);
		this.nameView.setText(user.nickName);

		int times, goal;
		times = studyTarget.times / 60;
		goal = studyTarget.target / 60;
		// Minutes are truncated and then capped at the goal. Example: 420 s against a 300 s target
		// gives 7, capped to 5, while 299 s shows 4.
		times = times > goal ? goal : times;
		this.tagTimeView.setText(String.valueOf(times));
		this.totalTimeView.setText(goal + "分钟");
		this.countDaysView.setText(String.valueOf(studyTarget.totalDays));

		RingProgressDrawable ringDrawable = new RingProgressDrawable(progressView.getContext(), 0xFF54C093, 0xFFCCEF8D, 0.0714285714f);
		progressView.setImageDrawable(ringDrawable);
		// 进度按秒计算，达到目标时为满环
		float progress = studyTarget.times < studyTarget.target ? (float) studyTarget.times / studyTarget.target : 1.0f;
		ringDrawable.setProgress(progress, 1000);
	}

	@Override
	public void onClick(View v) {
		// mFl closes the fragment. Each of the four share icons logs the same event, labelled as a
		// daily-goal share when shareMode is 1 and as a cumulative share otherwise.
		switch (v.getId()) {
		case R.id.mFl:
			close(true);
			break;
		case R.id.mIvWx:
			shareTo(SHARE_MEDIA.WEIXIN);
			Analytics.onEvent(TRACK_EVENT_SHARE, shareMode==1? "每日目标-分享" :"已累计学习-分享");
			break;
		case R.id.mIvWxq:
			shareTo(SHARE_MEDIA.WEIXIN_CIRCLE);
			Analytics.onEvent(TRACK_EVENT_SHARE, shareMode==1? "每日目标-分享":"已累计学习-分享");
			break;
		case R.id.mIvWb:
			shareTo(SHARE_MEDIA.SINA);
			Analytics.onEvent(TRACK_EVENT_SHARE, shareMode==1? "每日目标-分享":"已累计学习-分享");
			break;
		case R.id.mIvqq:
			shareTo(SHARE_MEDIA.QQ);
			Analytics.onEvent(TRACK_EVENT_SHARE, shareMode==1? "每日目标-分享":"已累计学习-分享");
			break;
		}
	}

	private void shareTo(SHARE_MEDIA shareMedia) {
		StringBuilder content = new StringBuilder(64);
		// The text always says today's goal is complete and gives totalDays, whatever the
		// shareMode; the slogan is picked uniformly from shareTexts.
		content.append("我完成今天的学习目标啦，累计学习了" + studyTarget.totalDays + "天 。")
				.append(shareTexts[new Random().nextInt(shareTexts.length)]);
		// 截图时隐藏分享按钮、显示二维码
		shareLayout.setVisibility(View.INVISIBLE);
		qrView.setVisibility(View.VISIBLE);
		// The capture runs between the visibility changes, so the image shows the QR text and not
		// the share buttons, and the screen is restored before sharing.
		Bitmap bitmap = ScreenCapture.capture(rootLayout);
		shareLayout.setVisibility(View.VISIBLE);
		qrView.setVisibility(View.INVISIBLE);
		// 分享
		shareBuilder(2).setText(content.toString()).setImage(bitmap).share(shareMedia);
	}
}

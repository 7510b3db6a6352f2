/*
 * Drives the screen for one foreign-teacher challenge: it reads the challenge id from the fragment
 * arguments, shows any cached copy's data only after a detail request returns, and then reveals
 * panels that depend on the mission status. From the recording panel the user can record an answer
 * into a per-challenge cache file, play it back, re-record, and confirm an upload. After that the
 * panels show their own answer, the teacher's scored review, and share and rate actions. The flags
 * recording, playing, canPlay and hasRecord are shared between the click handler, the animation
 * callbacks and the playback status callback, and they decide which taps take effect. Network
 * replies come back through onResponse and onRequestError and are told apart by request id.
 */
package com.telnevia.talk.home;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.acc.UserBean;
import com.telnevia.talk.bean.lesson.SpeciaInfoRep;
import com.telnevia.talk.bean.lesson.SpecialDemo;
import com.telnevia.talk.bean.lesson.SpecialInfoBean;
import com.telnevia.talk.cache.store.MyLessonCache;
import com.telnevia.talk.cache.store.SpecialCache;
import com.telnevia.talk.cache.store.UserKeys;
import com.telnevia.talk.core.AppCore;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.listen.ListenReceiver;
import com.telnevia.talk.util.DateFormatter;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.telnevia.talk.view.RoundProgressBar;
import com.telnevia.talk.view.WaveDrawable;
import com.talk51.afast.log.Logger;
import app.util.HashUtils;
import com.talk51.afast.view.RecycleImageView;

import java.io.File;
import java.util.ArrayList;

import z.load.LoadConstants.Listener;
import z.load.ImageRequest;
import z.load.ShareManager;
import app.database.RemoteDb;
import app.frame.Analytics;
import app.frame.AudioFocusManager;
import app.frame.AudioFocusManager.RecordCallback;
import app.frame.ClickGuard;
import app.frame.Closeables;
import app.frame.ActivityHost.ActivityLauncher;

/**
 * 外教课
 * 
 */
@SuppressWarnings("deprecation")
public class SpecialLessonFragment extends BaseTitleFragment implements
		Animation.AnimationListener, ParamKeys,
		RequestBuilder.RequestListener2, ApiCallback, Listener {


	/**
	 * Event id dispatched in onEvent to close the ACTION_FINISH dialog; it is a literal, not
	 * derived from REQUEST_BASE.
	 */
	private static final int EVENT_ANSWER_READY = 2602;
	
	private static final int ACTION_CANCEL = 301;
	private static final int ACTION_RESET = 302;
	private static final int ACTION_FINISH = 303;

	/**
	 * Base for the dialog, event and request ids below, e.g. DIALOG_RE_RECORD = 2600 + 16 = 2616
	 * and EVENT_SUBMIT_DONE = 2603.
	 */
	public static final int REQUEST_BASE = 2600;

	/**
	 * A single dialog id is used both for the submit confirmation and for the re-record
	 * confirmation; showReRecordDialog swaps its text and button tag.
	 */
	private static final int DIALOG_RE_RECORD = REQUEST_BASE + 16;
	/**
	 * Request ids that onResponse and onRequestError switch on; they lie outside the 2600 range,
	 * so they cannot clash with the event ids.
	 */
	private static final int REQUEST_SPECIAL_DETAIL = 1700;
	private static final int REQUEST_UPLOAD_RECORD = 1701;

	public static final int EVENT_SUBMIT_DONE = REQUEST_BASE + 3;

	public static final int EVENT_RATE_DONE = REQUEST_BASE + 4;

	private static final int REQUEST_SUBMIT_LESSON = REQUEST_BASE + 1;
	public int requestCode = REQUEST_BASE;

	public static String LOG_TAG = "tj_special";
	public static final String KEY_SPECIAL_ID = "specialId";

	private ImageView sendIcon, playIcon, reRecordIcon, sampleIcon,
			sampleLoadingIcon, teacherVoiceIcon, teacherLoadingIcon,
			myLoadingIcon, myVoiceIcon;
	private TextView titleEn, titleCn, userCountText,
			myNickText, timesText, recTimeText, submitText, sendText,
			answerPointText, correctText, vocabularyText, pronunciationText,
			teacherTimesText;
	TextView answerStatusText, recText;
	private View rightLine, leftLine;
	private RecycleImageView photo, teacherRecordAvatar, myRecordAvatar;
	private RoundProgressBar playProgress, sampleProgress;
	private ProgressBar starsBar;
	private RecycleImageView[] hotAvatars;

	LinearLayout timerLayout;
	TextView timerText;

	private String subtitle;
	private SpecialInfoBean specialInfo;
	private UserBean user;
	private String specialId;
	private boolean inited;
	private DateFormatter timeFormatter;
	private View reRecordDialogView;
	/**
	 * Local audio file for this challenge, named from the MD5 of specialId plus ".aac", so each
	 * challenge keeps its own recording across visits.
	 */
	File recordFile;
	/**
	 * Volume-wave backgrounds for the two lines beside the send button; they exist only when
	 * fillData took status 2 or 6, which is why stopRecording checks for null.
	 */
	WaveDrawable leftBackground, rightBackground;
	public DisplayImageOptions imageOptions;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// rootView is kept between calls, so view lookup, data setup and the detail request happen
		// only on the first creation.
		if (null == rootView) {
			Analytics.onEvent(LOG_TAG, "进入");
			rootView = inflater.inflate(R.layout.activity_lesson_special_all, null);
			setPageName("外教关卡页面");
			setTitles("返回", "外教挑战", null);
			initViews();
			initData();
		}
		return rootView;

	}

	public void initViews() {
		titleEn = (TextView) findView(R.id.mTvTitleEn);
		titleCn = (TextView) findView(R.id.mTvTitleCn);
		userCountText = (TextView) findView(R.id.mTvUserCount);
		answerStatusText = (TextView) findView(R.id.mTvAnswerStatus);
		recText = (TextView) findView(R.id.mTvRec);

		photo = (RecycleImageView) findView(R.id.mIvPhoto);
		myRecordAvatar = (RecycleImageView) findView(R.id.mIvMyRec);
		timesText = (TextView) findView(R.id.mTvTimes);
		recTimeText = (TextView) findView(R.id.mTvRecTime);
		myNickText = (TextView) findView(R.id.mTvMyNick);
		submitText = (TextView) findView(R.id.mTvSubmit);

		sendIcon = (ImageView) findView(R.id.mIvSend);
		sendText = (TextView) findView(R.id.mTvSend);

		playIcon = (ImageView) findView(R.id.mIvPlay);
		reRecordIcon = (ImageView) findView(R.id.mIvReRec);
		playProgress = (RoundProgressBar) findView(R.id.mRpPlay);

		sampleIcon = (ImageView) findView(R.id.mIvSample);
		sampleLoadingIcon = (ImageView) findView(R.id.mIvSampleLoading);
		sampleProgress = (RoundProgressBar) findView(R.id.mRpSample);

		starsBar = (ProgressBar) findView(R.id.mProStars);
		answerPointText = (TextView) findView(R.id.mTvAswerPoint);
		teacherTimesText = (TextView) findView(R.id.mTvTimesTea);

		teacherVoiceIcon = (ImageView) findView(R.id.mIvVoiceTea);
		teacherLoadingIcon = (ImageView) findView(R.id.mIvLoadingTea);

		myLoadingIcon = (ImageView) findView(R.id.mIvLoading);
		myVoiceIcon = (ImageView) findView(R.id.mIvVoice);

		correctText = (TextView) findView(R.id.mTvCorrect);
		vocabularyText = (TextView) findView(R.id.mTvVocabulary);
		pronunciationText = (TextView) findView(R.id.mTvPron);

		teacherRecordAvatar = (RecycleImageView) findView(R.id.mIvTeaRec);

		timerLayout = (LinearLayout) findView(R.id.mLlLTimer);
		timerText = (TextView) findView(R.id.mTvTimer);
	}

	/**
	 * Must run after initViews because requestDetail's reply calls fillData, which writes into the
	 * looked-up views. Without a specialId argument no request is sent and the screen stays empty.
	 */
	public void initData() {
		initSubscription();
		timeFormatter = new DateFormatter();
		user = UserKeys.UserSession.getUser();
		inited = true;
		Bundle ex = getArguments();
		if (null != ex) {
			specialId = ex.getString(KEY_SPECIAL_ID);
			if (null != specialId) {
				// The cached copy is kept so that saveSpecialInfo can merge server data into it;
				// it is not displayed here.
				specialInfo = SpecialCache.getSpecial(specialId,false);
				recordFile = AppCore.getCacheFile(HashUtils.md5(specialId) + ".aac");
				// The same drawable is used while loading, for an empty URI and on failure, so
				// avatars always show the placeholder until a real image arrives.
				buildImageOptions(R.drawable.bg_nologin_person,
						R.drawable.bg_nologin_person,
						R.drawable.bg_nologin_person);
				requestDetail();
			}
		}

	}

	private void fillData() {
		if (null != specialInfo) {
			Closeables.ViewHelper.setVisibility(rootView, R.id.mLlAnswer, View.VISIBLE);
			titleEn.setText(specialInfo.enDesc);
			titleCn.setText(specialInfo.cnDesc);
			photo.init(specialInfo.defaultTeacherAvatar, imageOptions);
			ArrayList<SpecialDemo.HighVoices> highScores = specialInfo.highScores;
			// The hot strip needs more than five entries because the loop below reads exactly the
			// first six; with five or fewer entries the strip stays hidden.
			if (null != highScores && highScores.size() > 5) {
				Closeables.ViewHelper.setVisibility(rootView, R.id.mRlHot, View.VISIBLE);
				Closeables.ViewHelper.setVisibility(rootView, R.id.line1, View.VISIBLE);
				hotAvatars = new RecycleImageView[6];
				hotAvatars[0] = (RecycleImageView) findView(R.id.mIvHot1);
				hotAvatars[1] = (RecycleImageView) findView(R.id.mIvHot2);
				hotAvatars[2] = (RecycleImageView) findView(R.id.mIvHot3);
				hotAvatars[3] = (RecycleImageView) findView(R.id.mIvHot4);
				hotAvatars[4] = (RecycleImageView) findView(R.id.mIvHot5);
				hotAvatars[5] = (RecycleImageView) findView(R.id.mIvHot6);
				for (int i = 0; i < hotAvatars.length; i++) {
					hotAvatars[i]
							.init(highScores.get(i).avatar, imageOptions);

				}
				userCountText.setText(specialInfo.reviews + "人参与");
			}
			// This local name hides the user field (the logged-in UserBean); here it is the
			// per-challenge record sent by the server.
			SpecialInfoBean.UserSpecialInfo user = specialInfo.user;

			// The status comes from the response's unlockStatus (copied in onResponse) or is set
			// to 7 after a successful upload. Only 2, 3, 4, 6 and 7 reveal a panel, and any other
			// value leaves just the answer area visible.
			switch (specialInfo.specialMissionStatus) {
			case 2:// show the recording panel
			case 6:
				leftLine = findView(R.id.mIvLeft);
				rightLine = findView(R.id.mIvRight);
				leftBackground = new WaveDrawable();
				rightBackground = new WaveDrawable();

				// Each line gets its own WaveDrawable so stopRecording can reset both of them.
				leftLine.setBackgroundDrawable(leftBackground);
				rightLine.setBackgroundDrawable(rightBackground);

				Closeables.ViewHelper.setVisibility(rootView, R.id.mRlRec, View.VISIBLE);
				answerStatusText.setText("外教正等待您的回复...");

				break;
			case 3:// show my answer, waiting for the teacher's reply
				// Status 3: the answer is already submitted, so the submit button is disabled and
				// styled with a waiting message.
				showMyRecord(user);
				submitText.setText("正在等待外教回复...");
				submitText.setSelected(true);
				submitText.setEnabled(false);
				break;
			case 4:// show the teacher's review and my answer
				showTeacherReview(user);
				showMyRecord(user);
				// The rate button is shown only while the user has not yet rated the teacher;
				// EVENT_RATE_DONE hides it after rating.
				Closeables.ViewHelper.setVisibility(rootView, R.id.mTvRate,
						specialInfo.hasRemarkedTeacher ? View.GONE
								: View.VISIBLE);
				break;
			case 7:
				showMyRecord(user);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Reveals the replay and share areas, hides the submit button, and fills the star bar, score
	 * and the three review texts from the server record; with a null record only the visibility
	 * changes happen.
	 */
	private void showTeacherReview(SpecialInfoBean.UserSpecialInfo user) {

		Closeables.ViewHelper.setVisibility(rootView, R.id.mRlReplay, View.VISIBLE);
		Closeables.ViewHelper.setVisibility(rootView, R.id.mLlShare, View.VISIBLE);
		submitText.setVisibility(View.GONE);

		if (user != null) {
			// Score-to-star mapping, the same as in saveSpecialInfo: above 99 gives 5, above 89
			// gives 4, above 79 gives 3, above 69 gives 2, above 49 gives 1, otherwise 0. For
			// example, a score of 85 passes the >79 test and shows 3 stars, and 50 shows 1.
			int curStar = 0;
			if (user.score > 99) {
				curStar = 5;
			} else if (user.score > 89) {
				curStar = 4;
			} else if (user.score > 79) {
				curStar = 3;
			} else if (user.score > 69) {
				curStar = 2;
			} else if (user.score > 49) {
				curStar = 1;
			}
			starsBar.setProgress(curStar);
			answerPointText.setText(user.score + "");
			teacherTimesText.setText(user.revTimeLength + "''");
			teacherRecordAvatar.init(user.teacherAvatar, imageOptions);
			correctText.setText("语法/句型结构：" + user.revCorrect);
			vocabularyText.setText("词汇/表达：" + user.revVocabulary);
			pronunciationText.setText("发音：" + user.revPronunciation);

		}

	}

	/**
	 * Avatar and nickname come from the session user (this.user), while duration and upload time
	 * come from the per-challenge record, which may be null.
	 */
	private void showMyRecord(SpecialInfoBean.UserSpecialInfo user) {
		Closeables.ViewHelper.setVisibility(rootView, R.id.mRlMyRec, View.VISIBLE);
		answerStatusText.setText("我的回答(已发布)");
		submitText.setVisibility(View.VISIBLE);
		myRecordAvatar.init(this.user.avatar, imageOptions);
		myNickText.setText(this.user.nickName);
		if (user != null) {
			timesText.setText(user.timeLength + "''");
			// Shows the upload time relative to now through the shared DateFormatter.
			timeFormatter.setRelativeTime(recTimeText, user.upTime);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * True between starting and stopping a recording; while it is set, the hot, keyword, sample,
	 * example and cancel taps are ignored.
	 */
	boolean recording = false;
	private boolean enabled = true;
	private ClickGuard guard = new ClickGuard();

	@Override
	public void onClick(View v) {
		// ClickGuard drops taps that come too soon after the previous one, so a double tap cannot
		// start two recordings or two uploads.
		if (!guard.isFastClick()) {
			switch (v.getId()) {
			case R.id.left:
				// Recording is stopped before closing so the recorder does not keep writing after
				// the page is gone.
				AudioFocusManager.stopRecord();
				close(true);
				return;
			case R.id.mTvSubmit:
				Analytics.onEvent(LOG_TAG, "外教点评");
				// Registered before launching the review page so that EVENT_SUBMIT_DONE can switch
				// the submit button to the waiting state.
				registerEvent(EVENT_SUBMIT_DONE);
				if (null != specialInfo) {
					new ActivityLauncher(this, new SpecialReviewFragment()).put(
							"data", specialInfo).start();
				}
				return;
			case R.id.mTvShare:
				if (specialInfo != null) {

					Analytics.onEvent(LOG_TAG, "分享");
					Bitmap bitmap = BitmapFactory.decodeResource(
							this.getResources(), R.drawable.logo_share);

					shareBuilder(3)
							.setText("来听听我的口语秀和外教给我的专属点评吧!")
							.setImage(bitmap)

							.setUrl(specialInfo.shareUrl).show();
				}
				return;
			case R.id.mTvRate:
				// 跳到点评界面
				if (null != specialInfo) {
					Analytics.onEvent(LOG_TAG, "给外教评分");
					// Registered so that EVENT_RATE_DONE hides the rate button once rating
					// finishes.
					registerEvent(EVENT_RATE_DONE);
					new ActivityLauncher(this, new LessonRemarkFragment())
							.put("specialID", specialInfo.specialId)
							.put("teacherID", specialInfo.user.teacherId).start();
				}
				return;
			case R.id.mLlHot:
				if (!recording) {
					Analytics.onEvent(LOG_TAG, "热门回答");
					new ActivityLauncher(this, new SpecialRecordFragment()).put(
							"specialID", specialId).start();
				}
				return;
			case R.id.mLlKeyword:
				Analytics.onEvent(LOG_TAG, "关键词按钮");
				if (null != specialInfo) {
					if (!recording) {
						new ActivityLauncher(this, new SpecialExplainFragment())
								.put("k_explain", 2)
								.put("k_explain_desc",
										specialInfo.keyWords).start();
					}
				}
				return;
			case R.id.mLlSample:
				if (!recording) {
					if (null != specialInfo) {
						Analytics.onEvent(LOG_TAG, "示例按钮");

						// Sends command 0 to the listening receiver before sample playback, the
						// same call startRecording makes.
						ListenReceiver.sendCommand(getActivity(),0);
						// Marks the sample as heard on the in-memory bean only.
						specialInfo.isRead = 1;
						if (!TextUtils.isEmpty(specialInfo.demoVoiceUrl)) {

							// The shared animator options are pointed at the sample's loading
							// icon, play icon and progress ring before each load, because the same
							// instance serves every playback button.
							animator.setViews(sampleLoadingIcon, sampleIcon,
									sampleProgress).setResIds(
									R.drawable.icon_spec_sample_play,
									R.drawable.icon_spec_play);
							subscription.load(
									specialInfo.demoVoiceUrl,
									2,
									animator);
						} else {
							showToast("示例录音不存在");
						}

					}
				}
				return;
			case R.id.mLlExp:
				if (null != specialInfo) {
					if (!recording) {
						Analytics.onEvent(LOG_TAG, "范文按钮");
						new ActivityLauncher(this, new SpecialExplainFragment())
								.put("k_explain", 3)
								.put("k_explain_desc",
										specialInfo.replySample).start();
					}
				}
				return;

			case R.id.mRlTeaRecord:
				if (specialInfo != null && specialInfo.user != null) {
					Analytics.onEvent(LOG_TAG, "播放老师录音");
					animator.setResIds(R.drawable.animation_list_voice,
							R.drawable.anim_voice03).setViews(teacherLoadingIcon,
							teacherVoiceIcon);
					subscription.load(specialInfo.user.teacherVoiceUrl,
							3, animator);
				}
				return;
			case R.id.mRlMyRecord:
				Analytics.onEvent(LOG_TAG, "播放我的录音");
				animator.setResIds(R.drawable.animation_list_voice,
						R.drawable.anim_voice03).setViews(myLoadingIcon, myVoiceIcon);
				// Plays the local file when it exists; otherwise it falls back to the uploaded
				// URL, for example when the app cache was cleared after upload.
				if (recordFile != null && recordFile.exists()) {
					subscription
							.loadAs(recordFile.getAbsolutePath(),
									4,
									animator, 0);
				} else if (specialInfo != null && specialInfo.user != null) {
					subscription.load(specialInfo.user.userVoiceUrl,
							4, animator);
				}
				return;
			case R.id.mRlSendBg:
				if (!playing) {
					Analytics.onEvent(LOG_TAG, "发送");
					// After a recording ends, onAnimationEnd sets the label to "发送" when the file
					// exists, so this tap asks for upload confirmation instead of starting another
					// recording.
					if (sendText.getText().equals("发送")) {

						showReRecordDialog(true);

						return;
					}
					// Second tap: stops the recorder and enables playback and re-record. First
					// tap: clears both flags, starts recording and shrinks the button. The flag is
					// flipped after either branch.
					if (recording) {
						AudioFocusManager.stopRecord();
						hasRecord = true;
						canPlay = true;
					} else {
						hasRecord = false;
						canPlay = false;
						startRecording();
						animateSend();

					}
					recording = !recording;
				}
				return;

			case R.id.mRlPlay:
				if (!recording && canPlay) {
					Analytics.onEvent(LOG_TAG, "播放");
					animator.setViews(null, playIcon, playProgress).setResIds(
							R.drawable.icon_exe_pause,
							R.drawable.icon_spec_tryn);
					// playing is true when loadAs returns anything but 1. Only then is this
					// fragment registered with ShareManager, and onStatus later clears the flag.
					playing = subscription
							.loadAs(recordFile.getAbsolutePath(),
									1,
									animator, 0) != 1;
					if (!playing) {
						ShareManager.getInstance().remove(this);
					} else {
						// While playing, the ring turns orange, re-record is greyed out and the
						// send label is marked selected; the three updates below keep these states
						// consistent.
						playProgress.setRoundProgressColor(Color.rgb(0xff, 0x82,
								0x00));
						ShareManager.getInstance().put(this, this);
					}
					hasRecord = !playing;
					reRecordIcon.setSelected(!playing);
					sendText.setSelected(playing);
				}
				return;
			case R.id.mIvReRec:
				// Re-record is offered only when no playback or recording is running and a
				// finished recording exists.
				if (!playing && !recording && hasRecord) {
					Analytics.onEvent(LOG_TAG, "确定重录按钮");
					showReRecordDialog(false);
				}
				return;
			case R.id.mBtnCancel:
				// Cancel and the confirm button fall through to dismissDialog below; every other
				// case returns before reaching it.
				break;
			case R.id.mBtnReRec:
				Analytics.onEvent(LOG_TAG, "录音");
				// The tag was set by showReRecordDialog: 2 means re-record confirmed, so the play
				// and send controls are reset to the record prompt; 1 means submit confirmed, so
				// the file is uploaded.
				switch ((Integer) v.getTag()) {
				case 2:
					playIcon.setImageResource(R.drawable.selector_spec_play);
					reRecordIcon.setSelected(false);
					playIcon.setSelected(false);

					recText.setText("点击录音");
					sendText.setText("");
					break;
				case 1:
					uploadRecord();
					break;
				}
				break;
			case R.id.mTvCancel:
				// Re-answer entry: hides the submitted-answer views and starts a new recording at
				// once, setting the flag directly because this path skips the send-button toggle.
				if (!recording) {
					Closeables.ViewHelper.setVisibility(rootView, R.id.mLlSubmit, View.GONE);
					Closeables.ViewHelper.setVisibility(rootView, R.id.mRlMyRecord, View.GONE);
					myRecordAvatar.setVisibility(View.GONE);
					myNickText.setVisibility(View.GONE);
					recTimeText.setVisibility(View.GONE);
					answerStatusText.setText("需要上传30~60秒的录音");
					recText.setVisibility(View.VISIBLE);
					recText.setText("0:00");
					startRecording();
					recording = true;
				}
				return;
			default:
				super.onClick(v);
				return;
			}
			dismissDialog(DIALOG_RE_RECORD);
		}
	}

	/**
	 * The dialog view is inflated once and reused; each call rewrites the title, the button text
	 * and the button tag (1 for submit, 2 for re-record), which onClick reads back.
	 */
	private void showReRecordDialog(boolean forSubmit) {
		if (null == reRecordDialogView) {
			reRecordDialogView = View.inflate(rootView.getContext(),
					R.layout.dlg_del_audio, null);
		}
		Closeables.ViewHelper.setText(
				reRecordDialogView,
				R.id.mTvTitle,
				forSubmit ? "录音提交后无法更改哦，是否要发送"
						: "重录将删除之前的录音");
		Closeables.ViewHelper.setText(reRecordDialogView, R.id.mBtnReRec,
				forSubmit ? "确定" : "重录");
		reRecordDialogView.findViewById(R.id.mBtnReRec).setTag(
				forSubmit ? 1 : 2);

		showDialog(DIALOG_RE_RECORD, reRecordDialogView, false, R.style.SpecialDialog);

	}

	/**
	 * Shrinks the send label to 65% and the icon to 80% around their centres, and keeps that size
	 * after the animation ends. Only the label animation reports to onAnimationEnd, which then
	 * hides the label while recording.
	 */
	private void animateSend() {
		sendText.setText("");
		Animation btn = new ScaleAnimation(1.0f, 0.65f, 1.0f, 0.65f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		btn.setDuration(200);
		btn.setFillAfter(true);
		btn.setAnimationListener(this);
		sendText.startAnimation(btn);
		Animation icon = new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		icon.setDuration(300);
		icon.setFillAfter(true);
		sendIcon.startAnimation(icon);
	}

	/**
	 * Shows the loading state and posts the challenge id; the reply arrives in onResponse or
	 * onRequestError under REQUEST_SPECIAL_DETAIL, and both hide the loading state.
	 */
	private void requestDetail() {
		showLoading(true);
		RequestBuilder reqBuilder = new RequestBuilder().setListener(this)
				.setRequestId(REQUEST_SPECIAL_DETAIL);
		reqBuilder.addParam(KEY_SPECIAL_ID, specialId);
		reqBuilder.setUrl(ApiUrls.getSpecialInfoUrl).send((Object) this);

	}

	@Override
	public boolean onResponse(String tag, ResponseData data) {
		switch (data.requestId) {
		case REQUEST_SPECIAL_DETAIL:
			log("获取特殊关卡详情的回调");
			// Parses the object under the "res" key; when it is null the screen is not filled and
			// only the loading state is hidden.
			SpeciaInfoRep rep = data.getObject(SpeciaInfoRep.class,
					new String[] { "res" });
			if (null != rep) {
				Logger.i("response 不为空");
				// The unlock status is copied onto the bean first, because fillData chooses panels
				// from specialMissionStatus.
				rep.specialInfo.specialMissionStatus = rep.unlockStatus;
				specialInfo = rep.specialInfo;
				specialInfo.user = rep.userSpecialInfo;
				fillData();
				// Runs after specialInfo has been replaced by rep.specialInfo, so inside
				// saveSpecialInfo both names refer to the same object on this path.
				saveSpecialInfo(rep);
			}
			hideLoading();
			break;
		case REQUEST_UPLOAD_RECORD:
			hideLoading();
			// After upload the status becomes 7; the cache is updated and MyLessonCache.updateTime
			// is bumped so that other screens reading it can see the change.
			specialInfo.specialMissionStatus = 7;
			SpecialCache.updateSpecial(specialInfo);
			MyLessonCache.updateTime = System.currentTimeMillis();
			showUploadSuccess();
			break;

		}
		// Returns true for every reply, including request ids not handled here.
		return true;
	}

	/**
	 * Switches from the recording panel to the my-answer panel. The duration shown is recordLength
	 * from the last recording, and the time is the server upload time when it is non-zero,
	 * otherwise the current time.
	 */
	private void showUploadSuccess() {
		showToast("上传录音成功");
		submitText.setVisibility(View.VISIBLE);
		Closeables.ViewHelper.setVisibility(rootView, R.id.mRlRec, View.GONE);

		Closeables.ViewHelper.setVisibility(rootView, R.id.mRlMyRec, View.VISIBLE);

		UserBean bean = UserKeys.UserSession.getUser();
		myRecordAvatar.init(bean.avatar, imageOptions);
		myNickText.setText(bean.nickName);
		timesText.setText(recordLength + "''");
		if (null != specialInfo && specialInfo.user != null
				&& specialInfo.user.upTime != 0) {
			timeFormatter.setRelativeTime(recTimeText, specialInfo.user.upTime);
		} else {
			timeFormatter.setRelativeTime(recTimeText,
					System.currentTimeMillis());

		}
	}

	@Override
	public void onRequestError(int what, int statusCode, String error, Throwable e) {
		// Both requests show the server's error text, or the given fallback message, and clear the
		// loading state opened when they were sent.
		switch (what) {

		case REQUEST_SPECIAL_DETAIL:
			showToast(ResponseData.errorMessage(statusCode, error, "获取外教关卡详情失败，请检查您的网络状况"));
			hideLoading();
			break;
		case REQUEST_UPLOAD_RECORD:
			showToast(ResponseData.errorMessage(statusCode, error, "上传失败"));
			hideLoading();
			break;
		}
	}

	/**
	 * Merges a detail reply into the held bean and the special cache. With a current bean and a
	 * user record, the old status is kept, the score and star count are copied, a
	 * "mission"/"update" flag is written, and the record's pull and push run before the record is
	 * attached. Without a current bean, the new one is saved and adopted.
	 */
	private void saveSpecialInfo(SpeciaInfoRep rep) {
		SpecialInfoBean newInfo = rep.specialInfo;
		newInfo.user = rep.userSpecialInfo;
		newInfo.shareUrl = rep.shareUrl;
		if (null != specialInfo) {
			if (null != newInfo.user) {
				newInfo.specialMissionStatus = specialInfo.specialMissionStatus;
				MyLessonCache.updateTime = System.currentTimeMillis();
				specialInfo.score = newInfo.user.score;
				// Same thresholds as showTeacherReview: for a score of 92, the checks >99 fails
				// and >89 passes, giving 4 stars.
				specialInfo.curStar = specialInfo.score > 99 ? 5
						: specialInfo.score > 89 ? 4
								: specialInfo.score > 79 ? 3
										: specialInfo.score > 69 ? 2
												: specialInfo.score > 49 ? 1 : 0;
				RemoteDb.RemoteValues.putBoolean("mission", "update", true);
				newInfo.user.pull(newInfo);
				newInfo.user.push(specialInfo);
				specialInfo.user = newInfo.user;
			} else {
				if (specialInfo.user != null) {
					specialInfo.user.pull(newInfo);
				}
			}
			
			SpecialCache.updateSpecial(specialInfo);
		} else {
			if (newInfo.user != null) {
				newInfo.user.pull(newInfo);
			}
			SpecialCache.saveSpecial(newInfo);
			specialInfo = newInfo;
		}
	}

	/**
	 * Confirmation path (dialog tag 1): a missing file only shows a toast; otherwise the challenge
	 * id, recordLength and the file are posted under REQUEST_UPLOAD_RECORD.
	 */
	private void uploadRecord() {
		File dest = recordFile;
		if (!dest.exists()) {
			showToast("录音文件不存在");
			return;
		}
		showToast("录音上传中...");
		showLoading(true);
		RequestBuilder reqBuilder = new RequestBuilder().setListener(this)
				.setRequestId(REQUEST_UPLOAD_RECORD);
		reqBuilder.addParam(KEY_SPECIAL_ID, specialId).addParam("length", recordLength);
		reqBuilder.addParam("file", dest);
		reqBuilder.setUrl(ApiUrls.uploadSpecialResUrl).send((Object) this);

	}

	/**
	 * Reverses animateSend: the wave lines are hidden, and the label (from 65%) and icon (from
	 * 80%) grow back to full size. The label animation again reports to onAnimationEnd.
	 */
	final void restoreSendAnimation() {

		leftLine.setVisibility(View.GONE);
		rightLine.setVisibility(View.GONE);
		sendText.setVisibility(View.VISIBLE);

		Animation btn = new ScaleAnimation(0.65f, 1.0f, 0.65f, 1.0f,
				Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT,
				0.5f);
		btn.setDuration(200);
		btn.setFillAfter(true);
		btn.setAnimationListener(this);
		sendText.startAnimation(btn);
		Animation icon = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f,
				Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT,
				0.5f);
		icon.setDuration(300);
		icon.setFillAfter(true);
		sendIcon.startAnimation(icon);
	}

	/**
	 * Callback object handed to AudioFocusManager.startRecord; it is created once with this
	 * fragment and reused for every recording.
	 */
	RecordCallback recordListener = new RecordListener(this);

	/**
	 * Reset to 0 at each recording start; it is sent as the "length" upload parameter and shown as
	 * seconds after upload.
	 */
	int recordLength = 0;

	/** The recording has ended: the volume waves settle. */
	final void stopRecording() {
		if (leftBackground != null) {
			leftBackground.reset();
			rightBackground.reset();
		}
	}

	/**
	 * Requires recordFile and the wave lines, which exist only after fillData ran status 2 or 6,
	 * or after the re-answer path. It cancels any playback through subscription before writing to
	 * the same file.
	 */
	private void startRecording() {
		leftLine.setVisibility(View.VISIBLE);
		rightLine.setVisibility(View.VISIBLE);
		ListenReceiver.sendCommand(getActivity(),0);
		subscription.cancel();
		recText.setText("0:00");
		recordLength = 0;
		// The recording overwrites the per-challenge file, so re-recording replaces the previous
		// answer.
		AudioFocusManager.startRecord(recordFile.getAbsolutePath(), 61, 1000,
				recordListener);
	}

	@Override
	public void onDestroy() {
		// Releases the recorder and unregisters this fragment from ShareManager, matching the put
		// made when playback started.
		AudioFocusManager.release();
		ShareManager.getInstance().remove(this);
		super.onDestroy();
	}

	@Override
	public void onEvent(int what, int arg, Object obj) {
		switch (what) {

		case EVENT_ANSWER_READY:
			dismissDialog(ACTION_FINISH);
			break;

		case EVENT_SUBMIT_DONE:
			// Views may not exist if the event arrives before the view is created, hence the null
			// checks.
			if (null != submitText) {
				submitText.setText("正在等待外教回复...");
				submitText.setSelected(true);
				submitText.setEnabled(false);
			}
			break;
		case EVENT_RATE_DONE:
			if (null != rootView) {
				Closeables.ViewHelper.setVisibility(rootView, R.id.mTvRate, View.GONE);
			}
			break;

		}
	}

	@Override
	public boolean onProgress(String url, int progress, int max, int secondary) {
		return false;
	}

	@Override
	public boolean onStatus(String url, int progress) {
		if (progress == 8) {
			playing = false;
			hasRecord = true;
			reRecordIcon.setSelected(true);
			sendText.setSelected(false);
		}
		return false;
	}

	/**
	 * One options object is shared by every playback button; each click handler reconfigures its
	 * views and drawables before calling load, so the last configuration decides which controls
	 * animate.
	 */
	private ImageRequest.Options animator = new ImageRequest.Options();

	public ImageLoadingListener avatarLoader = new ImageLoaderHelper.FadeInListener();

	@SuppressWarnings("deprecation")
	public void buildImageOptions(int resId, int failoverResId,
			int emptyResId) {
		// Images are cached in memory and on disk and drawn with a 300 corner radius through
		// RoundedBitmapDisplayer.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(resId)
				.showImageForEmptyUri(failoverResId)
				.showImageOnFail(emptyResId)
				.cacheInMemory(true).cacheOnDisk(true).displayer(new RoundedBitmapDisplayer(300))
				.build();

	}

	/**
	 * playing is true while local playback runs; canPlay and hasRecord become true when a
	 * recording is stopped, and they enable the play and re-record controls.
	 */
	private boolean playing = false;
	boolean canPlay = false;
	boolean hasRecord = false;

	@Override
	public boolean onBackPressed() {
		// Stops an ongoing recording when leaving with back, the same as the title's back button.
		if (recording) {
			AudioFocusManager.stopRecord();
		}
		return false;
	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Called at the end of the label scale animations. When not recording, the label becomes
		// "发送" if a file exists and the icons follow the flags. When recording, the label is
		// hidden because the wave lines take its place.
		if (!recording) {
			if (recordFile.exists()) {
				sendText.setText("发送");
			}
			reRecordIcon.setSelected(hasRecord);
			playIcon.setSelected(canPlay);
		} else {
			sendText.clearAnimation();
			sendText.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}
}

/*
 * Runs a short lesson quiz for one cached mission. It reads the mission's exam list, shows one
 * question at a time in a shared container through three page controllers, and tracks two lives
 * and a row of progress dots. The controllers report answers back through onEvent, which plays a
 * sound, takes a life on a wrong answer and slides in a result panel. The Next button then
 * advances to the next question, shows the failure dialog when no lives remain, or opens the
 * success page after the last question. The success page either fills in fixed values at once or
 * waits for onResponse or onRequestError to fill in the level and experience and animate the gain.
 */
package com.telnevia.talk.home;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.acc.UserBean;
import com.telnevia.talk.bean.lesson.MissionBean;
import com.telnevia.talk.bean.lesson.RedOffResult;
import com.telnevia.talk.cache.store.MissionCache;
import com.telnevia.talk.cache.store.UserKeys;
import com.telnevia.talk.core.AppCore;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.net.TimeUtil;
import com.telnevia.talk.target.StudyTarget;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.telnevia.talk.util.MediaPlayerHelper;
import com.telnevia.talk.view.CustomDragLayout;
import com.talk51.afast.view.RecycleImageView;

import java.util.ArrayList;

import app.database.LocalDb.LocalMapStore;
import app.database.LocalDb.LocalValues;
import app.frame.Analytics;
import app.frame.AudioFocusManager;
import app.frame.JsonUtils;
import app.frame.NetLis;
import app.frame.ActivityHost.ActivityLauncher;
import app.frame.Closeables.ViewHelper;

/**
 * Listens for touches on the answer block, the end of the result slide animation and the mission
 * request callbacks, and receives controller events through onEvent.
 */
public class RedOffFragment extends BaseTitleFragment implements View.OnTouchListener, Animation.AnimationListener,
		ParamKeys, RequestBuilder.RequestListener2, ApiCallback {

	/**
	 * Event codes handled in onEvent. For PICK_RESULT, ANSWER_TEXT and ANSWER_RESULT, arg 0 means
	 * a wrong answer and any other value a right one.
	 */
	public static final int EVENT_RESET = 9000;
	public static final int EVENT_PICK_RESULT = 9001;
	public static final int EVENT_ANSWER_TEXT = 9002;
	public static final int EVENT_ANSWER_RESULT = 9003;
	/**
	 * 经验值递增
	 */
	public static final int EVENT_EXP_PROGRESS = 9004;
	/**
	 * 任务结束
	 */
	public static final int EVENT_LESSON_DONE = 9005;
	/**
	 * 升级了
	 */
	public static final int EVENT_LEVEL_UP = 9006;
	/**
	 * 增长经验
	 */
	public static final int EVENT_EXP_STEP = 9007;

	/**
	 * expStep is the spacing between ticks of the experience animation, set to 1000 / exp in
	 * onResponse. expCounter counts the displayed gain up from 0.
	 */
	private int expStep = 0;
	private int expCounter = 0;

	private TextView expCountView;

	private CustomDragLayout dragLayout;
	private TextView questionTypeView;
	private TextView nextView;
	private View failedDialog;
	private View successView;
	private LinearLayout answerLayout;
	private TextView rightAnswerView;
	private RelativeLayout resultLayout;
	private ImageView resultIcon;
	private ImageView heartIcon1;
	private ProgressBar expProgress;
	private TextView levelView;
	private TextView expView;
	private TextView beatView;
	private ImageView heartIcon2;
	private ImageView guideImage;
	private TextView answerResultView; // 回答结果的文字
	private LinearLayout dotLayout;
	private RelativeLayout questionContainer;

	/**
	 * Set only in onResponse. While it is null, Continue just closes the screen and Back falls
	 * through to the default handling.
	 */
	private RedOffResult redOffResult;

	private Animation slideAnimation;
	private MissionBean mission;

	/**
	 * Type 1, type 2, and types 3 and 4 each reuse one controller, whose view is moved into
	 * questionContainer for every question of that type.
	 */
	private MatchWordPage dragController;
	private RedOffFillHolder pickController;
	private ReadSentencePage readController;

	/**
	 * Holds one JSON string per question. dotViews holds one dot per entry at the same index, and
	 * currentIndex points into both lists.
	 */
	private ArrayList<String> examList = new ArrayList<String>();
	private int currentIndex = 0;
	/**
	 * Starts at 2 and is reset to 2 on retry. Next only advances while lives is above 0.
	 */
	private int lives = 2; // 生命

	private ArrayList<View> dotViews = new ArrayList<View>();
	private String trackEventName; // 当前页面的次数统计名字

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView is kept across view recreation, so views, subscription and data are set up only
		// once per fragment instance.
		if (rootView == null) {

			rootView = inflater.inflate(R.layout.frag_red_off, null);
			initViews();
			initSubscription();
			initData();
		}

		return rootView;
	}

	/** 初始化视图 */
	private void initViews() {
		dragLayout = (CustomDragLayout) findView(R.id.mCdQue);
		dotLayout = (LinearLayout) findView(R.id.mLlDot);
		questionContainer = (RelativeLayout) findView(R.id.mRlQuesContainer);
		questionTypeView = (TextView) findView(R.id.mTvQuestionType);
		nextView = (TextView) findView(R.id.mTvNext);
		answerLayout = (LinearLayout) findView(R.id.mLlAnswer);
		resultLayout = (RelativeLayout) findView(R.id.mRlResult);
		resultIcon = (ImageView) findView(R.id.mIvResult);
		rightAnswerView = (TextView) findView(R.id.mTvRightAnswer2);
		answerResultView = (TextView) findView(R.id.mTvAnswerResult);
		heartIcon1 = (ImageView) findView(R.id.mIvHeart1);
		heartIcon2 = (ImageView) findView(R.id.mIvHeart2);
		guideImage = (ImageView) findView(R.id.mIvGuide);
	}

	/** 初始化数据 */
	private void initData() {
		Bundle args = getArguments();
		String missionId = null;
		if (args != null) {
			missionId = args.getString("missionId");
		}

		// The screen closes at once when there is no mission id, or no cached mission with exam
		// info.
		if (TextUtils.isEmpty(missionId)) {
			close(true);
		} else {
			mission = MissionCache.getMissionById(missionId);
			if (mission != null && !TextUtils.isEmpty(mission.examInfo)) {
				dragController = new MatchWordPage(dragLayout, this);
				pickController = new RedOffFillHolder(this);
				readController = new ReadSentencePage(this, mission, subscription);
				if (mission != null && !TextUtils.isEmpty(mission.examInfo)) {
					examList = JsonUtils.parseList(mission.examInfo, String.class);
				}

				// Adds one 6 dp gray dot with 7 dp side margins per question. showCurrentQuestion
				// turns the current dot green.
				for (int i = 0; i < examList.size(); i++) {
					View dot = new View(rootView.getContext());

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(AppHolder.dpToPx(6.0F), AppHolder
							.dpToPx(6.0F));
					params.leftMargin = params.rightMargin = AppHolder.dpToPx(7.0F);
					dot.setBackgroundResource(R.drawable.bg_red_off_prg_bg_gray);
					dotViews.add(dot);
					dotLayout.addView(dot, params);
				}

				// The dots must exist before this call, because showCurrentQuestion indexes
				// dotViews with currentIndex.
				showCurrentQuestion();
				AudioFocusManager.getInstance().loadDictionary(AppCore.getMissionFile(mission.lessonId, mission.missionId, "mission.dic"));
			} else {
				close(true);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private boolean showGuideOnce(int index, int resId, int rawId) {
		// Returns whether the guide for this question type was already seen. On the first visit it
		// shows the guide image, plays its audio and stores the flag under a key such as redoff3,
		// so later calls return true and do nothing.
		LocalMapStore map = new LocalMapStore("guide");
		String key = "redoff" + index;
		boolean isOnce = map.getBoolean(key);

		if (!isOnce) {
			guideImage.setImageResource(resId);
			guideImage.setVisibility(View.VISIBLE);
			LocalValues.putBoolean("guide", key, true);

			MediaPlayerHelper.playRaw(getActivity(), rawId);
		}

		return isOnce;
	}

	/**
	 * 显示当前题目
	 */
	private void showCurrentQuestion() {
		// Dots of questions already passed stay green until a retry grays them again.
		dotViews.get(currentIndex).setBackgroundResource(R.drawable.bg_buy_record_title_circle_green);
		// 设置内容元素
		questionContainer.removeAllViews();
		String exam = examList.get(currentIndex);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// The t field picks the question type. Any value other than 1 to 4 leaves the container
		// empty and trackEventName unchanged.
		switch (JsonUtils.getInt(exam, "t", -1)) {
		case 1:
			trackEventName = "tj_redoff1_drag_word";

			showGuideOnce(1, R.drawable.guide_red_off1, R.raw.guide_red_off1);

			questionTypeView.setText("拖放到正确的翻译");
			// Type 1 needs dragLayout attached to the root; onEvent detaches it again on
			// EVENT_PICK_RESULT.
			ViewHelper.setParent(dragLayout, (ViewGroup) rootView, null);
			ViewHelper.setParent(dragController.getView(), questionContainer, params);
			dragController.loadQuestions(JsonUtils.getString(exam, "content"));
			break;
		case 2:
			trackEventName = "tj_redoff2_pick_word";

			showGuideOnce(2, R.drawable.guide_red_off2, R.raw.guide_red_off2);

			questionTypeView.setText("点击正确的选项");
			ViewHelper.setParent(pickController.getView(), questionContainer, params);
			pickController.bind(exam);
			break;
		case 3:
			trackEventName = "tj_redoff3_read";

			boolean isOnce = showGuideOnce(3, R.drawable.guide_red_off3, R.raw.guide_red_off3);

			questionTypeView.setText("请读出完整的句子");
			ViewHelper.setParent(readController.getView(), questionContainer, params);
			// For type 3 the controller learns whether the guide had already been shown; type 4
			// always passes true.
			readController.setup(exam, 3, isOnce);
			break;
		case 4:
			trackEventName = "tj_redoff4_sort";

			showGuideOnce(4, R.drawable.guide_red_off4, R.raw.guide_red_off4);

			questionTypeView.setText("请读出正确的英文顺序");
			ViewHelper.setParent(readController.getView(), questionContainer, params);
			readController.setup(exam, 4, true);
			break;
		}

		Analytics.onEvent(trackEventName, "进入");
	}

	/**
	 * The icon and the right-answer text are removed from the layout, but answerLayout is only
	 * made invisible, so it keeps its space.
	 */
	private void hideResultViews() {
		if (resultIcon.getVisibility() == View.VISIBLE) {
			resultIcon.setVisibility(View.GONE);
		}

		if (rightAnswerView.getVisibility() == View.VISIBLE) {
			rightAnswerView.setVisibility(View.GONE);
		}

		if (answerLayout.getVisibility() == View.VISIBLE) {
			answerLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 减少生命数量
	 */
	private void decreaseLives(boolean isWrong) {
		nextView.setVisibility(View.VISIBLE);
		if (isWrong) {
			lives--;

			if (lives == 1) {
				heartIcon1.setSelected(true);
			} else if (lives == 0) {
				heartIcon2.setSelected(true);
			}
		}
	}

	/**
	 * Replaces the whole quiz layout with the success page. The mission callback wrapping this
	 * fragment is registered before the mission is marked, so the result can come back here.
	 */
	private void showSuccess() {
		Analytics.onEvent("tj_redoff_success", "进入");
		((ViewGroup) rootView).removeAllViews();
		successView = View.inflate(rootView.getContext(), R.layout.page_red_off_success, null);
		((ViewGroup) rootView).addView(successView);

		TimeUtil.getInstance().setCallback(new TimeUtil.MissionCallback(this, mission.missionId));
		TimeUtil.markMission(mission.lessonId, mission.missionId, 1);

		UserBean user = UserKeys.UserSession.getUser();
		ViewHelper.setText(successView, R.id.mTvName, user.nickName);

		DisplayImageOptions mOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_nologin_person,
				R.drawable.bg_nologin_person, R.drawable.bg_nologin_person, 300);
		RecycleImageView img = successView.findViewById(R.id.mRIvPhoto);
		img.init(user.avatar, mOptions);

		levelView = successView.findViewById(R.id.mTvLv);
		expCountView = successView.findViewById(R.id.mAtvExp);

		// When the network type is 0, the page is filled locally with the stored level and a fixed
		// 20. The mIvGotExp check reads isPass before it is set to true below, so the icon only
		// shows for a mission passed earlier.
		if (NetLis.getNetworkType(rootView.getContext()) == 0) {
			ViewHelper.setVisibility(rootView, R.id.mIvGotExp, (mission.isPass) ? View.VISIBLE
					: View.GONE);

			levelView.setText("Lv" + user.empiricLevel);
			expCountView.setText("20");

			MediaPlayerHelper.playRaw(getActivity(), R.raw.lesson_complete);

			mission.isPass = true;
			MissionCache.saveMission(mission);
		} else {
			// Otherwise the page stays hidden behind a loading indicator until onResponse or
			// onRequestError shows it. The progress views are looked up here because those
			// callbacks use them.
			successView.setVisibility(View.GONE);
			showLoading(true);

			expProgress = successView.findViewById(R.id.mPbExp);
			expView = successView.findViewById(R.id.mTvExp);
			beatView = successView.findViewById(R.id.mTvBeat);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mIvPlay:
		case R.id.rlRecord:
			if (readController != null) readController.onClick(v);
			break;
		case R.id.mIvBack1:
		case R.id.mIvBack:
			Analytics.onEvent(trackEventName, "返回");
			close(true);
			break;
		case R.id.mTvFinish:
			close(true);
			Analytics.onEvent("tj_redoff_failed", "完成");
			break;
		case R.id.mTvAgain:
			Analytics.onEvent("tj_redoff_success", "再来一次");

			// Retry restores both lives and hearts, removes the failure dialog, grays every dot up
			// to the current one and restarts from the first question.
			lives = 2;
			nextView.setVisibility(View.GONE); // 隐藏下一页点击

			hideResultViews();

			ViewHelper.setParent(failedDialog, null, null);

			// 重置生命图标
			heartIcon1.setSelected(false);
			heartIcon2.setSelected(false);

			// 重置进度点
			for (int i = 0; i <= currentIndex; i++) {
				dotViews.get(i).setBackgroundResource(R.drawable.bg_red_off_prg_bg_gray);
			}

			// 重走第一题
			currentIndex = 0;
			showCurrentQuestion();
			break;
		case R.id.mTvNext:
			// With lives left, moving past the last index finishes the lesson; for example, with 5
			// questions, currentIndex 4 becomes 5. With no lives left, the failure dialog is
			// attached; it is inflated once and then reused.
			if (lives > 0) {
				currentIndex++;
				if (currentIndex >= examList.size()) {
					sendEvent(EVENT_LESSON_DONE, 0, mission);
					showSuccess();
				} else {
					showCurrentQuestion();
					nextView.setVisibility(View.GONE); // 隐藏下一页点击
				}

				hideResultViews();
			} else {
				MediaPlayerHelper.playRaw(getActivity(), R.raw.lesson_failed);

				if (failedDialog == null) {
					failedDialog = View.inflate(rootView.getContext(), R.layout.dialog_red_off_failed, null);
				}

				ViewHelper.setParent(failedDialog, (ViewGroup) rootView, null);
				Analytics.onEvent("tj_redoff_failed", "弹框出现");
			}
			Analytics.onEvent(trackEventName, "继续");
			break;
		case R.id.mIvGuide:
			MediaPlayerHelper.stopPlayback(true);
			guideImage.setVisibility(View.GONE);
			if (readController != null) {
				readController.onClick(v);
			}
			break;
		case R.id.mTvKey:
			Analytics.onEvent("tj_redoff2_pick_word", "单词被点击");
			if (pickController != null) {
				pickController.onClick(v);
			}

			break;
		case R.id.mTvBack:
			Analytics.onEvent("tj_redoff_success", "返回");
			close(true);
			break;
		case R.id.mTvContinue:
			Analytics.onEvent("tj_redoff_success", "继续");

			if (redOffResult == null) {
				close(true);
				break;
			}

			StudyTarget target = UserKeys.UserSession.getStudyData();
			// The daily goal screen appears at most once per day: only when the goal count is
			// reached and the last shown date is not today. Today's date is then saved.
			final int lastDate = target.latestShownDate, nowDate = TimeUtil.currentDay();
			if (lastDate != nowDate && target.times >= target.target) {
				close(true);

				ActivityLauncher launcher = new ActivityLauncher(RedOffFragment.this,
						new DailyGoalFinishFragment());
				launcher.put("type", Boolean.valueOf(redOffResult.levelUp)).start();

				target.latestShownDate = nowDate;
				target.save();
				break;
			}

			// When the daily goal screen is not due, a level-up is announced before closing.
			if (redOffResult.levelUp) sendEvent(EVENT_LEVEL_UP, 0, null);
			close(true);
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Clears the mission callback so a late result no longer reaches this destroyed fragment.
		TimeUtil.getInstance().setCallback((RequestBuilder.RequestListener2) null);
	}

	@Override
	public boolean onBackPressed() {
		// Back is swallowed while the failure dialog is attached, so only its own buttons lead
		// out. After a level-up, Back announces it and closes, as Continue does.
		if (failedDialog != null && failedDialog.getParent() != null) {
			return true;
		}

		if (redOffResult != null && redOffResult.levelUp) {
			sendEvent(EVENT_LEVEL_UP, 0, null);
			close(true);

			return true;
		}

		return super.onBackPressed();
	}

	@Override
	public void onEvent(int event, int arg, Object argObj) {
		final int rightRawId = R.raw.right_answer;
		switch (event) {
		case EVENT_PICK_RESULT:
			// A wrong pick plays the wrong sound and costs a life. This event shows no result
			// panel and takes dragLayout off the root.
			MediaPlayerHelper.playRaw(getActivity(), (arg == 0) ? R.raw.wrong_answer : rightRawId);
			decreaseLives(arg == 0);
			ViewHelper.setParent(dragLayout, null, null);
			break;
		case EVENT_ANSWER_TEXT:
			MediaPlayerHelper.playRaw(getActivity(), (arg == 0) ? R.raw.wrong_answer : rightRawId);

			decreaseLives(arg == 0);

			if (argObj != null) {
				String text = (String) argObj;
				text = "答案:\n" + text;

				rightAnswerView.setText(text);
				rightAnswerView.setVisibility(View.VISIBLE);
			}
			showResult(arg == 1);
			break;
		case EVENT_ANSWER_RESULT:
			MediaPlayerHelper.playRaw(getActivity(), (arg == 0) ? R.raw.wrong_answer : rightRawId);

			decreaseLives(arg == 0);

			if (argObj != null) {
				String text = (String) argObj;

				rightAnswerView.setText(text);
				rightAnswerView.setVisibility(View.VISIBLE);
			}
			showResult(arg == 1);
			break;
		case EVENT_EXP_STEP:
			// Dropping any queued step first keeps a single tick chain running. With exp 20 and
			// expStep 50, the counter shows 1 to 20 and then hands over to the progress animation.
			removeMessage(EVENT_EXP_STEP);
			expCounter++;
			if (expCounter <= redOffResult.exp) {
				expCountView.setText(expCounter + "");

				if (expCounter == redOffResult.exp) {
					sendMessage(EVENT_EXP_PROGRESS, 0, null, 0);
				} else {
					sendMessage(EVENT_EXP_STEP, 0, null, expStep);
				}
			}
			break;
		case EVENT_EXP_PROGRESS:
			// Raises the bar one point per tick until it reaches currEmpiricValue. The bar started
			// exp points below that value, so this takes exp ticks.
			if (expProgress.getProgress() < redOffResult.currEmpiricValue) {
				expProgress.setProgress(expProgress.getProgress() + 1);
				removeMessage(EVENT_EXP_PROGRESS);

				sendMessage(EVENT_EXP_PROGRESS, 0, null, expStep);
			}
			break;
		default:
			super.onEvent(event, arg, argObj);
		}
	}

	/**
	 * 显示答题结果
	 */
	private void showResult(boolean correct) {
		// 播放基本动画
		resultIcon.setSelected(correct);
		// Marks the icon, the panel and the text as right or wrong, then slides resultLayout in
		// from one parent width to the left over 300 ms.
		resultLayout.setSelected(correct);
		answerResultView.setText(correct ? "正确" : "错误");
		answerLayout.setVisibility(View.VISIBLE);

		Rect rect = new Rect();

		// The animation is built once. On that first call, the answer block's screen position is
		// recorded as its home.
		if (slideAnimation == null) {
			slideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1f, Animation.RELATIVE_TO_PARENT, 0f,
					Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
			slideAnimation.setDuration(300);
			slideAnimation.setAnimationListener(this);

			answerLayout.getGlobalVisibleRect(rect);
			answerLeft = rect.left;
			answerTop = rect.top;
		}

		// rect is only filled on the first call, so every later call measures where the block was
		// dragged and offsets it back home. For example, a block dragged 30 px below home moves up
		// 30 px.
		if (rect.isEmpty()) {
			answerLayout.getGlobalVisibleRect(rect);
			answerLayout.offsetLeftAndRight(answerLeft - rect.left);
			answerLayout.offsetTopAndBottom(answerTop - rect.top);
		}

		resultLayout.setVisibility(View.VISIBLE);
		resultLayout.startAnimation(slideAnimation);
	}

	/** 答复出现动画参数 */
	private int answerLeft, answerTop;

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// The answer block becomes draggable only after the panel has finished sliding in.
		resultIcon.setVisibility(View.VISIBLE);
		answerLayout.setOnTouchListener(this);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	private Rect touchRect = new Rect();
	private float touchStartX;
	private float touchStartY;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean consume = false;
		// Drags the answer block vertically with the finger. The start coordinates are updated on
		// every move, so each offset is relative to the last event: raw y 500 and then 530 moves
		// it 30 px down. All events on the block are consumed.
		if (v == answerLayout) { // 可移动的答案块
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				touchRect.setEmpty();
				v.getGlobalVisibleRect(touchRect);
				touchStartX = event.getRawX();
				touchStartY = event.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				float newX = event.getRawX(), newY = event.getRawY();
				int offsetY = (int) (newY - touchStartY);
				int offsetX = (int) (newX - touchStartX);

				v.offsetTopAndBottom(offsetY);

				touchStartX = newX;
				touchStartY = newY;
				break;
			}

			consume = true;
		}
		return consume;
	}

	@Override
	public boolean onResponse(String tag, ResponseData data) {
		// Only requestId 10 is handled. The success page replaces the loading state before the res
		// object is parsed.
		switch (data.requestId) {
		case 10:
			successView.setVisibility(View.VISIBLE);
			hideLoading();

			redOffResult = data.getObject(RedOffResult.class, new String[]{"res"});

			MediaPlayerHelper.playRaw(getActivity(), R.raw.lesson_complete);

			// 展示结果
			expProgress.setVisibility(View.VISIBLE);
			expView.setVisibility(View.VISIBLE);
			beatView.setVisibility(View.VISIBLE);

			// 更新UI
			if (redOffResult != null) {
				if (redOffResult.levelUp) {
					// A level-up is written to the session so later reads of the user see the new
					// level.
					UserKeys.UserSession.setEmpiricLevel(String.valueOf(redOffResult.currLevel));
				}

				levelView.setText("Lv" + redOffResult.currLevel);
				expView.setText("经验值: " + redOffResult.currEmpiricValue + "/" + redOffResult.nextEmpiricValue);
				beatView.setText("击败了" + redOffResult.matchRate + "的小伙伴");

				expProgress.setMax(redOffResult.nextEmpiricValue);

				// With no gained experience, the bar is set directly and a fixed 20 is shown,
				// which also keeps the 1000 / exp division below from running with zero. Otherwise
				// the bar starts exp points below the current value. Integer division makes
				// expStep 50 for exp 20, and 0 for any exp above 1000.
				if (redOffResult.exp == 0) {
					expProgress.setProgress(redOffResult.currEmpiricValue);
					expCountView.setText("20");
					ViewHelper.setVisibility(rootView, R.id.mIvGotExp, View.VISIBLE);
				} else {
					expProgress.setProgress(redOffResult.currEmpiricValue - redOffResult.exp);
					expStep = (1000 / redOffResult.exp);
					sendMessage(EVENT_EXP_STEP, 0, null, 0);
				}
			}

			// The mission is marked as passed and saved whether or not the result parsed.
			mission.isPass = true;
			MissionCache.saveMission(mission);
			break;
		}
		return false;
	}

	@Override
	public void onRequestError(int request, int arg, String data, Throwable e) {
		// On a failed request, the success page falls back to the stored level and a fixed 20, as
		// the network-type-0 branch does, and the mission is still saved as passed. mIvGotExp
		// shows only if the mission was passed before.
		hideLoading();
		successView.setVisibility(View.VISIBLE);
		if (mission.isPass) {
			ViewHelper.setVisibility(rootView, R.id.mIvGotExp, View.VISIBLE);
		}
		levelView.setText("Lv" + UserKeys.UserSession.getUser().empiricLevel);
		expCountView.setText("20");

		MediaPlayerHelper.playRaw(getActivity(), R.raw.lesson_complete);

		mission.isPass = true;
		MissionCache.saveMission(mission);
	}
}

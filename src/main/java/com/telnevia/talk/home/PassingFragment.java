/*
 * Runs one lesson mission as a passing session, either as a normal run or as a PK match, chosen by
 * the pass_mode argument. A PassingMode player drives the session and calls back into the listener
 * methods here to switch dots, photos, button layers, the countdown toast, the switch overlay and
 * scores. In normal mode setupArguments starts the mission at once; in PK mode a PkReadyView is
 * built first and the mission starts only when MSG_START_RECORD arrives through onEvent. Event
 * codes 2330 to 2359 go to the player, and the finishing codes end in submitScore, which closes
 * this page and opens a result fragment.
 */
package com.telnevia.talk.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.cache.store.UserKeys;
import com.telnevia.talk.core.AppCore;
import com.telnevia.talk.core.LessonManager;
import com.telnevia.talk.core.StatsReporter;
import com.telnevia.talk.exercise.adapter.ExerciseSentenceAdapter;
import com.telnevia.talk.exercise.adapter.PassingMode;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.listen.ListenReceiver;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.telnevia.talk.util.MediaPlayerHelper;
import com.talk51.afast.view.RecycleImageView;
import app.database.LocalDb;
import app.frame.ActivityHost;
import app.frame.AudioFocusManager;
import app.frame.Analytics;
import app.frame.ClickGuard;
import app.frame.Closeables.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class PassingFragment extends BaseTitleFragment implements
		PassingMode.PassingListener {
	/**
	 * Message codes read by onEvent; MSG_PREPARE has no case there, so it falls to the default
	 * branch and reaches pkObj when one exists.
	 */
	public static final int MSG_PREPARE = 2300;
	public static final int MSG_START_RECORD = 2301;
	public static final int MSG_FINISH = 2302;
	public static final int MSG_SHOW_SCORE = 2303;
	private String missionId; // 关卡（任务）id

	// UI操作
	private RelativeLayout opLayout; // 继续操作
	private RelativeLayout pauseLayout; // 中途退出
	private RelativeLayout recordLayout; // 录音界面
	private RelativeLayout toastTimer; // 倒计时提示
	private TextView toastText;
	private ImageView[] dots = new ImageView[3];
	private ClickGuard clickThrottle = new ClickGuard();
	// 练习照片
	private ImageView sysPhoto; // NPC
	private RecycleImageView userPhoto; // 我
	private ImageView unusedPhoto; // 预留
	public DisplayImageOptions imageOptions; // 我的头像设置
	private RelativeLayout switchLayout; // 切换人物浮层
	/**
	 * Avatar drawable ids for the two roles, filled by ExerciseSentenceAdapter.fillAvatarIds in
	 * onPanelVisible and read by index there and in onRetryVisible.
	 */
	private int[] photoResIds = new int[2]; // 两个人物的资源id

	// PK专用
	private RelativeLayout sentLayout;
	private RelativeLayout pkLayout;
	private View divider;
	private MediaPlayerHelper scoreSound;

	public static final String PASS_MODE_KEY = "pass_mode";
	public static final int MODE_NORMAL = 0;
	public static final int MODE_PK = 1;
	private PassingMode player;// 后面的模式
	/**
	 * Set from the arguments in setupArguments, where any value other than MODE_PK is reset to
	 * MODE_NORMAL; with no arguments it stays MODE_NORMAL.
	 */
	public int mode = MODE_NORMAL; // pk 或者正常闯关
	/**
	 * One animator reused for every turn change; onProgressVisible attaches it to the two
	 * normal-mode photos on each call.
	 */
	private PassingMode.WidthAnimator crossFader = new PassingMode.WidthAnimator();

	/**
	 * Shows the first n dots and hides the rest, with n clamped to 3. The counter is shared by
	 * both loops, so the second picks up where the first stopped: 2 shows dots 0 and 1 and hides
	 * dot 2, and a negative count hides all three.
	 */
	@Override
	public void onStepIndex(int droppedFrames) {
		if (droppedFrames > 3)
			droppedFrames = 3;
		int i = 0;
		for (; i < droppedFrames; i++) {
			dots[i].setVisibility(View.VISIBLE);
		}
		for (; i < 3; i++) {
			dots[i].setVisibility(View.INVISIBLE);
		}

	}

	/** PK */
	PkReadyView pkObj;
	/**
	 * Created lazily by initAnimations; fillAfter keeps each photo at its end alpha (0.3 or 1.0)
	 * after the 500 ms run.
	 */
	AlphaAnimation fadeOut, fadeIn;

	public void initAnimations() {
		fadeOut = new AlphaAnimation(1.0f, 0.3f);
		fadeOut.setRepeatCount(0);
		fadeOut.setFillAfter(true);
		fadeOut.setDuration(500);
		fadeIn = new AlphaAnimation(0.3f, 1.0f);
		fadeIn.setRepeatCount(0);
		fadeIn.setFillAfter(true);
		fadeIn.setDuration(500);
	}

	/**
	 * Marks whose turn it is. In PK mode the current side's title photo fades up to full alpha and
	 * the other down to 0.3; in normal mode the cross-fader is attached with the system photo
	 * first when isMine is true and the user photo first otherwise, then started with 100.
	 */
	@Override
	public void onProgressVisible(boolean isMine) {
		// 显示pk头像
		if (mode == MODE_PK) {
			if (fadeOut == null || fadeIn == null)
				initAnimations();
			if (isMine) {
				pkObj.titleOpPhoto.startAnimation(fadeOut);
				pkObj.titleMyPhoto.startAnimation(fadeIn);
			} else {
				pkObj.titleOpPhoto.startAnimation(fadeIn);
				pkObj.titleMyPhoto.startAnimation(fadeOut);
			}
		} else {
			crossFader.attach(isMine ? sysPhoto : userPhoto, isMine ? userPhoto : sysPhoto)
					.startSlide(100);
		}
	}

	/**
	 * The view is built only on the first call; later calls return the cached rootView, so the
	 * layouts, mode and player set up in setupArguments survive.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView == null) {

			Analytics.onEvent("tj_pk_wait", "进入");

			rootView = inflater.inflate(R.layout.frag_lesson_passing, null);
			final String title = "闯关页面";
			setPageName(title);

			toastTimer = (RelativeLayout) findView(R.id.rlToastTimer);
			toastText = (TextView) toastTimer.findViewById(R.id.mTvTost);

			LinearLayout ll = (LinearLayout) findView(R.id.llDots);
			dots[0] = (ImageView) ll.findViewById(R.id.ivDot1);
			dots[1] = (ImageView) ll.findViewById(R.id.ivDot2);
			dots[2] = (ImageView) ll.findViewById(R.id.ivDot3);

			ListenReceiver.sendCommand(getActivity(), 0);
			// The same placeholder drawable is used for all three image states; these options
			// display user and opponent avatars in onPanelVisible and onRetryVisible.
			imageOptions = ImageLoaderHelper
					.buildOptions(R.drawable.bg_nologin_person,
							R.drawable.bg_nologin_person,
							R.drawable.bg_nologin_person, 300);
			// 获取参数
			setupArguments();
		}
		return rootView;
	}

	/**
	 * With no arguments this returns before any layout lookup, so no mission starts. PK mode hides
	 * the sentence layer, shows the divider and hands pkLayout to PkReadyView, leaving the start
	 * to MSG_START_RECORD; normal mode looks up the two bottom layers and both photos, then starts
	 * at once.
	 */
	public void setupArguments() {
		Bundle bundle = getArguments();
		if (bundle == null)
			return;
		missionId = bundle.getString("missionId");
		mode = bundle.getInt(PASS_MODE_KEY);
		// 获得本层
		View opContainer = findView(R.id.rlBottom);
		if (mode == MODE_PK) {
			pkLayout = (RelativeLayout) findView(R.id.mRllayout);
			sentLayout = (RelativeLayout) findView(R.id.mRlSent);
			divider = findView(R.id.mView);
			sentLayout.setVisibility(View.GONE);
			divider.setVisibility(View.VISIBLE);
			// 初始化界面管理器
			pkObj = new PkReadyView(this, pkLayout);

		} else {
			mode = MODE_NORMAL;
			// 正常闯关是底部两层
			opLayout = (RelativeLayout) ViewHelper.find(opContainer, R.id.mRlOp, false);
			pauseLayout = (RelativeLayout) ViewHelper.find(opContainer, R.id.mRlPause, false);

			// recordLayout is found inside opLayout; onButtonsState and startPlayer dereference
			// it, so it has to be set before the player starts.
			recordLayout = (RelativeLayout) ViewHelper.find(opLayout, R.id.rlRecord, false);

			View pc = ViewHelper.find(rootView, R.id.mRlPhoto, false);
			sysPhoto = (ImageView) pc.findViewById(R.id.ivSys);
			userPhoto = (RecycleImageView) pc.findViewById(R.id.ivUser);

			startMission();
		}

	}

	/**
	 * When ensureMissionLoaded returns true the page is closed with close(true) and nothing
	 * starts. Otherwise the mission dictionary is loaded, the player starts in replay mode when
	 * the dialog type is 1, and a "pass" operation is reported for the lesson and mission.
	 */
	private void startMission() {
		if (LessonManager.ensureMissionLoaded(missionId))
			close(true);
		else {
			final LessonManager man = LessonManager.getInstance();
			AudioFocusManager.getInstance().loadDictionary(AppCore.getMissionFile(man.getLessonId(), man.getMissionId(), "mission.dic"));
			boolean diaPlay = man.getDialogType() == 1;
			startPlayer(diaPlay, missionId);

			// 统计
			StatsReporter.reportLessonOp(man.getLessonId(),
					man.getMissionId(), "pass");
		}
	}

	/**
	 * Taps that ClickGuard reports as too fast are dropped, and ids not listed here go to the base
	 * class.
	 */
	@Override
	public void onClick(View v) {
		if (clickThrottle.isFastClick())
			return;
		switch (v.getId()) {
		// 底部工具栏
		case R.id.left:
		case R.id.btnExit:
			close(false);
			break;
		case R.id.mBtnCancel:
			// 取消PK
			Analytics.onEvent("tj_pk_wait", "取消");
			close(false);
			break;
		case R.id.mIvPkPhoto:
		case R.id.mTvPKName:
			Analytics.onEvent("tj_pk_wait", "点击PK对手头像&用户名");
			break;
		case R.id.rlRecord: // 录音界面
			player.releaseResources();
			break;
		case R.id.btnPause:
			player.stopPlayback();
			break;
		case R.id.btnContinue:
			player.checkNext();
			break;
		case R.id.ivAgain:
			player.resetPass(true);
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	/**
	 * The two bottom layers exclude each other: bottomGroup shows opLayout and hides pauseLayout,
	 * otherwise the reverse. forward switches the record area alone.
	 */
	@Override
	public void onButtonsState(boolean bottomGroup, boolean forward) {
		recordLayout.setVisibility(forward ? View.VISIBLE : View.INVISIBLE);
		if (bottomGroup) {
			ViewHelper.setVisibility(pauseLayout, View.INVISIBLE);
			ViewHelper.setVisibility(opLayout, View.VISIBLE);
		} else {
			ViewHelper.setVisibility(opLayout, View.INVISIBLE);
			ViewHelper.setVisibility(pauseLayout, View.VISIBLE);
		}
	}

	/**
	 * pause true hides the continue and again buttons inside pauseLayout; false shows them.
	 */
	@Override
	public void onControlsEnabled(boolean pause) {
		int mask = pause ? View.INVISIBLE : View.VISIBLE;
		ViewHelper.setVisibility(pauseLayout, R.id.btnContinue, mask);
		ViewHelper.setVisibility(pauseLayout, R.id.ivAgain, mask);
	}

	/**
	 * Visibility is changed only when it differs, so repeated ticks only rewrite the seconds text.
	 */
	@Override
	public void onTimerState(boolean show, int seconds) {
		if (show) {
			toastText.setText(String.valueOf(seconds));
			if (toastTimer.getVisibility() != View.VISIBLE)
				toastTimer.setVisibility(View.VISIBLE);
		} else {
			if (toastTimer.getVisibility() != View.GONE)
				toastTimer.setVisibility(View.GONE);
		}
	}

	/**
	 * Coming back to a PK match after onPause set paused ends it at once through submitScore(-2);
	 * in every other case a pause broadcast goes out to stop other music.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (mode == MODE_PK && paused && player != null)
			submitScore(-2);
		else {
			stopMusic();

		}
	}

	@Override
	public void onPanelVisible(int pos, boolean playing) {
		if (mode == MODE_NORMAL) {
			if (playing) {
				ExerciseSentenceAdapter.fillAvatarIds(
						player.getEngineStatus(), photoResIds);
				userPhoto.init(UserKeys.UserSession.getUser().avatar,
						imageOptions);
			}
			// pos indexes a two-element array, so it must be 0 or 1. The ids are filled only when
			// playing is true, which is why startPlayer first calls onPanelVisible(0, true).
			sysPhoto.setImageResource(photoResIds[pos]);
		}
	}

	/**
	 * The overlay is looked up and its two photos filled only on the first show; later calls just
	 * toggle it. PK mode shows the user's and the opponent's avatars, normal mode the two role
	 * drawables. Hiding before the first show does nothing.
	 */
	@Override
	public void onRetryVisible(boolean show) {
		if (show) {
			if (switchLayout == null) {
				switchLayout = (RelativeLayout) ViewHelper.find(rootView, R.id.rlSwitch, false);
				RecycleImageView vleft = (RecycleImageView) switchLayout
						.findViewById(R.id.ivPhotoL);
				RecycleImageView vright = (RecycleImageView) switchLayout
						.findViewById(R.id.ivPhotoR);
				if (mode == MODE_PK) {
					vleft.init(UserKeys.UserSession.getUser().avatar,
							imageOptions);
					vright.init(pkObj.pkData.avatar, imageOptions);
				} else {
					vleft.setImageResource(photoResIds[0]);
					vright.setImageResource(photoResIds[1]);
				}
			}
		} else {
			if (switchLayout == null)
				return;
		}
		switchLayout.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Reads the "debug" local store. When "enable" is set, the stored score is clamped at 0 (for
	 * example -5 becomes 0), settled as the PK result in PK mode, and posted as MSG_SHOW_SCORE.
	 * The return value tells startPlayer whether to skip the normal start.
	 */
	private boolean checkDebugScore() {
		LocalDb.LocalMapStore laucher = new LocalDb
				.LocalMapStore("debug");
		boolean set = laucher.getBoolean("enable");

		if (set) {
			int ex = laucher.getInt("score");
			if (ex < 0)
				ex = 0;
			if (mode == MODE_PK) {
				LessonManager.settlePk(ex, 0);
			}
			sendMessage(MSG_SHOW_SCORE, ex, null, 0);

		}
		return set;
	}

	/**
	 * 提交平均分，结束闯关
	 */
	private void submitScore(int code) {
		// Closes this page and opens PassedFragment in normal mode or PkResultFragment in PK mode,
		// with player.passType as missionId and code as total; player must be non-null. For
		// analytics a negative code, such as the -2 from onResume, is replaced by the engine's
		// average score.
		close(false);
		new ActivityHost.ActivityLauncher(this, mode == MODE_NORMAL ? new PassedFragment() : new PkResultFragment())
				.put("missionId", player.passType)
				.put("total", code)
				.start();

		Analytics.onEvent("wys_pass_score",
				String.valueOf(code < 0 ? player.engine.getAverageScore() : code));
	}

	@Override
	public void onDestroyView() {
		// Stops the running pass before the base class tears the view down.
		if (player != null) {
			player.stopPass();
		}
		super.onDestroyView();
	}

	/**
	 * Sends the music service pause-command broadcast so other music playback pauses while the
	 * mission runs.
	 */
	private void stopMusic() {
		// 停止音乐
		Intent intent = new Intent();
		intent.setAction("com.android.music.musicservicecommand.pause");
		intent.putExtra("command", "pause");
		getActivity().sendBroadcast(intent);

	}

	/**
	 * Set only in PK mode by onPause and read by onResume to end an interrupted match.
	 */
	private boolean paused = false;

	@Override
	public void onPause() {
		super.onPause();
		// Only when the fragment stays (not being removed): a running PK match is settled with -1
		// and playback stops.
		if (!this.isRemoving()) {
			if (player != null) {
				if (mode == MODE_PK)
					LessonManager.settlePk(-1, 0);
				player.stopPlayback();
			}
			if (mode == MODE_PK)
				paused = true;
		}
	}

	@Override
	public void onDestroy() {
		// Releases the score sound created lazily in onScoreUpdate.
		if (scoreSound != null) {
			scoreSound.release(true, 0);
			scoreSound = null;
		}
		super.onDestroy();
	}

	/**
	 * 设置播放
	 */
	private void startPlayer(boolean isReplay, String missionId) {
		// PK mode uses a scoring mode seeded with the sentence scores parsed by PkReadyView. The
		// listener is set before begin and before onPanelVisible, which reads
		// player.getEngineStatus.
		if (mode == MODE_PK)
			player = new PassingMode.PassingScoreMode(pkObj.parseSentenceScores());
		else
			player = isReplay ? new PassingMode.ReplayMode()
					: new PassingMode();
		player.setListener(this);
		player.begin(missionId);
		player.bindProgressBar(recordLayout.findViewById(R.id.pbVolume));

		// A debug score skips showing the first panel and resetting the pass; the sentence view
		// and controls are bound either way.
		if (!checkDebugScore()) {
			onPanelVisible(0, true);
			player.resetPass(true);
		}
		player.bindViews(findView(R.id.mRlSent));
		player.updateControls(false);
	}

	/**
	 * Codes 2330 to 2359 go to the player once it exists; before that they match no case here and
	 * reach pkObj. MSG_START_RECORD switches recordLayout to the PK record layer before the
	 * mission starts and sets the progress maximum to 100 per sentence, so 5 sentences give 500.
	 * MSG_FINISH casts the player to the PK scoring mode, starts the retry and posts 2015 twice,
	 * the second time with 2000 as the last argument.
	 */
	@Override
	public void onEvent(int cmd, int arg1, Object obj) {
		// 这一段消息交给播放器处理
		if (player != null && cmd >= 2330
				&& cmd < 2360)
			player.onMessage(cmd, arg1, obj);
		else
			switch (cmd) {
			case MSG_START_RECORD: // 预备录音
				sentLayout.setVisibility(View.VISIBLE);
				recordLayout = (RelativeLayout) ViewHelper.find(findView(R.id.rlBottom), R.id.mRlPkRecord, false);
				if (recordLayout == null)
					close(true);
				else {
					startMission();

					pkObj.setMaxProgress(LessonManager.getInstance().getSentenceCount() * 100);

				}
				break;
			case MSG_FINISH:
				((PassingMode.PassingScoreMode) player).startRetry();
				sendMessage(2015, 0, null, 0);
				sendMessage(2015, 0, null, 2000);
				break;
			case MSG_SHOW_SCORE:
				// 显示分数
				submitScore(arg1);
				break;
			case 2361:
				submitScore(arg1);
				break;
			default:
				if (pkObj != null) {
					pkObj.onEvent(cmd, arg1, obj);
				}
			}

	}

	/**
	 * handle score change
	 */
	@Override
	public void onScoreUpdate(int sent_pos, int patch_pos, int draft,
			boolean next) {
		// sent_pos -1 only updates the PK score. Any other value plays the score sound, creating
		// the helper once and reusing it until onDestroy releases it, then reports the round to
		// pkObj. Both branches use pkObj, so this only works in PK mode.
		if (sent_pos == -1) {
			pkObj.updatePkScore(draft, patch_pos);
		} else {
			if (scoreSound == null)
				scoreSound = new MediaPlayerHelper();
			scoreSound.startRawPlayback(getActivity(), R.raw.pk_score, null,
					null, -1);
			pkObj.onRoundResult(sent_pos, draft, patch_pos, next);
		}
	}

	@Override
	public boolean onBackPressed() {
		return mode == MODE_PK;
	}
}

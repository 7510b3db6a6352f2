/*
 * Drives the audio player screen: it shows the current audio's title, a lyric list synced to
 * playback, the playlist, a seek bar, the loop mode, the lyric display mode, a sleep timer, a
 * download button and a word-lookup popup. The shared ListenManager supplies the player, the
 * playlist and the live state. onResume registers this fragment and onPause unregisters it, and in
 * between onStatus and onProgress push playback changes into the views. When the playing audio
 * changes, its lyric is read from a cached file or downloaded, and the download result comes back
 * through onPostDownload and the message queue into onEvent. Delayed messages drive the timer
 * countdown, download polling, lyric scrolling and resuming after the dictionary popup closes, and
 * playState and dicPauseState are shared between the dictionary callbacks and the status callback.
 */
package com.telnevia.talk.listen;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.bean.listen.AlbumInfo.Audio;
import com.telnevia.talk.bean.listen.AlbumInfo.DownInfo;
import com.telnevia.talk.bean.listen.LyricInfo;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.util.AnimationHelper;
import com.telnevia.talk.util.ToastHelper;
import com.telnevia.talk.view.DictFloatView;
import com.telnevia.talk.view.customtextview.KeyWordTextView;
import com.talk51.afast.utils.NetUtil;
import com.talk51.afast.view.RecycleImageView;

import org.solnedex.TextParser;
import app.database.LocalDb.LocalValues;
import app.download.DownloadController;
import app.download.DownloadPolicy;
import app.download.DownloadTask;
import app.frame.Analytics;
import app.frame.Closeables;
import z.load.LoadConstants;
import z.load.PlayerController;
import z.load.RequestState;
import app.util.HashUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Acts as its own seek bar listener, lyric word listener, download post-listener and player
 * listener, and as the Closeable handed to the dictionary popup.
 */
public class AudioListenFragment extends BaseTitleFragment implements AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener,
		KeyWordTextView.DicListener, Closeable, DownloadPolicy.PostDownloadListener, LoadConstants.Listener {
	/**
	 * Message codes posted with sendMessage and handled in onEvent, several with a delay.
	 */
	public static final int MSG_REFRESH = 5400;
	public static final int MSG_DOWNLOAD_REFRESH = 5401;// 自动刷新下载
	public static final int MSG_SCROLL_LYRIC = 5402;// 滚动字幕
	public static final int MSG_LYRIC_DOWNLOADED = 5403;
	public static final int MSG_DIC_RESUME = 5404;
	private static final int DLG_DOWNLOAD = 5404;
	private static final int MSG_TIMER_TICK = 5405;
	/**
	 * Adapters report position + 10000 as the item id; onItemClick subtracts it again and ignores
	 * any smaller id.
	 */
	private static final int ITEM_ID_OFFSET = 10000;

	/**
	 * Shared player manager, set in initAdapters; holds the player, the playlist, the live state,
	 * the download manager and sleepDeadline.
	 */
	private ListenManager playerRef;

	private static final String STAT_TAG = "tj_lis_audio";
	private DictFloatView dictionaryPopup;// 单词浮窗
	private Closeable dictionaryCloseable;
	/**
	 * Last status and progress applied to this screen; onStatus delegates change detection to it,
	 * and onProgress compares it field by field to skip redundant view updates.
	 */
	public RequestState lastState = new RequestState();

	private TextView statusText;
	private ImageView resLocIcon;
	private RelativeLayout listLayout, moreLayout;
	private ListView lyricListView, songListView;
	private ImageView playIcon, playModeIcon, playBgTwo, playBgThree;
	private RelativeLayout playAnimLayout;
	private TextView durationText, errorText;
	private SeekBar progressBar;
	private ImageView loadingIcon;
	/**
	 * Half the screen height: the lyric list uses a quarter of the screen as bottom padding and
	 * scrolls the current line to a sixth of the screen from the top.
	 */
	private int halfHeight;
	private Context context;
	private View guideView; // 播放器页面引导

	private PlayerController seekController;// seek
	/**
	 * Playlist shared with the manager; this fragment writes lrcMode, loopMode, maxShuffleSize
	 * (the selected timer option, 4 to 7) and lastPlayedId (when the timer was set, in ms).
	 */
	private AlbumPlaylist playConfigRef; // 播放信息
	private Audio currentAudio;
	private DownInfo downInfo;
	/**
	 * The playlist's own audios list, so songAdapter shows the playlist contents directly.
	 */
	public ArrayList<Audio> audioList;
	private LyricListAdapter lyricAdapter;
	/**
	 * Lines of the current audio's lyric in file order; findLyricIndex's binary search needs their
	 * times to be ascending.
	 */
	public ArrayList<LyricInfo> lyricList = new ArrayList<LyricInfo>();
	private LyricListAdapter songAdapter;
	/**
	 * Slots 0-3 hold the lyric options (Chinese, English, both, none), slots 4-7 the timer options
	 * whose indexes equal TIMER_30..TIMER_OFF, and slot 8 the countdown text; all stay null until
	 * showMorePanel first runs.
	 */
	private TextView[] optionViews = new TextView[9];

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root view is kept across view recreation, so inflation, adapters and the guide run
		// only once.
		if (rootView == null) {
			Analytics.onEvent(STAT_TAG, "进入");
			rootView = inflater.inflate(R.layout.frag_audio_listen, null);
			setPageName("趣听播放页面");
			context = getActivity();
			initViews();
			initAdapters();
			showGuide();
		}
		return rootView;
	}

	private void initViews() {
		statusText = (TextView) findView(R.id.tv_title);
		resLocIcon = (ImageView) findView(R.id.mIvResLoc);
		lyricListView = (ListView) findView(R.id.mLvLyric);
		durationText = (TextView) findView(R.id.mTvAudioTime);
		progressBar = (SeekBar) findView(R.id.mSbProgress);
		playModeIcon = (ImageView) findView(R.id.mIvPlayMode);
		playIcon = (ImageView) findView(R.id.mIvPlay);
		playAnimLayout = (RelativeLayout) findView(R.id.mRlPlayAnim);
		playBgTwo = (ImageView) findView(R.id.mIvPlayBg2);
		playBgThree = (ImageView) findView(R.id.mIvPlayBg3);
		listLayout = (RelativeLayout) findView(R.id.mRlMg);
		loadingIcon = (ImageView) findView(R.id.mIvLoading);
		moreLayout = (RelativeLayout) findView(R.id.mRlMore);
		songListView = (ListView) findView(R.id.mLvSong);
		errorText = (TextView) findView(R.id.mTvError);
		progressBar.setOnSeekBarChangeListener(this);
		halfHeight = AppHolder.screenHeight / 2;
		// The bottom padding lets the last lyric lines scroll up toward the middle of the screen.
		lyricListView.setPadding(0, AppHolder.dpToPx(56f), 0, halfHeight / 2);
	}

	/** 初始化 */
	private void initAdapters() {
		lyricAdapter = new LyricListAdapter(lyricList);
		lyricListView.setAdapter(lyricAdapter);
		playerRef = ListenManager.getInstance();
		seekController = playerRef.getPlayer();
		playConfigRef = playerRef.getPlaylist();
		audioList = playConfigRef.audios;
		songAdapter = new LyricListAdapter(audioList);
		songListView.setAdapter(songAdapter);
		songListView.setOnItemClickListener(this);
		lyricListView.setOnItemClickListener(this);
		// false only sets the icon from the saved loop mode without cycling it.
		changePlayMode(false);
		// clear = true skips option highlighting, because optionViews is still empty here, and
		// keeps the lyric-failure text hidden while no lyric is loaded yet.
		setLyricMode(LRC_EN, true);
	}

	private void showGuide() {
		// The guide appears once: the flag is stored as soon as it is shown, and the lyric mode
		// button stays hidden until the guide is tapped away (mRlGuide).
		if (rootView != null && !LocalValues.getBoolean("guide", "guide_listen")) {
			guideView = View.inflate(getActivity(), R.layout.guide_listen, null);
			RecycleImageView rigGui = (RecycleImageView) guideView.findViewById(R.id.mRIvGui);
			rigGui.init(R.drawable.guide_listen, null);
			Closeables.ViewHelper.setVisibility(rootView, R.id.mIvLyricMode, View.INVISIBLE);
			Closeables.ViewHelper.setParent(guideView, (ViewGroup) rootView, null);
			LocalValues.putBoolean("guide", "guide_listen", true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// After stopAndNotify, registers this fragment with the manager and replays the current
		// state, so the screen catches up with playback that changed while it was paused.
		playerRef.stopAndNotify(false, false);
		playerRef.put(this, this);
		refreshPlayState();
		if (statusText != null) {
			statusText.setSelected(true);
		}
	}

	/** 刷新播放的状态 */
	private void refreshPlayState() {
		// Replays the manager's state through the same callbacks as live updates; lastState drops
		// the parts that did not change.
		RequestState m = playerRef.state;
		onStatus(m.url, m.status);
		onProgress(m.url, m.progress, m.secondary, m.max);
	}

	// 字幕模式
	public static final int LRC_BOTH = 0;
	public static final int LRC_CN = 1;
	public static final int LRC_EN = 2;
	public static final int LRC_NONE = 3;
	// 定时关闭
	public static final int TIMER_30 = 4;
	public static final int TIMER_60 = 5;
	public static final int TIMER_90 = 6;
	public static final int TIMER_OFF = 7;
	private int playState = 0; // 播放状态: 0 暂停, 1 播放
	// 0 无词典, 1 词典暂停了播放, 2 打开词典时已暂停, 3 词典关闭后等待恢复播放
	private int dicPauseState = 0;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:// 返回
			Analytics.onEvent(STAT_TAG, "返回");
			// While the dictionary popup is involved, back hides the popup instead of leaving the
			// page.
			if (dicPauseState != 0 && dictionaryPopup != null)
				dictionaryPopup.hide();
			else
				close(true);
			break;
		case R.id.mIvShare:
			Analytics.onEvent(STAT_TAG, "分享");
			share();
			break;
		case R.id.mIvAudioList:
			Analytics.onEvent(STAT_TAG, "播放列表");
			showPlaylist();
			break;
		case R.id.mIvPlayMode:
			Analytics.onEvent(STAT_TAG, "循环模式");
			changePlayMode(true);
			break;
		case R.id.mIvPre:
			Analytics.onEvent(STAT_TAG, "上一首");
			switchAudio(-1);
			break;
		case R.id.mIvPlay:
			Analytics.onEvent(STAT_TAG, "播放/暂停");
			togglePlayPause();
			break;
		case R.id.mIvNext:
			Analytics.onEvent(STAT_TAG, "下一首");
			switchAudio(1);
			break;
		case R.id.mIvLyricMode:
			Analytics.onEvent(STAT_TAG, "收听模式");
			showMorePanel(moreLayout.getVisibility() != View.VISIBLE);
			break;
		case R.id.mIvResLoc:// 下载
			Analytics.onEvent(STAT_TAG, "下载");
			// Mode 0 only warns that the network is down, mode 1 downloads at once, and mode 2
			// first asks for confirmation in a dialog.
			switch (playerRef.getDownloadManager().networkMode) {
			case 0:
				ToastHelper.showDialogToast(rootView.getContext(), "网络似乎断开了，请检查连接");
				break;
			case 1:
				downloadAudio();
				break;
			case 2:
				View dlg = View.inflate(rootView.getContext(), R.layout.dlg_left_right, null);
				Button mBtnDlgRight = (Button) Closeables.ViewHelper.setText(dlg, R.id.mBtnDlgRight, "取消");
				Button mBtnDlgLeft = (Button) Closeables.ViewHelper.setText(dlg, R.id.mBtnDlgLeft, "继续下载");
				Closeables.ViewHelper.setText(dlg, R.id.mTvContent, R.string.wifi_error_hide);
				mBtnDlgRight.setOnClickListener(this);
				mBtnDlgLeft.setOnClickListener(this);
				// Both dialog buttons are routed back into this onClick.
				showDialog(DLG_DOWNLOAD, dlg, false, R.style.SpecialDialog);
				break;
			default:
				break;
			}
			break;
		case R.id.mTvCn:// 中文
			Analytics.onEvent(STAT_TAG, "中文");
			setLyricMode(LRC_CN, false);
			break;
		case R.id.mTvEn:
			Analytics.onEvent(STAT_TAG, "英文");// 英文
			setLyricMode(LRC_EN, false);
			break;
		case R.id.mTvBoth:
			Analytics.onEvent(STAT_TAG, "中/英");// 中英
			setLyricMode(LRC_BOTH, false);
			break;
		case R.id.mTvNull:
			setLyricMode(LRC_NONE, false);
			Analytics.onEvent(STAT_TAG, "无");// 无
			break;
		case R.id.right2:
			listLayout.setVisibility(View.GONE);
			break;
		case R.id.mRlMore:
			showMorePanel(moreLayout.getVisibility() != View.VISIBLE);
			Analytics.onEvent(STAT_TAG, "更多");
			break;
		case R.id.mTvClose1:
			// Timer options pass their optionViews index, which matches TIMER_30..TIMER_OFF.
			setTimer(4, true);
			Analytics.onEvent(STAT_TAG, "30");
			break;
		case R.id.mTvClose2:
			setTimer(5, true);
			Analytics.onEvent(STAT_TAG, "60");
			break;
		case R.id.mTvClose3:
			setTimer(6, true);
			Analytics.onEvent(STAT_TAG, "90");
			break;
		case R.id.mTvClose4:
			setTimer(7, true);
			Analytics.onEvent(STAT_TAG, "禁用");
			break;
		case R.id.mRlGuide:
			if (guideView != null) {
				if (rootView != null) {
					Closeables.ViewHelper.setVisibility(rootView, R.id.mIvLyricMode, View.VISIBLE);
				}
				Closeables.ViewHelper.setParent(guideView, null, null);
				guideView = null;
			}
			break;
		// Falls through on purpose, so the confirm button starts the download and then dismisses
		// the dialog like the cancel button.
		case R.id.mBtnDlgLeft:
			downloadAudio();
		case R.id.mBtnDlgRight:
			dismissDialog(DLG_DOWNLOAD);
			break;
		default:
			break;
		}
	}

	/** 分享当前音频 */
	private void share() {
		// Without a network this only shows a toast; sharing still goes ahead.
		if (!NetUtil.checkNet(getActivity()))
			showToast("请检查您的网络是否正常");
		if (currentAudio != null) {
			// The share link carries the audio id and the app version; the mp3 URL is attached as
			// music.
			shareBuilder(4).setTitle("我在听【" + currentAudio.nameCn + "】").setText("英语").setUrl(ApiUrls.showAudioShareUrl + "?audioId=" + currentAudio.id + "&curVersion=" + AppHolder.versionName).setMusicUrl(currentAudio.mp3Url)
					.show();
		}
	}

	/** 显示或隐藏更多界面 */
	private void showMorePanel(boolean show) {
		// While the panel is open it takes the place of the seek bar and the duration text.
		moreLayout.setVisibility(show ? View.VISIBLE : View.GONE);
		progressBar.setVisibility(show ? View.GONE : View.VISIBLE);
		durationText.setVisibility(show ? View.GONE : View.VISIBLE);
		// The panel is inflated anew on every call, even when hiding, so optionViews always points
		// at the newest copy.
		View content = View.inflate(rootView.getContext(), R.layout.page_play_more, null);
		optionViews[0] = (TextView) content.findViewById(R.id.mTvCn);
		optionViews[1] = (TextView) content.findViewById(R.id.mTvEn);
		optionViews[2] = (TextView) content.findViewById(R.id.mTvBoth);
		optionViews[3] = (TextView) content.findViewById(R.id.mTvNull);
		optionViews[4] = (TextView) content.findViewById(R.id.mTvClose1);
		optionViews[5] = (TextView) content.findViewById(R.id.mTvClose2);
		optionViews[6] = (TextView) content.findViewById(R.id.mTvClose3);
		optionViews[7] = (TextView) content.findViewById(R.id.mTvClose4);
		optionViews[8] = (TextView) content.findViewById(R.id.mTvTimer);
		// Re-highlights the saved lyric mode in the fresh panel.
		setLyricMode(playConfigRef.lrcMode, false);
		// Expires a timer whose deadline has passed: for mode 5 set at time T, mLeft is 3,600,000
		// ms, so once now is past T + 3,600,000 the mode becomes 7 (off).
		if (playConfigRef.maxShuffleSize != 7) {
			long mLeft = 0;
			switch (playConfigRef.maxShuffleSize) {
			case 4:
				mLeft = 30 * 60 * 1000;
				break;
			case 5:
				mLeft = 60 * 60 * 1000;
				break;
			case 6:
				mLeft = 90 * 60 * 1000;
				break;
			}
			if (mLeft + playConfigRef.lastPlayedId < System.currentTimeMillis()) {
				playConfigRef.maxShuffleSize = 7;
			}
		}
		// needSet = false only moves the highlight and keeps the running deadline.
		setTimer(playConfigRef.maxShuffleSize, false);
		if (show) {
			RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			Closeables.ViewHelper.setParent(content, moreLayout, lps);
			// Ticks only start while a deadline is set; turning the timer off stores -1.
			if (playerRef.sleepDeadline > 0) {
				sendMessage(MSG_TIMER_TICK, 0, null, 1000);
			}
		} else {
			moreLayout.removeAllViews();
		}
	}

	/** 下载当前音频 */
	private void downloadAudio() {
		// Three cases: the audio is already downloaded, it is already queued, or it is new. Queued
		// and new audio are polled every second through MSG_DOWNLOAD_REFRESH until their state
		// reaches -3.
		if (currentAudio != null && !TextUtils.isEmpty(currentAudio.id)) {
			Audio local = playerRef.getDownloadManager().getAudioById(currentAudio.id);
			if (local != null) {
				resLocIcon.setImageResource(R.drawable.icon_resloc);
				downInfo = null;
				showToast(R.string.download_end);
				return;
			}
			Audio remote = playerRef.getDownloadManager().findByUrl(currentAudio.id);
			if (remote != null) {
				downInfo = remote.dinfo;
				// Removing before sending keeps a single polling chain instead of stacking
				// several.
				removeMessage(MSG_DOWNLOAD_REFRESH);
				sendMessage(MSG_DOWNLOAD_REFRESH, 0, null, 1000);
				showToast(R.string.download_ing);
				return;
			}
			if (local == null && remote == null) {
				showToast(R.string.download_add);
			}
			playerRef.getDownloadManager().enqueue(currentAudio, this);
			downInfo = currentAudio.dinfo;
			removeMessage(MSG_DOWNLOAD_REFRESH);
			sendMessage(MSG_DOWNLOAD_REFRESH, 0, null, 1000);
		}
	}

	/** 切换音频 */
	private void switchAudio(int mode) {
		// -1 goes to the previous track and 1 to the next; a non-empty return is a message for the
		// user.
		String msg = playerRef.skipTrack(mode);
		if (!TextUtils.isEmpty(msg)) {
			showToast(msg);
		}
	}

	/** 改变播放/暂停状态 */
	private void togglePlayPause() {
		// Flips playState at once; onStatus sets it again from the real status when the player
		// reports back.
		log("changePlayState:mPlayState=" + playState + ",mDicPause=" + dicPauseState);
		if (playState == 0) {
			playerRef.resumePlayback();
			playState = 1;
		} else {
			playerRef.pause();
			playState = 0;
		}
	}

	/** 切换倒计时 */
	private void setTimer(int mode, boolean needSet) {
		// mode is the optionViews index itself; the previous option loses its highlight.
		optionViews[mode].setSelected(true);
		if (mode != playConfigRef.maxShuffleSize) {
			optionViews[playConfigRef.maxShuffleSize].setSelected(false);
			playConfigRef.maxShuffleSize = mode;
		}
		// Stores the start time in lastPlayedId and sets the deadline from it: mode 4 at time N
		// gives N + 1,800,000 ms, with the first tick 100 ms later. Mode 7 clears the deadline and
		// hides the countdown.
		if (needSet) {
			playConfigRef.lastPlayedId = System.currentTimeMillis();
			removeMessage(MSG_TIMER_TICK);
			switch (mode) {
			case 4:
				playerRef.sleepDeadline = playConfigRef.lastPlayedId + 30 * 60 * 1000;
				sendMessage(MSG_TIMER_TICK, 0, null, 100);
				break;
			case 5:
				playerRef.sleepDeadline = playConfigRef.lastPlayedId + 60 * 60 * 1000;
				sendMessage(MSG_TIMER_TICK, 0, null, 100);
				break;
			case 6:
				playerRef.sleepDeadline = playConfigRef.lastPlayedId + 90 * 60 * 1000;
				sendMessage(MSG_TIMER_TICK, 0, null, 100);
				break;
			case 7:
				playerRef.sleepDeadline = -1;
				optionViews[8].setText("00:00");
				optionViews[8].setVisibility(View.GONE);
				break;
			}
		}
	}

	/** 显示播放列表 */
	private void showPlaylist() {
		listLayout.setVisibility(View.VISIBLE);
	}

	/** 设置模式选择状态 */
	private void setOptionSelected(int idx, boolean selected) {
		// Maps LRC_CN, LRC_EN, LRC_BOTH and LRC_NONE to optionViews slots 0, 1, 2 and 3.
		switch (idx) {
		case LRC_BOTH:
			optionViews[2].setSelected(selected);
			break;
		case LRC_CN:
			optionViews[0].setSelected(selected);
			break;
		case LRC_EN:
			optionViews[1].setSelected(selected);
			break;
		case LRC_NONE:
			optionViews[3].setSelected(selected);
			break;
		}
	}

	/** 设置歌词模式 */
	private void setLyricMode(int mode, boolean clear) {
		// clear = true keeps the stored mode and the highlights and only refreshes the lyric
		// views.
		if (!clear) {
			setOptionSelected(mode, true);
			if (mode != playConfigRef.lrcMode) {
				setOptionSelected(playConfigRef.lrcMode, false);
				playConfigRef.lrcMode = mode;
			}
		}
		errorText.setVisibility(View.GONE);
		refreshLyricView(clear);
		if (playConfigRef.lrcMode == LRC_CN)
			checkChineseLyric();
		lyricAdapter.notifyChanged();
	}

	private void refreshLyricView(boolean clear) {
		// Lyric modes show the list, or an error when no lines are loaded, and the clear flag
		// suppresses that error. LRC_NONE shows the animated play background instead.
		if (playConfigRef.lrcMode != LRC_NONE) {
			playAnimLayout.setVisibility(View.GONE);
			if (lyricList.size() > 0) {
				lyricListView.setVisibility(View.VISIBLE);
				errorText.setVisibility(View.GONE);
				checkChineseLyric();
			} else {
				AnimationHelper.stopLoading(loadingIcon, null);
				errorText.setText("加载字幕失败");
				if (!clear)
					errorText.setVisibility(View.VISIBLE);
				lyricListView.setVisibility(View.GONE);
			}
			playBgTwo.clearAnimation();
			playBgThree.clearAnimation();
		} else {
			errorText.setVisibility(View.GONE);
			lyricListView.setVisibility(View.GONE);
			playAnimLayout.setVisibility(View.VISIBLE);
			updatePlayAnimation();
		}
	}

	/** 切换动画 */
	private void updatePlayAnimation() {
		// Status 6, which onStatus treats as playing, spins the outer image every 2.5 s and pulses
		// the inner one between 90% and 100% size, both without end.
		if (playerRef.state.status == 6) {
			RotateAnimation rotate = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			rotate.setDuration(2500);
			rotate.setInterpolator(new LinearInterpolator());
			rotate.setRepeatCount(-1);
			playBgThree.startAnimation(rotate);
			ScaleAnimation value = new ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
			value.setDuration(1500);
			value.setRepeatCount(-1);
			value.setInterpolator(new BounceInterpolator());
			playBgTwo.startAnimation(value);
		} else {
			playBgTwo.clearAnimation();
			playBgThree.clearAnimation();
		}
	}

	private void showToast(String msg) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}

	/** 修改播放模式 */
	private void changePlayMode(boolean needChange) {
		if (needChange) {
			// Cycles 0 → 2 → 1 → 0 and saves the playlist; the icons show 0 as cycle, 1 as single
			// repeat and 2 as random.
			switch (playConfigRef.loopMode) {
			case 0:
				playConfigRef.loopMode = 2;
				showToast("随机播放");
				break;
			case 1:
				playConfigRef.loopMode = 0;
				showToast("顺序播放");
				break;
			case 2:
				playConfigRef.loopMode = 1;
				showToast("单曲循环");
				break;
			}
			playConfigRef.save();
		}
		switch (playConfigRef.loopMode) {
		case 0:
			playModeIcon.setImageResource(R.drawable.cycle_mode);
			break;
		case 1:
			playModeIcon.setImageResource(R.drawable.one_mode);
			break;
		case 2:
			playModeIcon.setImageResource(R.drawable.random_mode);
			break;
		}
	}

	@Override
	public boolean onStatus(String url, int status) {
		// Acts only when lastState reports a change; a new current audio in the playlist also
		// resets the lyric, the highlights and the download icon.
		if (lastState.onStatus(url, status)) {
			Audio next = playConfigRef.getAudio(playConfigRef.currentPosition);
			if (next != null && next != currentAudio) {
				AnimationHelper.stopLoading(loadingIcon, null);
				// reset the lyric id to zero
				lyricAdapter.selectedIndex = 0;
				// reset the list id to playlist's current id
				songAdapter.selectedIndex = playConfigRef.currentPosition;
				// remove the old lyric list
				lyricList.clear();
				// current audio which are playing
				currentAudio = next;
				if (next != null && !TextUtils.isEmpty(next.nameCn)) {
					statusText.setText(next.nameCn);
				}
				// 使用online地址来做歌词下载的识别
				String onlineLyricUrl = next.lrcUrl;
				// The cache name is the MD5 of the online lyric URL plus ".txt", so every audio
				// with the same lyric URL reuses one file.
				String fname = HashUtils.md5(onlineLyricUrl) + ".txt";
				// 下载器
				DownloadManager ad = playerRef.getDownloadManager();
				File lyric = new File(ad.lyricDir, fname);
				// exist the lyric file and be ready for use
				if (!lyric.exists()) {
					// Starts the download with this fragment as post-listener; the result returns
					// through onPostDownload as MSG_LYRIC_DOWNLOADED.
					AnimationHelper.startLoading(loadingIcon, lyricListView);
					// 不显示播放背景动画
					playAnimLayout.setVisibility(View.GONE);
					// Lyric fname AND lyric url AND lyric file
					DownloadController.create(fname, onlineLyricUrl, lyric.getAbsoluteFile(), this);
				} else {
					// lyricList was cleared above, so loading appends only the new audio's lines.
					loadLyricFile(lyric);
					checkChineseLyric();
					refreshLyricView(false);
				}
				// 初始化下载状态
				Audio localAudio = ad.getAudioById(currentAudio.id);
				if (localAudio != null) {
					resLocIcon.setImageResource(R.drawable.icon_resloc);
					downInfo = null;
				} else {
					Audio remoteAudio = ad.findByUrl(currentAudio.id);
					if (remoteAudio != null) {
						downInfo = remoteAudio.dinfo;
						removeMessage(MSG_DOWNLOAD_REFRESH);
						sendMessage(MSG_DOWNLOAD_REFRESH, 0, null, 1000);
					}
					resLocIcon.setImageResource(R.drawable.icon_resonline);
				}
				lyricAdapter.notifyChanged();
				songAdapter.notifyChanged();
				// Scrolls back to the first line once the lists have redrawn.
				sendMessage(MSG_SCROLL_LYRIC, 0, null, 100);
			}
			// Statuses 0, 1, 2 and 4 reset the button and both progress bars, 6 means playing and
			// 7 means paused.
			switch (status) {
			case 0:
			case 1:
			case 2:
			case 4:
				playState = 0;
				playIcon.setImageResource(R.drawable.audio_play);
				progressBar.setProgress(0);
				progressBar.setSecondaryProgress(0);
				break;
			case 6:
				log("onPlayStateChange-Play:mPlayState=" + playState + ",mDicPause=" + dicPauseState);
				/* 如果暂停状态位是由词典设置,那么 */
				if (dicPauseState == 1 || dicPauseState == 2) {
					// If playback starts while the dictionary popup is open, it is paused again
					// and marked as paused by the dictionary, so closing the popup resumes it.
					playerRef.pause();
					dicPauseState = 1;
				} else {
					playState = 1;
					playIcon.setImageResource(R.drawable.audio_play2);
				}
				break;
			case 7:
				log("onPlayStateChange-Pause:mPlayState=" + playState + ",mDicPause=" + dicPauseState);
				playState = 0;
				playIcon.setImageResource(R.drawable.audio_play);
				break;
			}
			updatePlayAnimation();
		}
		return false;
	}

	/** 中文模式下没有中文翻译时给出提示 */
	private void checkChineseLyric() {
		// Only the first line is checked for a Chinese translation.
		if (playConfigRef.lrcMode == LRC_CN && lyricList != null && lyricList.size() > 0 && TextUtils.isEmpty(lyricList.get(0).cn)) {
			lyricListView.setVisibility(View.GONE);
			errorText.setText("暂无中文翻译");
			errorText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onEvent(int what, int arg1, Object arg2) {
		switch (what) {
		case MSG_TIMER_TICK:
			// A passed deadline switches the timer off (mode 7). Otherwise it shows mm:ss, e.g.
			// 1,805,000 ms left → 1805 s → "30:05", and ticks again after a second; the text is
			// updated only while the panel is visible.
			long offset = playerRef.sleepDeadline - System.currentTimeMillis();
			if (offset < 0) {
				setTimer(7, true);
				removeMessage(MSG_TIMER_TICK);
			} else {
				long seconds = offset / 1000;
				if (optionViews[8] != null && moreLayout.getVisibility() == View.VISIBLE) {
					String msg = String.format("%02d:%02d", seconds / 60, seconds % 60);
					optionViews[8].setText(msg);
					if (optionViews[8].getVisibility() != View.VISIBLE) {
						optionViews[8].setVisibility(View.VISIBLE);
					}
				}
				sendMessage(MSG_TIMER_TICK, 0, null, 1000);
			}
			break;
		case MSG_DOWNLOAD_REFRESH:// 这里是下载
			if (downInfo != null) {
				// Polling stops when the state reaches -3, and the icon then shows the audio as
				// local.
				if (downInfo.mState == -3) {
					downInfo = null;
					resLocIcon.setImageResource(R.drawable.icon_resloc);
				} else {
					sendMessage(MSG_DOWNLOAD_REFRESH, 0, null, 1000);
				}
			}
			break;
		case MSG_SCROLL_LYRIC:
			// Before Honeycomb the list jumps instead of scrolling smoothly; either way the
			// current line lands a sixth of the screen below the top.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				lyricListView.setSelectionFromTop(lyricAdapter.selectedIndex, halfHeight / 3);
			} else {
				lyricListView.smoothScrollToPositionFromTop(lyricAdapter.selectedIndex, halfHeight / 3, 500);
			}
			break;
		case MSG_LYRIC_DOWNLOADED:
			// 实现下载回调
			if (currentAudio == null || arg2 == null || currentAudio.lrcUrl == null) {
				break;
			}
			DownloadTask task = (DownloadTask) arg2;
			if (task.getUrl() == null || !task.getUrl().equals(currentAudio.lrcUrl)) {
				break;
			}
			AnimationHelper.stopLoading(loadingIcon, null);
			// arg1 is 1 on success, as set by onPostDownload.
			if (arg1 == 1) {
				loadLyricFile(task.file2);
				lyricAdapter.notifyChanged();
				refreshLyricView(false);
				errorText.setVisibility(View.GONE);
				checkChineseLyric();
			} else {
				AnimationHelper.stopLoading(loadingIcon, null);
				errorText.setText("加载字幕失败");
				errorText.setVisibility(View.VISIBLE);
			}
			break;
		case MSG_DIC_RESUME:
			// Resumes only if still waiting; a new lookup in onDicResult sets the state back to 1
			// and removes this message.
			if (dicPauseState == 3) {
				dicPauseState = 0;
				if (playState == 0) {
					togglePlayPause();
				}
			}
			break;
		default:
			super.onEvent(what, arg1, arg2);
			break;
		}
	}

	@Override
	public boolean onProgress(String url, int progress, int secondary, int max) {
		// max is in milliseconds; the duration text shows it in whole seconds.
		if (lastState.max != max) {
			lastState.max = max;
			durationText.setText(formatTime(max / 1000));
			progressBar.setMax(max);
		}
		if (lastState.secondary != secondary) {
			lastState.secondary = secondary;
			progressBar.setSecondaryProgress(secondary);
		}
		if (lastState.progress != progress) {
			lastState.progress = progress;
			progressBar.setProgress(progress);
			// 自动滚动歌词
			if (lyricList.size() > 0) {
				int pos = findLyricIndex(lyricList.size(), progress);
				if (pos != lyricAdapter.selectedIndex) {
					scrollLyricTo(pos);
				}
			}
		}
		return false;
	}

	/** 根据二分法找歌词的位置 */
	public int findLyricIndex(int lrcSize, int progress) {
		// Returns the last line whose time is at or before progress, or 0 before the first line;
		// the list must not be empty. With times 0, 5000, 9000, 14000 and progress 10000: mid 1 →
		// start 1, mid 2 → start 2, the loop ends, 14000 > 10000, so the result is 2.
		int start = 0, end = lrcSize - 1;
		while (start < end - 1) {
			int mid = (start + end) / 2;
			int time = lyricList.get(mid).time;
			if (time == progress) {
				return mid; // 完全匹配
			}
			if (time > progress) {
				end = mid;
			} else {
				start = mid;
			}
		}
		// 找到开始的位置
		if (lyricList.get(end).time <= progress)
			start = end;
		return start;
	}

	/**
	 * Highlights the line, redraws, and lets MSG_SCROLL_LYRIC scroll it into place.
	 */
	private void scrollLyricTo(int position) {
		lyricAdapter.selectedIndex = position;
		lyricAdapter.notifyChanged();
		sendMessage(MSG_SCROLL_LYRIC, 0, null, 0);
		log("重新绘制了一遍歌词   >>> " + lyricAdapter.selectedIndex + "  >>>  " + position);
	}

	/** 格式化播放时间 */
	private static String formatTime(int seconds) {
		// Minutes do not wrap into hours: 3725 s gives "62:05".
		if (seconds == 0) {
			return "00:00";
		}
		String msg = String.format("%02d:%02d", seconds / 60, seconds % 60);
		return msg;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only drags by the user seek; the setProgress calls from onProgress arrive with fromUser
		// false, so they do not seek back.
		if (fromUser) {
			seekController.seekTo(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Ids below the offset belong to no adapter item and are ignored.
		if (id < ITEM_ID_OFFSET) {
			return;
		}
		int realPos = (int) (id - ITEM_ID_OFFSET);
		if (parent == lyricListView) {
			// Tapping another lyric line seeks to its start time; tapping the current line does
			// nothing.
			if (realPos < lyricList.size() && realPos != lyricAdapter.selectedIndex) {
				int currentPos = lyricList.get(realPos).time;
				Analytics.onEvent(STAT_TAG, "歌词");
				seekController.seekTo(currentPos);
			}
		} else {
			if (realPos < audioList.size()) {
				// 当前播放的条目列表==列表中的条目
				if (realPos == songAdapter.selectedIndex) {
					playerRef.resumePlayback();
				} else {
					playerRef.playAt(realPos);
				}
				listLayout.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onBackPressed() {
		// Back closes the dictionary first, then the playlist, then the more panel; false leaves
		// the back press to the host.
		if (dicPauseState != 0 && dictionaryPopup != null) {
			dictionaryPopup.hide();
			return true;
		} else if (listLayout.getVisibility() == View.VISIBLE) {
			listLayout.setVisibility(View.GONE);
			return true;
		} else if (moreLayout.getVisibility() == View.VISIBLE) {
			showMorePanel(false);
			return true;
		}
		return false;
	}

	@Override
	public boolean onPostDownload(DownloadTask task, boolean success) {
		if (success) {
			DownloadPolicy.RenameDownloadListener.moveToTarget(task);
		}
		sendMessage(MSG_LYRIC_DOWNLOADED, success ? 1 : 0, task, 0);
		return true;
	}

	/** 加载歌词文件 */
	public void loadLyricFile(File f) {
		// 检查合法性
		if (!f.exists() || !f.isFile()) {
			return;
		}
		// Parses lines of the form "[m:s]English#**#Chinese" and appends them without clearing the
		// list. For example "[01:02.5]Hello#**#X" gives time (60 + 2.5) × 1000 = 62500.
		BufferedReader reader = null;
		try {
			FileInputStream fis = new FileInputStream(f);
			reader = new BufferedReader(new InputStreamReader(fis, "utf-8"));
			String str;
			while ((str = reader.readLine()) != null) {
				str = str.trim();
				if (TextUtils.isEmpty(str) || str.charAt(0) != '[') {
					continue;
				}
				// Rejects a missing colon (-1) or an empty minute field.
				int pos1 = str.indexOf(':', 1);
				// check the time pos
				if (pos1 <= 1) {
					continue;
				}
				int minute;
				try {
					minute = Integer.parseInt(str.substring(1, pos1));
				} catch (NumberFormatException e) {
					continue;
				}
				int pos2 = str.indexOf(']', pos1 + 1);
				// check the time pos
				if (pos2 <= pos1 + 1) {
					continue;
				}
				float second = Float.parseFloat(str.substring(pos1 + 1, pos2));
				int pos3 = str.indexOf("#**#", pos2 + 1);
				// check the split pos
				if (pos3 <= pos2 + 1) {
					continue;
				}
				String en = str.substring(pos2 + 1, pos3);
				String cn = str.substring(pos3 + 4);
				LyricInfo item = new LyricInfo();
				item.time = (int) ((minute * 60 + second) * 1000);
				item.en = en;
				item.cn = cn;
				log(" item1.time >>> " + item.time + "   item1.cn >>>" + item.cn + "   item1.en >>>" + item.en);
				lyricList.add(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregisters before stopping, the reverse of onResume.
		playerRef.remove(this);
		if (statusText != null) {
			statusText.setSelected(false);
		}
		playerRef.stopAndNotify(true, false);
	}

	@Override
	public void onDicResult(String keyword, String text, String url, Closeable closer) {
		if (dictionaryPopup == null) {
			dictionaryPopup = new DictFloatView(this, STAT_TAG);
		}
		if (dictionaryCloseable != null) {
			if (dictionaryCloseable != closer) {
				try {
					dictionaryCloseable.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			dictionaryCloseable = null;
		}
		Analytics.onEvent(STAT_TAG, "单词");
		dictionaryPopup.showWord((RelativeLayout) rootView, keyword, null, null, this);
		dictionaryCloseable = closer;
		log("onDic:mPlayState=" + playState + ",mDicPause=" + dicPauseState);
		// State 3 (resume pending) cancels the resume and goes back to 1. State 0 pauses playback
		// if it is playing and marks 1, otherwise marks 2 so that closing will not resume.
		if (dicPauseState == 3) {
			removeMessage(MSG_DIC_RESUME);
			dicPauseState = 1;
		} else if (dicPauseState == 0) {
			if (playState == 1) {
				togglePlayPause();
				dicPauseState = 1;
			} else {
				dicPauseState = 2;
			}
		}
	}

	@Override
	public void close() throws IOException {
		if (dictionaryCloseable != null) {
			dictionaryCloseable.close();
			if (dicPauseState == 1) {
				dicPauseState = 3;
				sendMessage(MSG_DIC_RESUME, 0, null, 500);
			} else if (dicPauseState == 2) {
				dicPauseState = 0;
			}
			dictionaryCloseable = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the popup and closes any lookup still open.
		if (dictionaryPopup != null) {
			dictionaryPopup.release();
			dictionaryPopup = null;
		}
		if (dictionaryCloseable != null) {
			try {
				dictionaryCloseable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			dictionaryCloseable = null;
		}
	}

	/**
	 * Serves both the lyric list and the playlist; the row layout depends on whether items is
	 * lyricList itself.
	 */
	private class LyricListAdapter extends BaseAdapter {
		/**
		 * The highlighted lyric line, or for the playlist the current playlist position.
		 */
		private int selectedIndex = 0;
		private ArrayList<?> items;

		public LyricListAdapter(ArrayList<?> arr) {
			this.items = arr;
		}

		private void notifyChanged() {
			notifyDataSetChanged();
		}

		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return items != null ? items.get(position) : null;
		}

		public long getItemId(int position) {
			return position + ITEM_ID_OFFSET;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// The choice is by identity, so each adapter keeps to one row kind and recycled views
			// always match its layout.
			int viewType = items == lyricList ? 1 : 0;
			LyricItemHolder holder = null;
			if (convertView == null) {
				holder = new LyricItemHolder();
				if (viewType != 0) {
					convertView = View.inflate(parent.getContext(), R.layout.item_listen_lrc, null);
					holder.bindLyricView(convertView);
				} else {
					convertView = View.inflate(parent.getContext(), R.layout.item_listen_manager, null);
					holder.bindListView(convertView);
				}
			} else {
				// The holder was stored as the tag by bindLyricView or bindListView.
				holder = (LyricItemHolder) convertView.getTag();
			}
			if (viewType != 0) {
				holder.bindLyricItem(position);
			} else {
				holder.bindListItem(position);
			}
			return convertView;
		}
	}

	/**
	 * Holds the views of either row kind; only the half that matches the bound layout is set.
	 */
	class LyricItemHolder {
		private TextView cnText;
		private TextView titleText;
		private TextView countText;
		private TextView timeText;
		private KeyWordTextView enText;
		private ImageView listeningIcon;

		public void bindLyricView(View convertView) {
			cnText = (TextView) convertView.findViewById(R.id.mTvCn);
			enText = (KeyWordTextView) convertView.findViewById(R.id.mTvEn);
			enText.setOnDicListener(AudioListenFragment.this);
			convertView.setTag(this);
		}

		private void bindLyricItem(int position) {
			// The current line is highlighted in English, and in Chinese only in Chinese mode.
			if (position == lyricAdapter.selectedIndex) {
				Closeables.ViewHelper.setTextColor(enText, R.color.bg_ty_yellow);
				if (playConfigRef.lrcMode == LRC_CN) {
					Closeables.ViewHelper.setTextColor(cnText, R.color.bg_ty_yellow);
				} else {
					Closeables.ViewHelper.setTextColor(cnText, R.color.gray);
				}
			} else {
				Closeables.ViewHelper.setTextColor(enText, R.color.black);
				Closeables.ViewHelper.setTextColor(cnText, R.color.gray);
			}
			// LRC_NONE needs no case because the whole list is hidden in that mode.
			if (playConfigRef.lrcMode == LRC_BOTH) {
				cnText.setVisibility(View.VISIBLE);
				enText.setVisibility(View.VISIBLE);
			} else if (playConfigRef.lrcMode == LRC_CN) {
				cnText.setVisibility(View.VISIBLE);
				enText.setVisibility(View.GONE);
			} else if (playConfigRef.lrcMode == LRC_EN) {
				cnText.setVisibility(View.GONE);
				enText.setVisibility(View.VISIBLE);
			}
			if (position < lyricList.size()) {
				LyricInfo item = lyricList.get(position);
				cnText.setText(item.cn);
				// 这里注意 这里没有加数据的合法判断,源头需要保证
				if (item.words == null) {
					// Each line's English text is split into words once, and the result is cached
					// on the line for later redraws.
					lyricParser.parse(item.en);
					item.words = lyricParser.getWords();
				}
				// Every row is given the same 200-slot buffer.
				enText.setData(item.words, wordBuffer);
				enText.renderHighlighted(false);
				// Movement handling is on only for the highlighted line.
				enText.setMovementEnabled(position == lyricAdapter.selectedIndex);
			}
		}

		public void bindListView(View convertView) {
			titleText = (TextView) convertView.findViewById(R.id.mTvTitle);
			countText = (TextView) convertView.findViewById(R.id.mTvCount);
			timeText = (TextView) convertView.findViewById(R.id.mTvTime);
			listeningIcon = (ImageView) convertView.findViewById(R.id.mIvListening);
			convertView.setTag(this);
		}

		private void bindListItem(int position) {
			Audio item = audioList.get(position);
			titleText.setText(item.nameCn);
			String time = formatTime(item.playSeconds);
			timeText.setText(time);
			ListenManager.setCountText(countText, item.totalPlayTimes);
			// The animated listening icon marks the current playlist item; other items hide it.
			if (songAdapter.selectedIndex == position) {
				AnimationHelper.setAnimDrawable(listeningIcon, R.drawable.animation_list_listening);
				listeningIcon.setVisibility(View.VISIBLE);
			} else {
				AnimationHelper.setAnimDrawable(listeningIcon, R.drawable.icon_listening1);
				listeningIcon.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * One parser and one word buffer are shared by all lyric rows.
	 */
	private TextParser lyricParser = new TextParser();
	private String[] wordBuffer = new String[200];
}

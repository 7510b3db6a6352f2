/*
 * An exercise view for one sentence, with three modes on its buttons: play the source audio,
 * record the learner, and play the recording back. onClick stops the other modes before it toggles
 * the chosen one. The playing, recording and backPlaying flags are shared with SourcePlayCallback,
 * BackplayCallback and RecordListener, which call back into playWithProgress and the set*State
 * methods. Audio paths and scoring come from the LessonManager singleton. A TipPopup guide
 * advances one step at a time through showHelp. Subclasses supply onHelpShown, onFinish and
 * onStateChanged, which RecordListener calls once a score arrives.
 */
package com.telnevia.talk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.core.LessonManager;
import com.telnevia.talk.exercise.adapter.ExerciseSentenceAdapter;
import com.telnevia.talk.home.WordListFragment;
import com.telnevia.talk.util.MediaPlayerHelper;
import com.telnevia.talk.util.TaskStatusHelper;
import com.telnevia.talk.view.customtextview.TipPopup;
import com.talk51.afast.log.Logger;

import app.database.LocalDb;
import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.AudioFocusManager;
import app.frame.ClickGuard;

import java.io.File;

/**
 * 单个测试view
 *
 */
public abstract class ExerciseItemView extends LinearLayout implements View.OnClickListener,ParamKeys{

	/**
	 * Module key passed to Analytics.onEvent for every button click.
	 */
	public static final String MODULE_NAME = "lesson_speak";
	static final String TAG = ExerciseItemView.class.getSimpleName();
	/**
	 * Source-audio player set by setPlayState; it is nulled on stop so that a later
	 * SourcePlayCallback.onPrepared2 does not start it.
	 */
	MediaPlayer recordPlayer;//源文件
	/**
	 * Back-play player set by setBackplayState; BackplayCallback starts it once it is prepared.
	 */
	MediaPlayer backPlayer;//aac
	/**
	 * Supplies the current sentence, the audio file paths and the scoring.
	 */
	LessonManager session;//全局对象
	Context context;
	private TextView recordText,wordText;//（录音提示、单词）
	private ImageView playIcon,recordIcon,backplayIcon,audioIcon;//变换的图片
	/**
	 * Shows the recording volume passed in by RecordListener.onVolume; it is reset to 0 when
	 * recording stops.
	 */
	RoundProgressBar recordProgress;
	RoundProgressBar playProgress;//原声音频
	RoundProgressBar backProgress;//aac文件
	private RelativeLayout playLayout,recordLayout,backplayLayout;//播放、录音、回放
	private View itemView;
	/**评分完成后显示的View*/
	View hideView;

	/**
	 * Mode flags, also read by the callbacks; onClick toggles a mode by negating its flag.
	 */
	private boolean playing=false;
	boolean recording=false;
	private boolean backPlaying=false;
	/**
	 * Binds the adapter holder and refreshes the back-play button to match the current recording
	 * file.
	 */
	public void setHolders(ExerciseSentenceAdapter.SentenceHolder holder) {
		this.holder = holder;
		refreshBackplayState();
	}

	/**
	 * One-shot listener: a click reports onItemDeactivated, a finished source playback reports
	 * onItemActivated, and either one clears it.
	 */
	LoopListener loopListener;

	public interface LoopListener{
		void onItemActivated(ExerciseItemView item);
		void onItemDeactivated(ExerciseItemView item);
	}
	public void setLoopCB(LoopListener listener) {
		this.loopListener = listener;
	}

	//帮助的状态
	private boolean helpShown = false;
	private int playedCount = 0;
	private int recordedCount = 0;
	
	/**
	 * Drops clicks that come too close together.
	 */
	private ClickGuard clickGuard = new ClickGuard();
	//主控制类
	ActivityHost host;
	/**
	 * Created lazily by RecordListener.onResult; releaseSoundHandle detaches it, so the next
	 * result creates a new one.
	 */
	TaskStatusHelper.TaskRewardCallback soundHandle;
	/**
	 * 类型
	 */
	int type = 1;

	/**
	 * May be null; RecordListener checks it before binding gold or showing coins.
	 */
	ExerciseSentenceAdapter.SentenceHolder holder;
	/**
	 * Clears the field only when the given holder is the bound one, so releasing a different
	 * holder leaves this binding intact.
	 */
	public void releaseHolder(ExerciseSentenceAdapter.SentenceHolder holder) {
		if(holder == this.holder)
			this.holder = null;
	}
	
	/**
	 * Shared by the source and back-play progress rings.
	 */
	private ProgressAnimator progressAnimator =  new ProgressAnimator();

	public ExerciseItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		initViews();
	}
	
	@SuppressLint("NewApi")
	public ExerciseItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context=context;
		initViews();
	}
	/**
	 * Only this constructor sets host, which the word-list launch and RecordListener's
	 * pending-result message both need.
	 */
	public ExerciseItemView(ActivityHost host) {
		super(host.getActivity());
		this.context = host.getActivity();
		this.host = host;
		initViews();		
	}
	private MediaPlayerHelper.PlayCallback playCallback = new  SourcePlayCallback(this);
	
	private MediaPlayerHelper.PlayCallback backplayCallback = new  BackplayCallback(this);
	
	private AudioFocusManager.RecordCallback recordListener = new  RecordListener(this);
	
	/**
	 * 设置隐藏的布局
	 * @param hideView
	 */
	public void setHideHard(View hideView){
		this.hideView = hideView;
	}
	
	
	// 初始化页面
	public void initViews() {
		// The layout is inflated into this view, so the findViewById calls below search inside it.
		itemView = View.inflate(context, R.layout.custom_exe_item, this);

		playLayout=(RelativeLayout) findViewById(R.id.rl_play);
		recordLayout=(RelativeLayout) findViewById(R.id.rl_record);
		backplayLayout=(RelativeLayout) findViewById(R.id.rl_backplay);

		recordText=(TextView) findViewById(R.id.mTvRecord);
		wordText=(TextView) findViewById(R.id.mTvWord);

		playIcon=(ImageView) findViewById(R.id.ib_play);
		recordIcon=(ImageView) findViewById(R.id.ib_record);
		backplayIcon=(ImageView) findViewById(R.id.ib_backplay);
		audioIcon = (ImageView) findViewById(R.id.custom_audio_mac_img);
		
		playProgress=(RoundProgressBar) findViewById(R.id.pb_play);
		backProgress=(RoundProgressBar) findViewById(R.id.pb_backplay);
		recordProgress=(RoundProgressBar) findViewById(R.id.mPbRec);
		
		playLayout.setOnClickListener(this);
		recordLayout.setOnClickListener(this);
		backplayLayout.setOnClickListener(this);
		// The word text opens the word list through onClick.
		wordText.setOnClickListener(this);

		recording = false;
		playing = false;
		backPlaying = false;
		session = LessonManager.getInstance();
	}


	/**
	 * 设置类型
	 * @param type
	 */
	public void setType(int type){
		this.type = type;
	}
	// 标记引导层已显示
	public void markHelpShown() {
		if(!helpShown)
		helpShown = true;
	}

	/**
	 * 刷新回放音频
	 */
	final void refreshBackplayState(){
		// Enables the back-play button only when a non-empty recording exists; a null file leaves
		// the button as it is.
		File currentAudioFile = session.getCurrentAudioFile();
		if (currentAudioFile != null) {
			if (currentAudioFile.exists() && currentAudioFile.length() > 0) {
				backplayLayout.setEnabled(true);
				backplayIcon.setImageResource(R.drawable.icon_exe_backplay_normal_white);
			} else {
				backplayLayout.setEnabled(false);
				backplayIcon.setImageResource(R.drawable.icon_exe_backplay_normal_white);
			}
		}
	}


	/**
	 * Aborts recording and stops back-play, then toggles the source audio: it stops if playing and
	 * starts otherwise.
	 */
	public void resetPlayback(){

		setRecordState(false, true);
		setBackplayState(false,true);
		setPlayState(!playing, true);
	}
	
	@Override
	public void onClick(View v) {
		if(clickGuard.isFastClick()){
			return;
		}

		// Any click ends a pending loop: the listener is told the item is deactivated and is then
		// dropped.
		if (loopListener != null) {
			loopListener.onItemDeactivated(this);
			loopListener = null;
		}

		switch (v.getId()) {
			case R.id.mTvWord:				
				Analytics.onEvent(MODULE_NAME, "词");
				// Needs host; passes the current sentence, lesson and mission ids plus the type.
				new ActivityHost.ActivityLauncher(host,new WordListFragment())
					.put("sentenceId", session.getCurrentSentence().sentenceId)
					.put("lessonId", session.getLessonId())
					.put("missionId", session.getMissionId())
					.put("type", type)
					.start();
				break;
			case R.id.rl_play:
				Analytics.onEvent(MODULE_NAME, "听");
				// Advances the guide to step 1 only from step 0 or 1; at any other step it does
				// nothing.
				showHelp(1);
				resetPlayback();
				break;

			case R.id.rl_record:
				Analytics.onEvent(MODULE_NAME, "说");
				setPlayState(false,true);//依次关闭播放和回放，切换录音状态
				setBackplayState(false,true);
				// isAbort is false, so stopping from this button calls stopRecord rather than
				// cancelRecord.
				setRecordState(!recording, false);
				// recording is already toggled at this point, so starting hides the step 1 tip and
				// stopping hides the step 2 tip.
				hideHelpIfAt(!recording ? 2 : 1);
				break;

			case R.id.rl_backplay:
				Analytics.onEvent(MODULE_NAME, "回放");
				// From step 3 this advances to step 4, whose tip moves the guide to 6, meaning
				// done.
				showHelp(4);
				setPlayState(false,true);//依次关闭播放和录音，切换回放状态
				setRecordState(false,true);
				setBackplayState(!backPlaying,true);//当前状态取反
				break;
				
		}
		
	}

	/**
	 * Starts the progress animation for the player's duration, then the player itself; any
	 * exception is printed and swallowed.
	 */
	void playWithProgress(MediaPlayer player, ProgressBar progressBar) {
		try {
			int duration = player.getDuration();
			progressAnimator.start(progressBar, duration);
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 播放，停止音频
	 * @param state 需要做成的状态（false 是停止）
	 * @param immediately 是否 立即
	 */
	void setPlayState(boolean state, boolean immediately) {
		// 切换播放按钮的图片
		updatePlayIcon(state);

		// updatePlayIcon above compared state with the old playing flag, so the flag must change
		// only after that call.
		if(state) {//播放
			playing = true;
			// The player starts later, in SourcePlayCallback.onPrepared2.
			this.recordPlayer = MediaPlayerHelper.playUri(context, session.getCurrentMp3Path(), playCallback, 2);
		} else {
			this.recordPlayer = null;
			// Button stops pass immediately=true and stop the animator; a natural end from
			// SourcePlayCallback passes false and only pauses it.
			if(immediately) progressAnimator.stop(); else progressAnimator.pause();
			// Stopping source audio and stopping back-play both go through this same static helper
			// call.
			MediaPlayerHelper.stopWithReport(true);
			playing = false;
		}
		
	}

	/**
	 * 切换原音频播放按钮的图片
	 * @param state Start playing the audio.
	 */
	private void updatePlayIcon(boolean state) {
		// Icons change only on a real transition; a stop also hides the progress ring 100 ms
		// later.
		if(playing != state){
			if(state){
				playIcon.setImageResource(R.drawable.icon_exe_pause_white);
			}else{
				playIcon.setImageResource(R.drawable.icon_exe_play_white);
				hideProgressLater(playProgress);
			}
		}
	}



	/**
	 * Posts HideProgressTask only when the bar is visible.
	 */
	private void hideProgressLater(ProgressBar progressBar) {
		if(progressBar.getVisibility() == View.VISIBLE) {
			progressBar.postDelayed(new HideProgressTask(this, progressBar), 100);
		}
	}
	
	/**
	 * Detaches and drops the reward callback so that RecordListener creates a fresh one.
	 */
	public void releaseSoundHandle() {
		if(this.soundHandle != null) {
			soundHandle.detach();
			soundHandle = null;
		}
	}
	
	/**
	 * Hides the tip only if it is visible and showing that step; the guide index is kept.
	 */
	private void hideHelpIfAt(int index) {
		if(this.helpTips != null && this.helpTips.getVisibility() == View.VISIBLE && this.helpTips.getHelpIdx() == index)
			this.helpTips.setVisibility(View.INVISIBLE);
	}

	/**
	 * 开始、关闭录音
	 * @param state
	 */
	final void setRecordState(boolean state, boolean isAbort) {
		//切换录音图片
		updateRecordIcon(state);

		// The icon above follows state on every call, but recording starts or stops only on a
		// change. Starting just registers recordListener with the session.
		if(state != recording) {//状态改变
			if(state) {//状态为true开始录音
				Logger.i(TAG, "开始录音  "+recording);
				//当前活动对象添加监听器，开始记录
				session.setRecordCallback(recordListener);
				recording = true;
			} else {
				Logger.i(TAG, "结束录音  "+recording);
				// isAbort selects cancelRecord; otherwise stopRecord ends the recording.
				if (isAbort) {
					AudioFocusManager.cancelRecord();
				} else {
					AudioFocusManager.stopRecord();
				}
				
				recordProgress.setProgress(0);
				recording = false;
			}
		}
		
	}

	/**
	 * 开启录音时，切换录音图标
	 * @param state
	 */
	private void updateRecordIcon(boolean state) {
		// Stopping also marks the help as shown.
		if(state){
			recordText.setVisibility(View.VISIBLE);
			recordIcon.setVisibility(View.GONE);
			audioIcon.setImageResource(R.drawable.circle_color_green);
		}else{
			markHelpShown();
			recordText.setVisibility(View.INVISIBLE);
			recordIcon.setVisibility(View.VISIBLE);
			audioIcon.setImageResource(R.drawable.bg_audio_view);
		}
	}

	

	/**
	 * There is no same-state guard, so each call with true creates a new player.
	 * updateBackplayIcon has already set backPlaying to state.
	 */
	final void setBackplayState(boolean state, boolean immediately) {
		updateBackplayIcon(state);
		if(state){
			// Started later by BackplayCallback.onPrepared2.
			backPlayer = MediaPlayerHelper.playUriNoResume(context, session.getCurrentAacPath(), backplayCallback , null);
			backPlaying = true;
		}else{
			if(immediately) progressAnimator.stop(); else progressAnimator.pause();
			MediaPlayerHelper.stopWithReport(true);
			backPlaying = false;
		}
	}

	/**
	 * 切换回放按钮
	 * @param state
	 */
	private void updateBackplayIcon(boolean state) {
		if(backPlaying != state){
			if(state){
				backplayIcon.setImageResource(R.drawable.icon_exe_pause_white);
				backPlaying=true;
			}else{
				backplayIcon.setImageResource(R.drawable.icon_exe_backplay_normal_white);
				hideProgressLater(backProgress);
				backPlaying=false;
			}
		}
	}

	/**
	 * 释放全部
	 */
	public void stopAll() {
		setPlayState(false,true);
		setRecordState(false,true);
		refreshBackplayState();
		setBackplayState(false, true);
	}
	
	// ========================
	// 引导提示的动画
	// ========================
	public TipPopup helpTips = null;
	
	public void setHelpTips(TipPopup helpTips) {
		this.helpTips = helpTips;
	}
	
	/*
 	 * 0: 播放
 	 * 1: 录音
 	 * 2： 结束录音
 	 * 3：回放
 	 * 4: 下一个
 	 * -1, 自动导航模式
	 */
	public int showHelp(int index) {
		// Returns 6 when there is no tip view, when the guide has ended, or at step 4; returns 0
		// when a requested step is out of range; otherwise returns -1.
		if(this.helpTips == null)
			return 6;
		
		int result = -1;
		int idx = this.helpTips.getHelpIdx();
		if(index > -1) {
			// A requested step must equal the current step or the next one, and moving forward
			// advances by one. Example: at step 2, showHelp(3) moves to 3 and points at back-play,
			// while showHelp(1) returns 0.
			if(index < idx || index > idx + 1)
				return 0;
			if(idx < index)
				this.helpTips.setHelpIdx(++idx);
		}
		final View target;
		final String text;
		final boolean animated;
		switch(idx) {
		case 0:
			target = this.playIcon;
			text = "点击播放";
			animated = true;
			break;
		case 1:
			// Index -1 re-shows the current step, but skips steps 1 and 2 when the recording flag
			// does not match them.
			if(index == -1 && recording)
				return result;
			target = this.audioIcon;
			text = "点击录音";
			animated = true;
			break;
		case 2:
			if(index == -1 && !recording)
				return result;
			target = this.audioIcon;
			text = "再次点击，结束录音";
			animated = true;
			break;
		case 3:
			target = this.backplayIcon;
			text = "回放你的录音";
			animated = true;
			break;
		case 4:
			target = this.itemView;
			// Step 4 is the last tip; the index jumps to 6 so that later calls end in the default
			// branch.
			this.helpTips.setHelpIdx(6);
			text = "点击展开下一个句子";
			animated = false;
			result = 6;
			break;
		default:
			this.helpTips.setHelpIdx(6);
			return 6;
		}
		this.helpTips.showAnimated(text, target, animated);
		return result;
	}

	/**
	 * Called by RecordListener with the star count and the holder's coin view when the star count
	 * is above 0.
	 */
	abstract protected void onHelpShown(int aCount, View aCoin);

	/**
	 * 达到5表示全部看完
	 * @return
	 */
	public static boolean shouldShowHelp(int count) {
		// A count below 5 keeps showing help; 5 or more means all tips were seen.
		return count < 5; 
	}
	
	public static int getHelpCount() {
		// Reads the persisted count from LocalDb.LocalValues.
		return LocalDb.LocalValues.getInteger("sentexe", "help");
	}

	public static boolean saveHelpCount(int i) {
		// Stores the count and returns true once it reaches 5.
		LocalDb.LocalValues.putInt("sentexe", "help", i);
		return !shouldShowHelp(i);
	}
	
	/**
	 * Stored by handleResult while recording; RecordListener.onResult sends them through host once
	 * and then resets pendingScore to 0.
	 */
	int pendingScore = 0;
	int pendingIndex = 0;
	
	/**
	 * 录音中且score不为0时先结束录音并暂存参数，否则停止全部并从父布局移除
	 * @return 是否已移除
	 */
	public boolean handleResult(int score, int index) {
		// While recording with a nonzero score, the result is stored, recording stops normally,
		// RecordListener forwards the result later, and false is returned. Otherwise every mode
		// stops at once and the view leaves its parent.
		if(recording && score != 0) {
			pendingScore = score;
			pendingIndex = index;
			setRecordState(false, false);
			return false;
		}
		
		setPlayState(false, true);
		setRecordState(false, true);
		setBackplayState(false, true);
		this.holder = null;
		// The parent is cast to RelativeLayout, so this view must sit inside one or have no
		// parent.
		final RelativeLayout woPlaceHolder = (RelativeLayout) this.getParent();
		if(woPlaceHolder != null)
			woPlaceHolder.removeAllViews();
		return true;
	}

	/**
	 * 录音评分失败时调用
	 */
	protected abstract void onFinish();
	/**
	 * 评分完成后调用
	 * @param index 当前句子的序号
	 */
	protected abstract void onStateChanged(int index);
}

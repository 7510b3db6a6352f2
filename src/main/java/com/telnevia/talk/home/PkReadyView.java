/*
 * Runs the ready stage of a head-to-head PK round, then the score and combo effects during the
 * practice that follows. The constructor inflates the ready layout into the parent and fills in
 * both players' avatars, names and records. It then finds the mission, from the cache or through a
 * lesson-detail request, fetches the opponent's record, and gets the opponent's recordings and the
 * course zip into place. Timing is a chain of delayed messages posted through the host, whose
 * codes onEvent handles: a dot-pulse loop, then start, title, photo move, progress bars and
 * finish. Network callbacks and message steps share pkData, mission and zipName.
 */
package com.telnevia.talk.home;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.bean.acc.UserBean;
import com.telnevia.talk.bean.acc.UserExtra;
import com.telnevia.talk.bean.lesson.LessonBean;
import com.telnevia.talk.bean.lesson.MissionBean;
import com.telnevia.talk.bean.lesson.SentenceBean;
import com.telnevia.talk.cache.store.MissionCache;
import com.telnevia.talk.cache.store.MyLessonCache;
import com.telnevia.talk.cache.store.SentenceCache;
import com.telnevia.talk.cache.store.UserKeys;
import com.telnevia.talk.core.AppCore;
import com.telnevia.talk.core.LessonManager;
import com.telnevia.talk.download.DownloadTaskFactory;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.util.EaseInterpolator;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.telnevia.talk.util.MediaPlayerHelper;
import app.database.DbManager;
import app.download.DownloadPolicy;
import app.download.DownloadController;
import app.frame.ActivityHost;
import app.frame.HandlerCallback;
import app.util.HashUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.talk51.afast.log.Logger;
import com.talk51.afast.utils.DataCleanUtil;
import com.talk51.afast.utils.ZipUtil;
import com.talk51.afast.view.RecycleImageView;

import java.io.File;
import java.util.ArrayList;

public class PkReadyView implements RequestBuilder.RequestListener2, ApiCallback, HandlerCallback {
	private static final String TAG = PkReadyView.class.getSimpleName();

	/** 请求课程详情 */
	private static final int	LESSON_REQUEST	= 1200;
	/** 请求pk战记录 */
	private static final int	MISSION_REQUEST	= 1201;

	/**
	 * Every MSG_ code below is posted through handler with an optional delay, and each case in
	 * onEvent schedules the step that follows it.
	 */
	public static final int	MSG_READY	= 2000;
	public static final int	MSG_DOT1	= 2001;
	public static final int	MSG_DOT2	= 2002;
	public static final int	MSG_DOT3	= 2003;
	public static final int	MSG_SHOW_CANCEL	= 2004;
	public static final int	MSG_PK_START	= 2005;
	/** 显示中间状态的头像 */
	public static final int	MSG_PK_TITLE	= 2006;
	/** 头像移动到中间 */
	public static final int	MSG_PHOTO_MOVE	= 2007;
	/** 显示两个人的分数条 */
	public static final int	MSG_PROGRESS	= 2008;
	/** 准备界面结束,开始练习 */
	public static final int	MSG_FINISH	= 2009;
	
	/** 显示连斥,带移动动画 */
	public static final int	MSG_PF_SHOW	= 2010;
	/** 金币提示 */
	public static final int	MSG_COIN	= 2011;
	/** 金币飞过去,带移动动画 */
	public static final int	MSG_COIN_FLY	= 2012;
	/** 隐藏分数提示 */
	public static final int MSG_HIDE_PF	= 2013;
	/** 检查下载状态 */
	public static final int	MSG_LOAD_RECORD	= 2014;
	/**
	 * Flips the title overlay between visible and gone; titleView is only non-null once
	 * MSG_PK_TITLE has run inflateTitle.
	 */
	public static final int	MSG_TOGGLE_TITLE	= 2015;
	
	private boolean		dotLoop	= true;	// 序号循环
	private Context		context;
	/**
	 * Host used to post delayed messages, logs and toasts; every timed step in this class goes
	 * through it.
	 */
	private ActivityHost	handler;
	private ViewGroup	parentView;
	
	/**
	 * readyView is removed and set to null at MSG_FINISH, while titleView stays in parentView for
	 * the rest of the practice.
	 */
	private View readyView;
	private View titleView;
	
	/** 我的头像 */
	public RecycleImageView	myPhoto;
	/** 别人的头像 */
	public RecycleImageView	pkPhoto;
	
	/** 中部头像,我 */
	public RecycleImageView	titleMyPhoto;
	/** 中部头像,他 */
	public RecycleImageView	titleOpPhoto;
	
	/** 序号1 */
	private ImageView	dot1;
	/** 序号2 */
	private ImageView	dot2;
	/** 序号3 */
	private ImageView dot3;
	/** 火花,闪光 */
	private ImageView light;
	/** 连斥图标 */
	private ImageView pfImage;
	/** 红色的数字 */
	private ImageView countImage;
	/** 分数条 */
	public ProgressBar pkProgress;
	/** 分数条 */
	public ProgressBar myProgress;
	
	private TextView myNameView;
	/** 他的名字 */
	private TextView pkNameView;
	/** 得分,他 */
	public TextView pkScore;
	/** 得分,我 */
	public TextView myScore;
	/** 擂台战绩,他 */
	private TextView pkCountView;
	/** 擂台战绩,我 */
	private TextView myCountView;
	/** 取消按钮 */
	private Button cancelButton;
	/**
	 * pfLayout and coinLayout, like the other title widgets, stay null until inflateTitle binds
	 * them, so the combo and coin methods need MSG_PK_TITLE to have run first.
	 */
	private LinearLayout pfLayout;
	private LinearLayout coinLayout;
	/** 下载任务的zip名 */
	private String	zipName;

	/** 图片加载选项 */
	private DisplayImageOptions	imageOptions;
	private TextView coinText;
	/** PK对手信息 */
	public LessonManager.PkInfo pkData;
	/**
	 * Captured in refresh and reused by inflateTitle for the centre avatar, so both screens show
	 * the same user.
	 */
	private UserBean user;

	/**
	 * Stays null if neither the cache nor the lesson response has the mission; the download checks
	 * then treat the course as complete.
	 */
	private MissionBean mission;
	
	/**
	 * Field initializers such as startTime, dotLoop and bonusScore run before this body, so
	 * startTime is the construction time. initViews must run before refresh, because refresh
	 * writes into the views it binds.
	 */
	public PkReadyView(ActivityHost handler, ViewGroup layout) {
		context = layout.getContext();
		this.handler = handler;
		// 准备界面
		readyView = View.inflate(context, R.layout.frag_lesson_pk_ready, null);
		this.parentView = layout;
		this.parentView.addView(readyView);
		initViews();
		refresh();
	}

	/**
	 * Binds only the ready-screen widgets; the title-screen widgets are bound later in
	 * inflateTitle.
	 */
	private void initViews() {
		myPhoto = (RecycleImageView) readyView.findViewById(R.id.mIvMyPhoto);
		pkPhoto = (RecycleImageView) readyView.findViewById(R.id.mIvPkPhoto);
		dot1 = (ImageView) readyView.findViewById(R.id.mIvDot1);
		dot2 = (ImageView) readyView.findViewById(R.id.mIvDot2);
		dot3 = (ImageView) readyView.findViewById(R.id.mIvDot3);
		myNameView = (TextView) readyView.findViewById(R.id.mTvMyName);
		pkNameView = (TextView) readyView.findViewById(R.id.mTvPKName);
		pkCountView = (TextView) readyView.findViewById(R.id.mTvPkCount);
		myCountView = (TextView) readyView.findViewById(R.id.mTvMyCount);
		cancelButton = (Button) readyView.findViewById(R.id.mBtnCancel);
	}

	/**
	 * A fresh PkInfo comes from LessonManager on every call, so opponent data from an earlier call
	 * is replaced.
	 */
	public void refresh() {
		imageOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_nologin_person, R.drawable.bg_nologin_person, R.drawable.bg_nologin_person, 300);
		pkData = LessonManager.getInstance().createPkInfo();
		
		user = UserKeys.UserSession.getUser();
		myPhoto.init(user.avatar, imageOptions);
		pkPhoto.init(pkData.avatar, imageOptions);
		
		myNameView.setText(user.nickName);
		pkNameView.setText(pkData.nickname);
		
		// 我的
		UserExtra.Pk pkRate = UserKeys.UserSession.getPk();
		myCountView.setText(pkRate.draw + pkRate.win + pkRate.lose + "战" + pkRate.win + "胜");
		
		//他的
		pkRate = pkData.pkRate;
		if (pkRate!= null && pkCountView != null)
			pkCountView.setText(pkRate.draw + pkRate.win + pkRate.lose + "战" + pkRate.win + "胜");
		
		// Network loading starts here while the animations below start right away, so the dots
		// keep pulsing until the downloads finish.
		loadMission();
		PkSuccessView.fadeAnimation(pkPhoto, true, 1f, 0.2f);
		// MSG_DOT1 starts the pulse loop at once; the cancel button only appears 5000 ms later, or
		// sooner if a request or download fails.
		handler.sendMessage(MSG_DOT1, 0, null, 0);
		handler.sendMessage(MSG_SHOW_CANCEL, 0, null, 5000);
	}
	
	/** 读取课程数据 */
	private void loadMission() {
		// A cached mission skips the lesson-detail request and goes straight to the PK record.
		// Otherwise the LESSON_REQUEST response saves the lesson and then calls requestPkRecord
		// itself.
		mission = MissionCache.getMissionById(pkData.missionId);
		if (mission == null) {
			RequestBuilder request = new RequestBuilder().setListener(this)
					.setRequestId(LESSON_REQUEST);
			request.setUrl(ApiUrls.getLessonDetailUrl);
			request.addParam("lessonId", pkData.lessonId);
			request.send((Object) this);
		}else {
			requestPkRecord();
		}
	}
	
	/** 读取pk战记录 */
	public void requestPkRecord() {
		// The response, handled under MISSION_REQUEST, fills pkData and leads to loadRecord, which
		// finally triggers MSG_PK_START.
		RequestBuilder request = new RequestBuilder().setListener(this)
				.setRequestId(MISSION_REQUEST);
		request.setUrl(ApiUrls.getMissionUserMissionUrl);
		request.addParam("uid", pkData.userId);
		request.addParam("missionId", pkData.missionId);
		request.send((Object) this);
	}

	/** 序号的缩放动画 */
	private void pulseView(View view) {
		// Scales the dot up to 1.5x about its own centre over 300 ms; without fillAfter the view
		// returns to normal size when the animation ends.
		ScaleAnimation animation = new ScaleAnimation(1f, 1.5f,1f,1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(300);
		animation.setRepeatCount(0);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setInterpolator(new EaseInterpolator());
		
		view.startAnimation(animation);
	}
	
	@Override
	public boolean onResponse(String url, ResponseData response) {
		// Both cases return true, whatever the response contains.
		switch (response.requestId) {
		case LESSON_REQUEST: {
			// 请求响应成功
			handler.log("获取课程详情成功");
			LessonBean lesson = response.getObject(LessonBean.class,"res", "lessonInfo");
			ArrayList<MissionBean> missions = response.getList(MissionBean.class, "res","missionList");

			// 保存课程详情信息
			saveLesson(lesson, missions);
			mission = MissionCache.getMissionById(pkData.missionId);
			// The mission is re-read from the cache that saveLesson just wrote. If its zip is not
			// yet downloaded, a background download starts here, ahead of the check in loadRecord.
			if (mission != null && !AppCore.isDownloaded(mission.lessonId, mission.missionId, mission.lastUpdateTime, false)) {
				DownloadTaskFactory.create(mission.lessonId, mission.missionId, mission.zipPath, mission.lastUpdateTime, false);
			}
			requestPkRecord();
		}break;

		case MISSION_REQUEST: {
			// Missing fields fall back to 0 for lastPoint and false for followStatus. lessonId is
			// overwritten with the server value, which MSG_FINISH later reports.
			pkData.lessonId = response.getString("res", "lessonId");
			pkData.score = response.getInt(0, "res", "lastPoint");
			pkData.sentenceScore = response.getString("res", "sentenceScore");
			pkData.voiceZipPath = response.getString("res", "voiceZipPath");
			pkData.followStatus = response.getBoolean(false, "res", "followStatus");
			
			// 擂台战绩
			UserExtra.Pk extra = response.getObject(UserExtra.Pk.class, "res", "pkRate");
			pkData.pkRate = response.getObject(UserExtra.Pk.class, "res", "pkRate");
			
			pkData.nickname = response.getString("res", "nick");
			pkData.avatar = response.getString("res", "avatar");
			// Persists the opponent data before the recordings are fetched, so the practice screen
			// can read the same PkInfo.
			pkData.save();
			if (extra!= null && pkCountView != null)
				pkCountView.setText(extra.draw + extra.win + extra.lose + "战" + extra.win + "胜");
			
			// 解压,读取PK人的录音
			loadRecord(pkData.voiceZipPath);
		}break;
		}

		return true;
	}

	public void onEvent(int what, int key, Object val) {
		switch (what) {
		//准备界面的动画
		case MSG_DOT1:
			// Each dot pulses for 300 ms and the next one is posted 200 ms later. MSG_DOT3 loops
			// back to MSG_DOT1 until MSG_PK_START clears dotLoop.
			pulseView(dot1);
			handler.sendMessage(MSG_DOT2, 0, null, 200);
			break;
			
		case MSG_DOT2:
			pulseView(dot2);
			handler.sendMessage(MSG_DOT3, 0, null, 200);
			break;
			
		case MSG_DOT3:
			pulseView(dot3);
			if (dotLoop)
				handler.sendMessage(MSG_DOT1, 0, null, 200);
			break;
			
		case MSG_SHOW_CANCEL:
			cancelButton.setVisibility(View.VISIBLE);
			break;

		case MSG_PK_START:
			// Clearing the flag ends the dot loop after any MSG_DOT1 or MSG_DOT2 already queued.
			// The opponent avatar, dimmed to 0.2 in refresh, fades back to full.
			dotLoop = false;
			PkSuccessView.fadeAnimation(pkPhoto, 0.2f, 1f);
			// Start to finish takes 500 + 500 + 500 + 100 = 1600 ms. With the 1500 ms delay used
			// when scheduling MSG_PK_START, finish comes 3100 ms after loading completes.
			handler.sendMessage(MSG_PK_TITLE, 0, null, 500);
			break;

		case MSG_PK_TITLE:
			// 播放声音
			MediaPlayerHelper.playRaw(context, R.raw.pk_start);
			// 显示PK战中间的开始界面
			inflateTitle();
			// 照片移动动画
			handler.sendMessage(MSG_PHOTO_MOVE, 0, null, 500);
			break;

		case MSG_PHOTO_MOVE:
			// 照片移动
			startPhotoTransition();
			// 开始显示滚动条
			handler.sendMessage(MSG_PROGRESS, 0, null, 500);
			break;
			
		case MSG_PROGRESS:
			showProgressBars();
			handler.sendMessage(MSG_FINISH, 0, null, 100);
			break;
			
		case MSG_FINISH: {
			// 准备界面完成,移除自己
			parentView.removeView(readyView);
			// Nulling the field drops the ready view after removal; nothing later in this class
			// reads readyView.
			readyView = null;
			// 进入课程->PK战的界面
			handler.sendMessage(2301, 0, null, 0);
			// 火花动画
			PkSuccessView.scaleAnimation(light, 1.8f, 1f);
			
			// Points sentence audio at the directory where loadRecord unpacked the opponent's
			// recordings.
			LessonManager.getInstance().setSentenceAudioDir(AppCore.getPkRecordDir());
			
			// startTime holds the time this object was constructed, so the reported start includes
			// the ready stage.
			LessonManager.reportPkStart(pkData, pkData.lessonId, startTime);
			break;
		}
		
		//PK练习中的动画
		case MSG_PF_SHOW:
			// Posted 1200 ms after onCombo shows the combo icon. Only combos above 2 go on to the
			// coin hint 300 ms later, and the coin flies 500 ms after that.
			hideView(pfLayout);
			if (comboCount > 2)
				handler.sendMessage(MSG_COIN, 0, null, 300);
			break;
		
		case MSG_COIN:
			showCoin();
			handler.sendMessage(MSG_COIN_FLY, 0, null, 500);
			break;
			
		case MSG_COIN_FLY:
			flyCoinAway();
			break;
			
		case MSG_HIDE_PF:
			hideView((View) val);
			break;
			
		case MSG_LOAD_RECORD:
			// zipName is the download currently being waited on: the recording zip first, then
			// possibly a course zip. Progress 0–99 polls again in 300 ms, a negative value reports
			// failure, and 100 or more moves on to the course check.
			int downloadState = DownloadController.getProgress(zipName);

			// 课程zip包在下载
			if (downloadState > -1 && downloadState < 100) {
				// Example: recording zip at 40 polls again; at 100 with the course not yet
				// downloaded, the else branch starts the course download and zipName switches to
				// it; once that reaches 100 and isDownloaded is true, MSG_PK_START is posted.
				handler.sendMessage(MSG_LOAD_RECORD, 0, null, 300);
			} else if (downloadState < 0) {
				handler.showToast("网络异常,请取消后重试");
				handler.sendMessage(MSG_SHOW_CANCEL, 0, null, 0);
			}
			// 课程完整,进入PK状态
			else if (mission == null
					|| AppCore.isDownloaded(mission.lessonId, mission.missionId, mission.lastUpdateTime, false)) 
			{
				// 进入开始阶段
				handler.sendMessage(MSG_PK_START, 0, null, 1500);
			} else {
				// 开始下载课程zip包
				zipName = DownloadTaskFactory.create(mission.lessonId, mission.missionId, mission.zipPath, mission.lastUpdateTime, false);
				handler.sendMessage(MSG_LOAD_RECORD, 0, null, 300);
			}
			break;
			
		case MSG_TOGGLE_TITLE:
			// Needs inflateTitle to have run; before MSG_PK_TITLE, titleView is null.
			if (titleView.getVisibility() == View.VISIBLE) {
				titleView.setVisibility(View.GONE);
			}else {
				titleView.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	@Override
	public void onRequestError(int requestCode, int code, String error, Throwable throwable) {
		// Any failed request, lesson or PK record, ends in the same toast and shows the cancel
		// button at once.
		handler.showToast("网络异常,请取消后重试");
		handler.sendMessage(MSG_SHOW_CANCEL, 0, null, 0);
	}
	
	/** 保存课程数据 */
	private void saveLesson(LessonBean lesson, ArrayList<MissionBean> missionList) {
		// All mission, sentence and lesson writes below happen inside one database transaction,
		// closed by endTransaction at the end.
		DbManager.beginTransaction();
		
		int neddUpdate = 0;
		int missionOrder = 0;
		// 课程掌握率
		float passRate = 0;
		// Missions get this lesson's id and order 0, 1, 2…. passRate first counts missions scoring
		// at least 60. When updateTime is positive it becomes a fraction, e.g. 3 of 4 missions
		// gives 0.75, and it replaces lesson.rate only if higher.
		for (MissionBean mission : missionList) {
			mission.lessonId = lesson.id();
			mission.order = missionOrder++;
			// 统计课程掌握率
			if (mission.curScore >= 60)passRate ++ ;
		}
		//保存
		MissionCache.saveMissions(missionList);
		
		// Sentence order restarts at 0 inside each mission, and each sentence is linked to its
		// mission by missionId.
		for (MissionBean mission : missionList) {
			int order = 0;
			for (SentenceBean sentence : mission.sentenceList) {
				sentence.mission_id = mission.missionId;
				sentence.order = order++;
				SentenceCache.saveSentence(sentence);
			}
		}
		
		// 修改课程数据
		if (lesson.updateTime > 0) {
			// 统计课程掌握率
			if (missionList.size() > 0)
				passRate /= missionList.size();
			// 课程掌握率变化
			if (passRate > lesson.rate) {
				neddUpdate = 1;
				lesson.rate = passRate;
			}
		}
		
		// 有数据更新
		if (neddUpdate == 1)
			MyLessonCache.updateTime =  System.currentTimeMillis();
		// 保存课程
		MyLessonCache.save(lesson);
		DbManager.endTransaction();
	}
	
	/** 画面中央的状态 */
	private void inflateTitle() {
		// The null check makes repeated calls reuse the overlay instead of adding a second one to
		// parentView.
		if (titleView == null) {

			// PK中间界面
			titleView = View.inflate(context, R.layout.frag_lesson_pk_title, null);
			// Added after readyView, so it draws above it. INVISIBLE views are still measured and
			// laid out, which lets startPhotoTransition read their widths before showing them.
			titleView.setVisibility(View.INVISIBLE);
			// 添加到准备界面上面
			parentView.addView(titleView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

			// 头像
			titleMyPhoto = (RecycleImageView) titleView.findViewById(R.id.mIvMyPhotoing);
			titleOpPhoto = (RecycleImageView) titleView.findViewById(R.id.mIvPkPhotoing);
			// 火花动画
			light = (ImageView) titleView.findViewById(R.id.mIvLight);
			// 连斥动画
			pfImage = (ImageView) titleView.findViewById(R.id.mIvPf);
			// 连斥的数字
			countImage = (ImageView) titleView.findViewById(R.id.mIvCount);
			//分数条
			pkProgress = (ProgressBar) titleView.findViewById(R.id.mPbPk);
			myProgress = (ProgressBar) titleView.findViewById(R.id.mPbMy);
			// 连击动画
			pfLayout = (LinearLayout) titleView.findViewById(R.id.mLlPf);
			// 金币动画
			coinLayout = (LinearLayout) titleView.findViewById(R.id.mLlCoin);
			coinText = (TextView) titleView.findViewById(R.id.mTvCoin);
			
			//双方分数
			myScore = (TextView) titleView.findViewById(R.id.mTvMyScore);
			pkScore = (TextView) titleView.findViewById(R.id.mTvPKScore);
			
			// Uses the same avatars and image options as the ready screen, so the centre photos
			// match the large ones.
			titleMyPhoto.init(user.avatar, imageOptions);
			titleOpPhoto.init(pkData.avatar, imageOptions);
		}
	}

	/** 头像移动到指定位置 */
	private void startPhotoTransition() {
		// Each centre avatar starts over its large counterpart, scaled up, and slides to its own
		// place over 3000 ms. The opponent's horizontal start is the negation of my avatar's left
		// edge plus the same centring offset.
		Rect frameRect = new Rect();
		Rect titleRect = new Rect();
		
		myPhoto.getGlobalVisibleRect(frameRect);
		pkPhoto.getGlobalVisibleRect(titleRect);

		// x and y are half the size difference, which centres the small avatar on the large one.
		// Example: a 200 px avatar over a 100 px one gives x = 50 and a start scale of 2.0,
		// shrinking to 1.0.
		int x = (myPhoto.getWidth() - titleMyPhoto.getWidth()) /2;
		int y = (myPhoto.getHeight() - titleMyPhoto.getHeight()) /2;
		// 大头像与中部头像的比例
		float scale = (float) myPhoto.getWidth()/titleMyPhoto.getWidth();
		
		Logger.i(TAG, "r.left >>> "+ frameRect.left +"   r.top >>> "+ frameRect.top + "  r.right >>> "+ frameRect.right +"  r.bottom >>> "+ frameRect.bottom);
		
		//我
		TranslateAnimation myTrans = PkSuccessView.slideAnimation(titleMyPhoto, frameRect.left + x, 0f, frameRect.top -y, 0f, 3000, false, 0);
		ScaleAnimation myScale = PkSuccessView.scaleAnimation(null, scale, 1f);
		//他
		TranslateAnimation pkTrans = PkSuccessView.slideAnimation(titleOpPhoto, -frameRect.left + x, 0f, titleRect.top -y, 0f, 3000, false, 0);
		ScaleAnimation pkScale = PkSuccessView.scaleAnimation(null, scale, 1f);

		PkSuccessView.playScaleSlide(titleMyPhoto, myScale, myTrans);
		PkSuccessView.playScaleSlide(titleOpPhoto, pkScale, pkTrans);
		
		// The large avatars are hidden as the overlay appears, so only the moving copies are seen.
		myPhoto.setVisibility(View.INVISIBLE);
		pkPhoto.setVisibility(View.INVISIBLE);
		titleView.setVisibility(View.VISIBLE);
	}

	/** 分数条及动画 */
	private void showProgressBars(){
		// The opponent's bar slides in from one bar-width to the right and mine from one width to
		// the left, each over 150 ms.
		int width = pkProgress.getWidth();
		PkSuccessView.slideAnimation(pkProgress, width, 0, 0, 0, 150, false, 0);
		PkSuccessView.slideAnimation(myProgress, -width, 0, 0, 0, 150, false, 0);
		
		pkProgress.setVisibility(View.VISIBLE);
		myProgress.setVisibility(View.VISIBLE);
	}


	/** 连击次数 */
	private int comboCount;
	/** 连胜奖励 */
	private boolean winStreakBonus = false;
	/** 分值 */
	public int bonusScore = 0;

	/** 显示连斥动画 */
	public void onCombo(int combo, boolean streak) {
		// The stored combo and streak are read later by MSG_PF_SHOW and showCoin to decide whether
		// a coin appears and whether it shows +2 or +1.
		this.winStreakBonus = streak;
		this.comboCount = combo;
		handler.log("连击次数 >>> " + combo);

		// 先隐藏,然后在显示
		pfLayout.setVisibility(View.VISIBLE);
		countImage.setVisibility(View.GONE);

		// 最正常的情况
		if (combo == 1) {
			pfImage.setImageResource(R.drawable.icon_pf_01);
		}
		// 完全正常的
		else if (combo == 2) {
			pfImage.setImageResource(R.drawable.icon_pf_02);
		}
		// 华丽的红光
		else if (combo >= 3) {
			pfImage.setImageResource(R.drawable.icon_pf_red);
			countImage.setVisibility(View.VISIBLE);

			try {
				// Combos 3 to 20 map to the 18 entries of pfIcons through combo - 3; a larger
				// combo throws here, is caught, and leaves the number image unchanged.
				countImage.setImageResource(pfIcons[combo - 3]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 显示之后会自动加入隐藏事件
		showWithAnimation(pfLayout, MSG_PF_SHOW);
	}
	
	/**
	 * Fades in and slides 50 down to 0, then posts msg with the view as its value after 1200 ms;
	 * MSG_HIDE_PF uses that value to know which view to hide.
	 */
	private void showWithAnimation(View view, int msg){
		PkSuccessView.playFadeSlide(view, PkSuccessView.fadeAnimation(null, 0f, 1f), PkSuccessView.slideAnimation(null, 50f, 0f));
		
		// 延时隐藏
		handler.sendMessage(msg, 0, view, 1200);
	}

	/** 连斥对应的火焰图标 */
	private int[] pfIcons = { 	R.drawable.icon_pf_03,	R.drawable.icon_pf_04,	R.drawable.icon_pf_05,
			R.drawable.icon_pf_06,	R.drawable.icon_pf_07,	R.drawable.icon_pf_08,
			R.drawable.icon_pf_09,	R.drawable.icon_pf_10,	R.drawable.icon_pf_11,
			R.drawable.icon_pf_12,	R.drawable.icon_pf_13,	R.drawable.icon_pf_14,
			R.drawable.icon_pf_15,	R.drawable.icon_pf_16,	R.drawable.icon_pf_17,
			R.drawable.icon_pf_18,	R.drawable.icon_pf_19,	R.drawable.icon_pf_20 };
	
	/**
	 * Fades the given view out while sliding it 50 up. pfLayout is set INVISIBLE whichever view is
	 * passed.
	 */
	public void hideView(View view) {
		PkSuccessView.playFadeSlide(view, PkSuccessView.fadeAnimation(null, true, 1f, 0f), PkSuccessView.slideAnimation(null, 0f, -50f));
		pfLayout.setVisibility(View.INVISIBLE);
	}
	
	/** 金币提示 */
	public void showCoin() {
		// 有金币奖励
		if (comboCount > 2 && winStreakBonus)
			coinText.setText("+2");
		else if (comboCount > 2)
			coinText.setText("+1");

		// Clearing the animation from a previous coin flight lets the layout show again at its
		// resting place.
		coinLayout.clearAnimation();
		coinLayout.setVisibility(View.VISIBLE);
	}

	/** 金币飞向头像 */
	public void flyCoinAway() {
		// The slide ends at the offset between the coin text's and my centre avatar's screen
		// top-left corners, so the coin moves onto my photo while it fades and shrinks to nothing.
		Rect curRect = new Rect();
		Rect tarRect = new Rect();
		coinText.getGlobalVisibleRect(curRect);
		titleMyPhoto.getGlobalVisibleRect(tarRect);

		// 动画
		AlphaAnimation alpha = PkSuccessView.fadeAnimation(null, true ,1f, 0);
		TranslateAnimation slide = PkSuccessView.slideAnimation(null, 0f, -curRect.left + tarRect.left, 0f, -curRect.top + tarRect.top, 300, true, 0);
		ScaleAnimation scale = PkSuccessView.scaleAnimation(null, 1f, 0f);

		// 播放动画
		PkSuccessView.playCombined(coinLayout, alpha, scale, slide, 600);
	}
	
	/** 设置完成度的最大值 */
	public void setMaxProgress(int max) {
		// Requires the title overlay, since both bars are bound in inflateTitle.
		myProgress.setMax(max);
		pkProgress.setMax(max);
	}

	/** 更新分数 */
	public void updateScore(int max, int score, ProgressBar progress, TextView text) {
		// The first argument becomes both the bar progress and the "+N分" text, and the text is
		// shown and then hidden by the MSG_HIDE_PF message.
		progress.setProgress(max);
		text.setText("+" + max + "分");
		
		showWithAnimation(text, MSG_HIDE_PF);
	}
	
	/** 下载PK人的录音 */
	public void loadRecord(String url) {
		// 录音Zip包名字
		zipName = HashUtils.md5(url);
		// 查看文件是否存在
		File lessonZipFile = new File(AppCore.getZipDir(), zipName + ".zip");
		// 录音解压的目录
		File reocrdDir = AppCore.getPkRecordDir();
		// The recording directory is emptied first, so files from an earlier opponent cannot mix
		// with this one's.
		DataCleanUtil.deleteAllFiles(reocrdDir);
		
		// 存在,直接解压
		if (lessonZipFile.exists()) {
			// An unzip that throws falls through to a fresh download of the same URL into the same
			// file.
			try {
				handler.log("解压PK人的录音zip >>> ");
				ZipUtil.unzip(lessonZipFile.getAbsolutePath(), reocrdDir.getAbsolutePath());

				// 课程完整,进入开始阶段
				if (mission == null || AppCore.isDownloaded(mission.lessonId, mission.missionId, mission.lastUpdateTime, false)) {
					// 进入开始阶段
					handler.sendMessage(MSG_PK_START, 0, null, 1500);
				}
				// 课程不完整,下载课程
				else {
					// 开始下载课程zip包
					zipName = DownloadTaskFactory.create(mission.lessonId, mission.missionId, mission.zipPath, mission.lastUpdateTime, false);
					// 调用异步方法,判断是否下载完成
					handler.sendMessage(MSG_LOAD_RECORD, 0, null, 300);
				}
				// 解压完成,直接返回,不考虑下载成功
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// 不存在,直接下载
		handler.log("开始下载PK人的录音zip >>> ");
		// The download listener unpacks into reocrdDir when done, and MSG_LOAD_RECORD polls
		// progress under zipName, the MD5 of the URL.
		DownloadController.create(zipName, url, lessonZipFile, new DownloadPolicy.UnzipDownloadListener( reocrdDir.getAbsolutePath(), false));
		// 调用异步方法,判断是否下载完成
		handler.sendMessage(MSG_LOAD_RECORD, 0, null, 300);
	}
	
	/** 开始时间 */
	private long	startTime	= System.currentTimeMillis();
	
	/** 更新分数条,对方 */
	public void updatePkScore(int score, int max) {
		// Passes score first, so the opponent's bar and text show score.
		updateScore(score, max, pkProgress, pkScore);
	}
	
	/** 练习结算 */
	public void onRoundResult(int combo, int score, int max, boolean hasStreak) {
		//自己的分数
		updateScore(score, max, myProgress, myScore);
		//连斥动画
		if (combo > 0)
			onCombo(combo, hasStreak);
		
		// 额外分数
		if (combo > 2 && hasStreak) {
			// Example: a combo of 3 without a streak adds 1, then a combo of 4 with a streak adds
			// 2, so bonusScore becomes 3.
			bonusScore += 2;
		}else if (combo > 2) {
			bonusScore += 1;
		}
		
		// Only a result with hasStreak persists the bonus and settles. The settled score is the
		// integer average per sentence, e.g. 250 over 3 sentences gives 83, and a sentence count
		// of 0 skips settlement.
		if (hasStreak) {
			pkData.myCoinPerfect = bonusScore;
			pkData.save();
			if (LessonManager.getInstance().getSentenceCount() != 0)
				LessonManager.settlePk(score/LessonManager.getInstance().getSentenceCount(), bonusScore);
		}
	}

	/** 别人的每句 */
	public int[] parseSentenceScores() {
		// 解析对手的每句得分
		String[] pkStrings = null;
		// 有pk得分
		if (!TextUtils.isEmpty(pkData.sentenceScore))
			pkStrings = pkData.sentenceScore.split(",");

		// Returns null when sentenceScore is empty; an entry that fails to parse stays 0, so
		// "80,x,90" becomes [80, 0, 90].
		int[] pkScores = null;

		// 解析对手的每句得分
		if (pkStrings != null) {
			pkScores = new int[pkStrings.length];
			for (int i = 0; i < pkStrings.length; i++) {
				try {
					pkScores[i] = Integer.parseInt(pkStrings[i]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return pkScores;
	}
}

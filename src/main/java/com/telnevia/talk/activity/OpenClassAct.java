/*
 * Runs a live open class. It sets the static protocol host, port and key, shows the half-screen
 * OpenClassFragment and loads a ClassMsg from the "data" extra. It then registers with the
 * CourseCore singleton and with network-change events before entering the room. mCm is the shared
 * state that both fragments read: download progress, speaking flags, teacher presence and the
 * fullscreen flag. Core messages arrive in handleMessage and are forwarded to the half fragment,
 * and to the full fragment when one exists. Fullscreen follows orientation: the icon sets
 * landscape, and back restores portrait.
 */
package com.telnevia.talk.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.AppConfig;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.acc.UserBean;
import com.telnevia.talk.bean.openclass.ClassMsg;
import com.telnevia.talk.cache.store.UserKeys;
import com.telnevia.talk.core.AppCore;
import com.telnevia.talk.core.CoreConstants;
import com.telnevia.talk.listen.ListenReceiver;
import com.telnevia.talk.openclass.OpenClassFragment;
import com.telnevia.talk.openclass.OpenClassFullFragment;
import com.telnevia.talkcore.core.CourseCore;
import com.telnevia.talkcore.core.PdfPagerAdapter;
import com.telnevia.talkcore.draw.ProtocolConfig;
import com.telnevia.talkcore.draw.ProtocolConstants;
import com.talk51.afast.utils.NetUtil;

import java.util.Observable;
import java.util.Observer;

import app.database.LocalDb;
import app.download.DownloadController;
import app.download.DownloadPolicy;
import app.download.DownloadTask;
import app.ext.frame.EventDispatcher;
import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.BaseAct;
import app.frame.NetLis;
import app.util.HashUtils;

public class OpenClassAct extends BaseAct implements ParamKeys, CoreConstants, ProtocolConstants, Observer,
		DownloadPolicy.PostUiListener {

	private OpenClassFragment mOpenFrag;
	private OpenClassFullFragment mFullFrag;

	public ClassMsg mCm;

	private CourseCore mClassManag;

	/**
	 * mYYLog is always passed to the core as null.
	 */
	private String mAcLog, mYYLog;

	/**
	 * Action id for polling download progress every 50 ms.
	 */
	private static final int IA_Query_DownLoad_Pro = 8001;

	/**
	 * Any reported volume below 5 counts as silence.
	 */
	private static final int THRESHOLD = 5;

	/**
	 * Timestamps that limit the per-role volume checks to once every VOICE_RECORD_DURATION.
	 */
	private long mLastLogTeaTime = 0;
	private long mLastLogStuTime = 0;
	private static final int VOICE_RECORD_DURATION = 4 * 1000;// 音量录制最小时间

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Static settings of the course core, set before initData connects.
		PdfPagerAdapter.placeholderRes = R.drawable.animation_list_loading;
		ProtocolConfig.host = AppConfig.serverHost;
		ProtocolConfig.port = (short) AppConfig.serverPort;
		ProtocolConfig.key = AppCore.getString(AppCore.getConfig(), "ackey", "");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_cnt);
		mCntId = R.id.scr_cnt;
		mCm = new ClassMsg();
		mOpenFrag = new OpenClassFragment();

		pushFragment(mOpenFrag, 0);

		initData();

		ListenReceiver.sendCommand(this, 0);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Triggered by the setRequestedOrientation calls in onClick and onBackPressed. Landscape
		// adds the fullscreen flags and portrait removes them.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);// 强制全屏
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attrs);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS); // 取消全屏
		}
	}

	private void initData() {

		Intent it = getIntent();
		if (it != null) {
			Bundle data = it.getBundleExtra("data");
			if (data != null)
				mCm.fromBundle(data);
		}

		mClassManag = CourseCore.getInstance();
		// The shared core now calls back into this activity; onDestroy clears the connect
		// callback.
		mClassManag.setCallback(this);
		mClassManag.state.connectCallback = this;
		mCm.mPDF = mClassManag.pdfAdapter;

		// update later receives int[] payloads from this event.
		EventDispatcher.register("network_changed", this);

		ListenReceiver.sendCommand(this, 0); // 开始监听
		enter();
	}

	public void enter() {
		final UserBean user = UserKeys.UserSession.getUser();
		// 进入教室，初始化
		String ssoIdStr = user.ssoId;
		String classIdStr = mCm.cId;
		int classType = mCm.classTypeId;
		// Keys in the local "debug" store override the class id and class type taken from the
		// intent.
		LocalDb.LocalMapStore lms = new LocalDb.LocalMapStore("debug");
		if (lms.contains("isOpenClass")) {
			classIdStr = "" + lms.getString("classID");
		}
		if (lms.contains("isClassType")) {
			classType = lms.getInt("classType", mCm.classTypeId);
		}
		// An empty, "0" or "null" ssoId stops entry after a toast, so nothing is joined and no PDF
		// is checked.
		if (TextUtils.isEmpty(ssoIdStr) || "0".equals(ssoIdStr) || "null".equals(ssoIdStr)) {
			showToast("ssoId为空");
			return;
		}

		log("classID >>> " + classIdStr + ">>>ClassType>>>>" + classType);
		long ssoIdL = 0;
		try {
			ssoIdL = Long.parseLong(ssoIdStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Fallback example: ssoId "abc" parses to nothing, so user.id "42" gives 42. If both fail,
		// 0 is kept, and an unparsable class id also becomes 0.
		if (ssoIdL == 0) {
			try {
				ssoIdL = Long.parseLong(user.id);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		long classIdL = 0;
		try {
			classIdL = Long.parseLong(classIdStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mClassManag.state.setUser(ssoIdL, user.nickNameEn).setTypeAndId(classType, classIdL);

		mCm.reset();

		long now = System.currentTimeMillis();
		// endTimeL of -1 means the end is unknown. A past end marks the class over, which makes
		// MSG_MEMBER_STATE be ignored.
		if (mCm.endTimeL != -1 && now - mCm.endTimeL > 0)
			mCm.mClassIsEnd = true;

		enterRoom();
		checkPdf(false);
	}

	private void enterRoom() {
		// Other entry types see the class screen without connecting.
		if (mCm.mEnterType == 1 || mCm.mIsBuy) { // 只有试听课或购买课才能进房间
			mAcLog = AppCore.getFilePath("aclog.txt");
			mYYLog = null;
			mClassManag.setLogPaths(mAcLog, mYYLog);
			mClassManag.connect();
			mClassManag.join();
		}
	}

	// 检测下载
	private void checkPdf(boolean isMobile) {
		// Progress codes: -2 no book URL, -3 waiting for permission to use mobile data, -1 failed,
		// -5 network lost, 0 to 100 progress. isMobile is true only from the download-continue
		// button.
		if (TextUtils.isEmpty(mCm.bookUrl)) {
			mCm.mDownPro = -2;
		} else {
			// The file is named by the md5 of the URL, so the same URL reuses the cached PDF.
			mCm.mTaskID = HashUtils.md5(mCm.bookUrl);
			mCm.mFile = AppCore.getFile(mCm.mTaskID + ".pdf");
			if (!mCm.mFile.exists()) {
				if (NetUtil.isWIFIConnection(this)) {
					mCm.mDownPro = 0;
					DownloadController.create(mCm.mTaskID, mCm.bookUrl, mCm.mFile, this);
					commitAction(IA_Query_DownLoad_Pro, 0, null, 0);
				} else if (NetLis.getNetworkType(this) == 0) {
					showToast("请检查您的网络");
				} else {
					if (isMobile) {
						mCm.mDownPro = 0;
						DownloadController.create(mCm.mTaskID, mCm.bookUrl, mCm.mFile, this);
						commitAction(IA_Query_DownLoad_Pro, 0, null, 0);
					} else {
						mCm.mDownPro = -3;
					}
				}
			} else {
				mCm.mDownPro = 100;
				mCm.mPDF.open(mCm.mFile.getAbsolutePath());
			}
		}
	}

	@Override
	public boolean onPostDownload(DownloadTask task, boolean isok) {
		// On failure the code is set to -1. On success only this class's task is moved to its
		// target file, and onPostUI then opens it.
		if (isok == false) {
			showToast("下载课件失败");
			mCm.mDownPro = -1;
			return false;
		}
		if (task.name.equals(mCm.mTaskID)) {
			log("下载完成");
			DownloadPolicy.RenameDownloadListener.moveToTarget(task);
		}
		return true;
	}

	@Override
	public boolean onPostUI(DownloadTask task, boolean isok) {
		if (task.name.equals(mCm.mTaskID))
			mCm.mPDF.open(mCm.mFile.getAbsolutePath());
		return isok;
	}

	// ------------------ 生命周期处理

	private PowerManager.WakeLock wakeLock = null;

	@Override
	protected void onResume() {
		super.onResume();
		// A new lock is taken on each resume and released and dropped on pause, so it is held only
		// while visible.
		if (wakeLock == null) {
			PowerManager pManager = (PowerManager) getSystemService(POWER_SERVICE);
			wakeLock = pManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
					"OpenClassFullAct");
			wakeLock.acquire();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
			wakeLock = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cleared before leaving so the shared core keeps no reference to this finished activity.
		mClassManag.state.connectCallback = null;
		mClassManag.leave(false);
		EventDispatcher.unregister("network_changed", this);
	}

	// ------------------------- 事件处理
	@Override
	public boolean handleMessage(Message msg) {

		// 横竖屏交互
		switch (msg.what) {
		// 1001 also clears both speaking flags, then falls through to the same forwarding as 1208.
		case 1001:
			mCm.mTeaSpeaking = false;
			mCm.mStuSpeaking = false;
			// fall through
		case 1208:
			mOpenFrag.handleMessage(msg);
			if (mFullFrag != null)
				mFullFrag.handleMessage(msg);
			break;
		case 1212:
		case MSG_VIDEO_SHOWN:
			if (mCm.mIsFull && mFullFrag != null) {
				mFullFrag.handleMessage(msg);
			}
			break;
		case 2001:
			// arg1 is the zero-based page and arg2 the total, so 4 and 20 show "5 / 20".
			mCm.mPdfNum = (msg.arg1 + 1) + " / " + msg.arg2;
			mOpenFrag.handleMessage(msg);
			if (mFullFrag != null)
				mFullFrag.handleMessage(msg);
			break;
		case 1205:
		case 1210:
		case 1211:
		case 1300:
			mOpenFrag.handleMessage(msg);
			break;
		// ////////////////// 自定义
		case IA_Query_DownLoad_Pro:
			// Each poll removes the pending action and reschedules in 50 ms only while progress is
			// 0 to 99, so 100 or any negative code stops polling.
			mCm.mDownPro = DownloadController.getProgress(mCm.mTaskID);
			removeActionById(IA_Query_DownLoad_Pro);
			if (mCm.mDownPro < 100 && mCm.mDownPro >= 0) {
				commitAction(IA_Query_DownLoad_Pro, 0, null, 50);
			}
			if (mCm.mIsFull && mFullFrag != null) {
				mFullFrag.onDownloadProgress(mCm.mDownPro);
			}
			if (mOpenFrag != null) {
				mOpenFrag.updateDownload(mCm.mDownPro);
			}
			break;

		case MSG_MEMBER_STATE: {
			if (mCm.mClassIsEnd) // 上课已结束
				break;
			// The high byte of arg1 is the state: zero means the teacher entered, nonzero means
			// the teacher left. The low byte is the reason, so 0x0102 means left with reason 2.
			// arg2 is rewritten to 1 or 0 before forwarding.
			final int nType, nState = msg.arg1 & 0xFF00;
			if (nState == 0) {
				nType = 1;
			} else {
				nType = 0;
			}
			msg.arg1 &= 0xFF;
			if (nType != 0) { // 进入教室
				// Repeated entry notices are dropped without being forwarded.
				if (mCm.mTeacherInClass) { // 在教室里了，不用提示了
					break;
				}
				mCm.mTeacherInClass = true;

				if (msg.arg1 != 2) {
					showToast("老师已进入教室，开始上课啦！");
				}
			} else { // 离开教室
				mCm.mTeacherInClass = false;
				// Reason 0 means the teacher left. For reason 1 the toast depends on the time:
				// inside the class window, or with no start time, it asks the user to wait; before
				// the start it suggests preview.
				if (msg.arg1 == 0) {
					showToast("老师已离开教室，请耐心等待。");
				} else if (msg.arg1 == 1) {
					long now = System.currentTimeMillis();
					if (mCm.startTimeL == -1 || now >= mCm.startTimeL && now <= mCm.endTimeL) {
						showToast("老师还没来，先预习下教材耐心等待老师上课吧");
					} else if (now <= mCm.startTimeL) {
						showToast("上课时间还未到，先预习一下教材吧！");
					}
				}
			}

			msg.arg2 = (nType == 0) ? 0 : 1;
			mOpenFrag.handleMessage(msg);
			if (mFullFrag != null)
				mFullFrag.handleMessage(msg);
			break;
		}
		case MSG_FORCED_LEAVE:
			showToast("已退出课堂");
			finish();
			break;
		case MSG_VOICE_VOLUME: {
			// A nonzero arg1 marks the teacher, and arg2 is the volume.
			boolean isTeacher = (msg.arg1 != 0);
			long currentTime = System.currentTimeMillis();
			int vol = msg.arg2;
			if (isTeacher) {
				if (currentTime - mLastLogTeaTime >= VOICE_RECORD_DURATION) {
					mLastLogTeaTime = currentTime;
				}
			} else {
				if (currentTime - mLastLogStuTime >= VOICE_RECORD_DURATION) {
					mLastLogStuTime = currentTime;
					// At most every 4 s, a student mic state other than 2 turns the mic off and
					// skips the speaking update.
					if (mClassManag.state.micState != 2) {
						mClassManag.setMicOn(false);
						break;
					}
				}
			}
			// Only changes of the teacher flag refresh the teacher voice UI, in whichever fragment
			// is showing. Student changes update the flag only.
			if (vol < THRESHOLD) {
				// 未正常出声
				if (isTeacher) {
					// 确认老师未在说话
					if (mCm.mTeaSpeaking) {
						mCm.mTeaSpeaking = false;
						if (mCm.mIsFull)
							mFullFrag.updateTeacherVoiceAnim();
						else
							mOpenFrag.updateVoice();
					}
				} else {
					// 确认学生未在说话
					if (mCm.mStuSpeaking)
						mCm.mStuSpeaking = false;
				}
			} else {
				// 说话了
				if (!isTeacher) {
					// 如果不是老师
					if (!mCm.mStuSpeaking)
						mCm.mStuSpeaking = true;
				} else {
					if (!mCm.mTeaSpeaking) {
						mCm.mTeaSpeaking = true;
						if (mCm.mIsFull)
							mFullFrag.updateTeacherVoiceAnim();
						else
							mOpenFrag.updateVoice();
					}
				}
			}
			break;
		}
		}
		// Every message, handled or not, also reaches the base class.
		return super.handleMessage(msg);
	};

	// ------------------------- 事件处理

	@Override
	public void onBackPressed() {
		// From fullscreen, back restores portrait and pops the full fragment. Otherwise the half
		// fragment handles it.
		if (mCm.mIsFull) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			mCm.mIsFull = false;
			pop(true); // 隐藏
			// the book goes back to the page below, which is shown again without resuming
			mOpenFrag.updateDownload(mCm.mDownPro);
		} else
			mOpenFrag.onBackPressed();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Type 3 only rejoins the same class. Any other type leaves and re-enters with the new
		// "data" bundle.
		int type = intent.getIntExtra("type", 0);
		switch (type) {
		case 3:
			enterRoom();
			if (mOpenFrag != null)
				mOpenFrag.refreshUi();
			break;
		default:
			mClassManag.leave(false);
			if (intent != null) {
				Bundle data = intent.getBundleExtra("data");
				if (data != null)
					mCm.fromBundle(data);
			}

			enter();
			if (mOpenFrag != null)
				mOpenFrag.refreshUi();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mIvPrePdf:
			mCm.mPDF.changePage(-2);

			Analytics.onEvent(mCm.mIsFull ? "tj_openclass_full" : "tj_openclass_half", "上一页");

			break;
		case R.id.mIvNextPdf:
			mCm.mPDF.changePage(-3);

			Analytics.onEvent(mCm.mIsFull ? "tj_openclass_full" : "tj_openclass_half", "下一页");

			break;
		case R.id.mIvFull:// 切换横竖屏
			Analytics.onEvent("tj_openclass_half", "全屏");

			// Unpaid entry (type 0, not bought) gets the pay bar instead. One full fragment is
			// created lazily and reused.
			if (!mCm.mIsFull) { // full fragment replace half fragment
				if (mCm.mEnterType == 0 && !mCm.mIsBuy) { // 弹出充值窗口
					mOpenFrag.showPayBar();
				} else {
					mCm.mIsFull = true;
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					if (mFullFrag == null)
						mFullFrag = new OpenClassFullFragment();
					new ActivityHost.ActivityLauncher(mOpenFrag, mFullFrag).start();
				}
			}
			break;
		case R.id.mIvHandsUp:
		case R.id.mTvHandsUp:
			// In fullscreen both hands-up views act, while in half screen only the icon does.
			if ((mCm.mIsFull && v.getId() == R.id.mTvHandsUp)
					|| v.getId() == R.id.mIvHandsUp) {
				Analytics.onEvent(mCm.mIsFull ? "tj_openclass_full" : "tj_openclass_half", "举手");

				if (!NetUtil.checkNet(this)) { // 没有网络
					showToast(R.string.net_exception2);
				} else if (mCm.mEnterType == 0 && !mCm.mIsBuy) {
					showToast("付费才能举手发言哦");
				} else { // 发送举手或放下
					mCm.mHandClick = true;
					mClassManag.handsUp();
				}
			}
			break;
		case R.id.mTvDownCon:
			checkPdf(true);
			break;
		case R.id.mIvBack:
			Analytics.onEvent(mCm.mIsFull ? "tj_openclass_full" : "tj_openclass_half", "返回");

			onBackPressed();
			break;

		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Ignores payloads that are not an int[] with at least two entries. value[1] of 0 means
		// the network was lost.
		if (data == null || !(data instanceof int[])) {
			return;
		}
		int[] value = (int[]) data;
		if (value.length < 2)
			return;
		final int watchW = value[0];
		switch (value[1]) {
		case 0: // 断网
			showToast("网络断开了，请检查网络");
			// Progress from -1 to 99 becomes -5 and polling stops, so a finished download keeps
			// 100.
			if (mCm.mDownPro >= -1 && mCm.mDownPro < 100) {
				mCm.mDownPro = -5;
				mOpenFrag.updateDownload(mCm.mDownPro);
				removeActionById(IA_Query_DownLoad_Pro);
			}
			break;
		default:
			break;
		}
	}
}

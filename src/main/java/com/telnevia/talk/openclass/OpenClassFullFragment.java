/*
 * Landscape class screen that shows the course document pages, an optional remote video window,
 * the raise-hand/mic button and an answer dialog. initData reads shared state from the host
 * activity's ClassMsg and the CourseCore singleton, then replays the stored download progress and
 * mic state. Clicks go to onClick, core messages to handleMessage, and messages the fragment posts
 * itself with sendMessage carry codes that onEvent handles. onDownloadProgress drives the download
 * bar from 0 to 100 and then attaches the page adapter. toggleControls fades the overlay layer and
 * re-arms a five-second auto-hide, while setHandsUpState keeps the hand button and
 * classCore.state.micState in step.
 */
package com.telnevia.talk.openclass;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.activity.OpenClassAct;
import com.telnevia.talk.home.PkSuccessView;
import com.telnevia.talk.bean.openclass.ClassMsg;
import com.telnevia.talk.util.AnimationHelper;
import com.telnevia.talkcore.core.CourseCore;
import com.telnevia.talkcore.core.PdfPagerAdapter;
import com.telnevia.talkcore.draw.ProtocolConfig;
import com.telnevia.talkcore.draw.ProtocolConstants;
import com.talk51.afast.utils.NetUtil;
import com.ycloud.live.video.YCVideoView;

import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.ClickGuard;
import app.frame.Closeables.AppHolder;
import app.frame.Closeables.ViewHelper;

/**
 * 横屏上课界面
 */
public class OpenClassFullFragment extends ActivityHost implements View.OnClickListener, ProtocolConstants {
	
	/**
	 * Width in dp of the small video window. updateVideoMargins shifts the teacher voice icon by
	 * ITEM_WIDTH + 10 dp to clear it.
	 */
	public static final int ITEM_WIDTH = 160;
	
	/**
	 * Auto-hide delay for the controls, armed when they are shown and when the document pages are
	 * attached.
	 */
	public static final int DISPLAY_DURATION_MS = 5000;
	
	public static final int MSG_ENTER_ROOM = 7300;
	public static final int MSG_HIDE_CONTROLS = 7301;
	/**
	 * STATE_SHOW and STATE_HIDE travel as the arg of MSG_HIDE_CONTROLS and MSG_ANIMATE_PDF.
	 */
	public static final int STATE_SHOW = 7302;
	public static final int STATE_HIDE = 7303;
	public static final int MSG_HIDE_HINT = 7304;
	
	private static final int MSG_DLG_CONFIRM = 7306;
	private static final int MSG_DOWNLOAD_FAIL = 7307;
	public static final int MSG_ANIMATE_PDF = 7308;
	/**
	 * Handled by handleMessage as a no-op that still counts as consumed.
	 */
	public static final int MSG_IGNORE = 7309;
	
	private static final String STAT_PAGE_KEY = "tj_openclass_full";
	
	/**
	 * Both values are in dp and go through AppHolder.dpToPx before use.
	 */
	public static final int VIDEO_MARGIN_TOP_DP = 46;
	public static final int VIDEO_MARGIN_DP = 46;
	
	private ImageView handsUpButton;
	private ImageView teacherVoiceIcon;
	
	private RelativeLayout pdfLayer;
	
	private YCVideoView remoteVideoView;
	
	private ImageView teacherPhoto;
	private ImageView loadingIcon;
	private ImageView videoIcon;
	private ImageView videoTipIcon;
	
	private ImageView zoomButton;
	public TextView pdfNumView;
	
	private ViewStub downloadStub;
	private View videoContainer;
	private ViewGroup downloadLayout;
	TextView downloadPercent;
	View downloadContainer;
	
	/**
	 * These flags are reset in onDestroy along with the video view.
	 */
	private boolean videoShown = false;
	private boolean controlsVisible = true;
	
	private SeekBar progressBar;
	
	/**
	 * Drops rapid repeat taps before any button logic runs.
	 */
	private ClickGuard clickGuard = new ClickGuard();
	
	private PdfPagerAdapter pdfHelper;
	
	private ClassMsg classMsg;
	/**
	 * Question config delivered by message 1212. Each answer button submits against it and clears
	 * it; the dismiss button clears it without submitting.
	 */
	private ProtocolConfig.ConfigInfo pendingAnswer;
	private CourseCore classCore;
	
	/**
	 * Pixels scrolled per 1% of download, computed by ProgressScrollRunnable once the bar is
	 * measured.
	 */
	int progressOffset;
	/**
	 * Screen width from initData, used for the progress step and for the off-side video position.
	 */
	int videoParentWidth;
	
	/**
	 * Zero means not yet measured; each is read from the video container the first time it is
	 * needed and then kept.
	 */
	public int videoHeight = 0;
	public int videoWidth = 0;
	
	/**
	 * Zero means not captured yet, so the container's original x is read on the first zoom.
	 */
	private float videoStartX;
	private View answerDialogView;
	private boolean videoEnlarged = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The view tree and data are set up once per fragment instance.
		if (rootView == null) {
			Analytics.onEvent(STAT_PAGE_KEY, "进入");
			rootView = inflater.inflate(R.layout.frag_openclassfull, null);
			
			bindViews();
			initData();
		}
		
		return rootView;
	}
	
	private void bindViews() {
		// rootView is replaced by the mRoot view found in the inflated layout. Later lookups, the
		// answer dialog and the returned view all use that view.
		rootView = findView(R.id.mRoot);
		handsUpButton = (ImageView) findView(R.id.mIvHandsUp);
		teacherVoiceIcon = (ImageView) findView(R.id.mIvTeaVoice);
		
		downloadStub = (ViewStub) findView(R.id.mVsbDown);
		teacherPhoto = (ImageView) findView(R.id.mIvTeaPhoto);
		pdfNumView = (TextView) findView(R.id.mTvPDFNum);
		videoTipIcon = (ImageView) findView(R.id.mTvVideoTip);
		pdfLayer = (RelativeLayout) findView(R.id.mRlPdfLayer);
		videoIcon = (ImageView) findView(R.id.mIvVideo);
	}
	
	private void initData() {
		// Requires the host to be OpenClassAct with its ClassMsg already set.
		classMsg = ((OpenClassAct) getActivity()).mCm;
		
		if (!TextUtils.isEmpty(classMsg.mPdfNum)) {
			pdfNumView.setText(classMsg.mPdfNum);
		}
		
		teacherPhoto.setSelected(classMsg.mTeacherInClass);
		
		classCore = CourseCore.getInstance();
		pdfHelper = classCore.pdfAdapter;
		
		ViewHelper.setText(rootView, R.id.mTvPDFName, classMsg.courseName);
		
		videoParentWidth = AppHolder.screenWidth;
		
		//视频是否显示摄像机按钮
		videoIcon.setVisibility((classMsg.isVideo != 0 && !classMsg.mClassIsEnd ?
				View.VISIBLE : View.GONE));
		
		//提示语
		videoTipIcon.setVisibility(classMsg.isVideo != 0 ? View.VISIBLE : View.GONE);
		
		// The photo is tappable only when isVideo is exactly 1, while the camera icons above show
		// for any nonzero value.
		teacherPhoto.setEnabled(classMsg.isVideo == 1);
		// Replays the stored progress so the download bar, the hint or the pages match the current
		// state.
		onDownloadProgress(classMsg.mDownPro);
		
		// The video tip hides after 3 s through onEvent's MSG_HIDE_HINT.
		sendMessage(MSG_HIDE_HINT, 0, null, 3000);
		// A zero mic state needs no change; otherwise the state is applied with noInfo set, so no
		// toast appears.
		if (classMsg.mMicState != 0) {
			setHandsUpState(classMsg.mMicState, true);
		}
		
		updateTeacherVoiceAnim();
	}
	
	@Override
	public void onDestroy() {
		// The video view is released only if the video stub was ever inflated.
		if (videoContainer != null) {
			videoContainer = null;
			if (remoteVideoView != null) {
				remoteVideoView.release();
				remoteVideoView = null;
			}
		}
		videoShown = false;
		videoEnlarged = false;
		controlsVisible = true;
		
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		// Every click passes this guard first, including the answer buttons.
		if (clickGuard.isFastClick()) {
			return;
		}
		
		switch (v.getId()) {
		case R.id.mBtnDismissExplain:
			pendingAnswer = null;
			showAnswerDialog(false);
			break;
		
		case R.id.mTvAnswerA:
			if (pendingAnswer != null) {
				// Answers A, B and C submit indexes 0, 1 and 2.
				classCore.submitAnswer(pendingAnswer, new int[]{0});
				pendingAnswer = null;
				showAnswerDialog(false);
			}
			break;
		
		case R.id.mTvAnswerB:
			if (pendingAnswer != null) {
				classCore.submitAnswer(pendingAnswer, new int[]{1});
				pendingAnswer = null;
				showAnswerDialog(false);
			}
			break;
		
		case R.id.mTvAnswerC:
			if (pendingAnswer != null) {
				classCore.submitAnswer(pendingAnswer, new int[]{2});
			}
			pendingAnswer = null;
			showAnswerDialog(false);
			break;
		
		case 8000:
		case R.id.mRoot: // pdf点击屏幕
			// The flag is flipped first and toggleControls gets its negation. Starting from true,
			// the first tap sets it to false and shows the controls.
			controlsVisible = !controlsVisible;
			toggleControls(controlsVisible ? false : true);
			break;
		
		case R.id.mIvTeaPhoto:
			
			if (videoContainer == null) {
				// The video stub is inflated on the first tap; later taps reuse the same views.
				videoContainer = ((ViewStub) findView(R.id.mVsbVideo)).inflate();
				
				remoteVideoView = (YCVideoView) videoContainer.findViewById(R.id.mRemoteVideoView);
				zoomButton = (ImageView) videoContainer.findViewById(R.id.video_zoom);
				loadingIcon = (ImageView) videoContainer.findViewById(R.id.mIvLoading);
			}
			
			AnimationHelper.start(loadingIcon);
			videoShown = true;
			videoContainer.setVisibility(View.VISIBLE);
			// Starts the remote video into this view. handleMessage stops the loading spinner when
			// MSG_VIDEO_SHOWN arrives with arg1 1.
			classCore.showVideo(true, remoteVideoView);
			videoTipIcon.setVisibility(View.GONE);
			updateVideoMargins();
			break;
		
		case R.id.video_zoom:
			// Zoom flips the flag, animates the container, then updates the icon and the
			// voice-icon margin to match.
			videoEnlarged = !videoEnlarged;
			updateVideoPosition();
			updateVideoMargins();
			break;
		
		case R.id.video_close:
			videoShown = false;
			// Reachable only from the close button inside the inflated video container.
			videoContainer.setVisibility(View.GONE);
			classCore.showVideo(false, remoteVideoView); // 关闭视频窗口
			updateVideoMargins();
			break;
		
		case R.id.mLlDownHint:
			// Without a network only a toast is shown; otherwise the hint hides and the download
			// restarts through onDownloadProgress(0).
			if (!NetUtil.checkNet(rootView.getContext())) {
				showToast(Integer.valueOf(R.string.net_exception2));
			} else {
				ViewHelper.setVisibility(rootView, R.id.mLlDownHint, View.GONE);
				onDownloadProgress(0);
			}
			break;
		
		case R.id.mBtnDlgLeft:
			// Switches back to portrait before closing.
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 设为竖屏
			close(true);
			break;
		
		case R.id.mBtnDlgRight:
			sendMessage(MSG_DLG_CONFIRM, 0, null, 0);
			break;
		
		default:
			break;
		}
	}
	
	private void showAnswerDialog(boolean show) {
		// Before the view exists, neither showing nor hiding does anything.
		if (rootView == null) {
			return;
		}
		// The dialog is inflated only on the first show; its four buttons route back to onClick.
		if (answerDialogView == null && show) {
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			answerDialogView = View.inflate(rootView.getContext(), R.layout.dlg_answer_view, null);
			
			answerDialogView.setLayoutParams(lp);
			
			ViewHelper.setClickListener(answerDialogView, R.id.mTvAnswerA, this);
			ViewHelper.setClickListener(answerDialogView, R.id.mTvAnswerB, this);
			ViewHelper.setClickListener(answerDialogView, R.id.mTvAnswerC, this);
			ViewHelper.setClickListener(answerDialogView, R.id.mBtnDismissExplain, this);
		}
		
		if (show) {
			// Show attaches the dialog to rootView. Hide shows an end-of-quiz toast and detaches
			// it.
			ViewHelper.setParent(answerDialogView, (ViewGroup) rootView, null);
		} else {
			showToast("答题已结束");
			ViewHelper.setParent(answerDialogView, null, null);
		}
	}
	
	public void updateVideoPosition() {
		
		// API 11 and later animate x/y; older versions set layout margins instead.
		if (Build.VERSION.SDK_INT >= 11) {
			
			if (videoStartX == 0) {
				videoStartX = videoContainer.getX();
			}
			ObjectAnimator oa = null;
			ObjectAnimator oa2 = null;
			if (!videoEnlarged) {
				oa = ObjectAnimator.ofFloat(videoContainer, "x", videoStartX);
				oa2 = ObjectAnimator.ofFloat(videoContainer, "y", 0);
			} else {
				
				if (videoHeight == 0) {
					videoHeight = videoContainer.getMeasuredHeight();
				}
				
				// Example with width 1080 and density 3: 46 dp is 138 px, so x becomes 1080 + 50 -
				// 138 = 992 and y becomes 138 - videoHeight, placing the window mostly past the
				// right and top edges.
				oa = ObjectAnimator.ofFloat(videoContainer, "x", videoParentWidth + 50 - AppHolder.dpToPx(VIDEO_MARGIN_DP));
				
				oa2 = ObjectAnimator.ofFloat(videoContainer, "y", AppHolder.dpToPx(VIDEO_MARGIN_TOP_DP) - videoHeight);
				
			}
			AnimatorSet as = new AnimatorSet();
			
			as.play(oa).with(oa2);
			
			// Both axes move together over one second.
			as.setDuration(1000);
			as.start();
		} else {
			RelativeLayout.LayoutParams lp = ((RelativeLayout.LayoutParams) videoContainer.getLayoutParams());
			
			if (videoEnlarged) {
				// Example: the right margin is dpToPx(-(160 - 46)), that is -114 dp, which pushes
				// the window past the right edge.
				lp.setMargins(0, AppHolder.dpToPx(VIDEO_MARGIN_TOP_DP - videoHeight), AppHolder.dpToPx(-1 * (ITEM_WIDTH - VIDEO_MARGIN_DP)),
						0);
				
			}
			
			else {
				lp.setMargins(0, 0, 0, 0);
			}
			
			videoContainer.setLayoutParams(lp);
		}
		
	}
	
	private void updateVideoMargins() {
		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) teacherVoiceIcon.getLayoutParams();
		if (videoShown) {
			// The zoom icon reflects the current size state.
			zoomButton.setImageResource(videoEnlarged ? R.drawable.icon_video_max : R.drawable.icon_video_min);
			if (videoEnlarged) {
				// A 10 dp margin is used when the video is enlarged or hidden; 170 dp is used
				// while the small window covers the corner.
				lp.setMargins(0, 0, AppHolder.dpToPx(10), 0);
			} else {
				if (videoWidth == 0) {
					videoWidth = videoContainer.getMeasuredWidth();
				}
				lp.setMargins(0, 0, AppHolder.dpToPx(ITEM_WIDTH + 10), 0);
			}
		} else {
			lp.setMargins(0, 0, AppHolder.dpToPx(10), 0);
		}
		teacherVoiceIcon.setLayoutParams(lp);
	}
	
	public void updateTeacherVoiceAnim() {
		if (classMsg != null) {
			// The voice animation follows the shared speaking flag.
			if (classMsg.mTeaSpeaking) {
				AnimationHelper.setAnimDrawable(teacherVoiceIcon, R.drawable.animation_list_ac_voice);
			} else {
				AnimationHelper.stop(teacherVoiceIcon);
			}
		}
	}
	
	@Override
	public boolean handleMessage(Message info) {
		// Once the view is gone, messages are consumed and ignored.
		if (rootView == null) {
			return true;
		}
		
		switch (info.what) {
		
		case 1001:
			if (classCore != null) {
				// Stops the mic animation only if the user was on the mic, then resets micState to
				// 0 without calling setMicOn.
				if (classCore.state.micState == 2) {
					AnimationHelper.stop(handsUpButton);
				}
				classCore.state.micState = 0;
			}
			break;
		
		case 1208:
			if (classCore != null) {
				// Applies the server's mic state with toasts enabled.
				setHandsUpState(classCore.state.serverMicState, false);
			}
			break;
		
		case 1212:
			pendingAnswer = (ProtocolConfig.ConfigInfo) info.obj;
			// arg1 of 1 hides the dialog, with its toast; any other value shows it for the new
			// question.
			showAnswerDialog(info.arg1 == 1 ? false : true);
			break;
		
		case 2001:
		case MSG_IGNORE:
			break;
		
		case MSG_MEMBER_STATE:
			// arg2 of 1 marks the teacher as present on the photo.
			teacherPhoto.setSelected(info.arg2 == 1);
			break;
		
		case MSG_VIDEO_SHOWN:
			// arg1 of 1 stops the loading spinner; this is skipped if the video was never opened.
			if (loadingIcon != null && info.arg1 == 1) {
				AnimationHelper.stop(loadingIcon);
			}
			break;

		default:
			// Unhandled codes go to the base class; handled ones return true.
			return super.handleMessage(info);
		}
		return true;
	}
	
	@Override
	public void onEvent(int event, int arg, Object obj) {
		switch (event) {
		case MSG_HIDE_CONTROLS:
			// Any other arg is ignored.
			if (arg == STATE_SHOW) {
				toggleControls(true);
			} else if (arg == STATE_HIDE) {
				toggleControls(false);
			}
			break;
		
		case MSG_DOWNLOAD_FAIL:
			// Requires the download bar to have been inflated by an earlier progress of 0.
			downloadLayout.setVisibility(View.GONE);
			
			ViewHelper.setVisibility(rootView, R.id.mLlDownHint, View.VISIBLE);
			ViewHelper.setText(rootView, R.id.mTvDownHint, "下载失败，点击尝试重新下载");
			ViewHelper.setVisibility(rootView, R.id.mTvDownCon, View.GONE);
			
			break;
		
		case MSG_ANIMATE_PDF:
			// Runs 400 ms after toggleControls to set the layer's final visibility once the fade
			// ends.
			pdfLayer.clearAnimation();
			ViewHelper.setVisibility(rootView, R.id.mRlPdfLayer, arg == STATE_SHOW ? View.VISIBLE : View.GONE);
			break;
		
		case MSG_HIDE_HINT:
			videoTipIcon.setVisibility(View.GONE);
			break;
		
		default:
			break;
		}
		
	}
	
	public void onDownloadProgress(int progress) {
		// Progress codes: -4 and -3 show the retry hint, -2 means no document, -1 does nothing, 0
		// starts the bar, 1 to 99 move it and 100 attaches the pages. Values below -4 or above 100
		// do nothing.
		if (progress == -4) {
			ViewHelper.setVisibility(rootView, R.id.mLlDownHint, View.VISIBLE);
		} else if (progress == -3) {
			ViewHelper.setVisibility(rootView, R.id.mLlDownHint, View.VISIBLE);
		} else if (progress == -2) { // 无PDF
			ViewHelper.setVisibility(rootView, R.id.mTvPdfNull, View.VISIBLE);
			ViewHelper.setVisibility(rootView, R.id.mIvFull, View.INVISIBLE);
			toggleControls(false);
		} else if (progress == -1) {
			
		} else if (progress == 0) { // 开始下载
			if (downloadStub != null) {
				// The download bar is inflated once, and its seek bar is disabled so it only
				// displays progress.
				if (downloadLayout == null) {
					downloadLayout = (ViewGroup) downloadStub.inflate();
					progressBar = (SeekBar) downloadLayout.findViewById(R.id.mSbar);
					progressBar.setEnabled(false);
					downloadPercent = (TextView) downloadLayout.findViewById(R.id.mTvDown);
					downloadContainer = downloadLayout.findViewById(R.id.mLlDown);
				}
				downloadLayout.setVisibility(View.VISIBLE);
				// Posting lets the runnable measure the percent label after layout.
				downloadPercent.postDelayed(new ProgressScrollRunnable(this), 0);
			}
		} else if (progress < 100 && progress > 0) {
			
			if (downloadContainer != null && downloadLayout.getVisibility() == View.VISIBLE) {
				
				// Example: with progressOffset 8 and progress 40, scrollTo(-320, 0) shifts the bar
				// content 320 px to the right.
				downloadContainer.scrollTo(-progressOffset * progress, 0); // 移动
				downloadPercent.setText(progress + "%");
				progressBar.setProgress(progress);
			}
		} else if (progress == 100) {
			// Marks the document as shown, then removes the download bar.
			classMsg.mPdfInUI = 2;
			ViewHelper.setParent(downloadLayout, null, null);
			// The page label is set up only for documents with more than one page.
			if (pdfHelper.getCount() > 1) {
				pdfHelper.setPageLabel(pdfNumView);
			}
			pdfHelper.attachTo((ViewGroup) rootView);
			// Taps on the pages come back to onClick, so they toggle the controls.
			pdfHelper.setClickListener(this);
			sendMessage(MSG_HIDE_CONTROLS, STATE_HIDE, null, DISPLAY_DURATION_MS);
		}
	}
	
	private void toggleControls(boolean toShow) {
		// The voice icon is selected while the controls are hidden.
		teacherVoiceIcon.setSelected(!toShow);
		
		// Clears any running fade so a quick second toggle starts from a clean state.
		pdfLayer.clearAnimation();
		if (toShow) {
			PkSuccessView.fadeAnimation(pdfLayer, true, 0f, 1f);
			sendMessage(MSG_ANIMATE_PDF, STATE_SHOW, null, 400);
		} else {
			PkSuccessView.fadeAnimation(pdfLayer, true, 1f, 0f);
			sendMessage(MSG_ANIMATE_PDF, STATE_HIDE, null, 400);
		}
		
		// Any pending auto-hide is dropped, so only the latest schedule stands; showing re-arms it
		// for five seconds.
		removeMessage(MSG_HIDE_CONTROLS);
		if (toShow) {
			sendMessage(MSG_HIDE_CONTROLS, STATE_HIDE, null, DISPLAY_DURATION_MS);
		}
	}
	
	/**
	 * 设置上麦
	 * @param toStart
	 * @param noInfo 不提示
	 */
	protected void setHandsUpState(int toStart, boolean noInfo) {
		// 2 means on the mic, 1 means queued after raising a hand, and any other value means hand
		// down. setMicOn is called only when the state actually changes.
		if (toStart == 2) {
			if (classCore.state.micState != 2) {
				classCore.setMicOn(true);
				if (!noInfo) {
					showToast("您已上麦，请发言");
				}
			}
			AnimationHelper.setAnimDrawable(handsUpButton, R.drawable.animation_list_public_mic2_volume);
			if (handsUpButton != null) {
				handsUpButton.setEnabled(false);
			}
		} else if (toStart == 1) {
			if (classCore.state.micState != 1) {
				if (classCore.state.micState == 2) {
					AnimationHelper.stop(handsUpButton);
					classCore.setMicOn(false);
				}
			}
			if (handsUpButton != null) {
				handsUpButton.setEnabled(true);
				// The toast appears once after the user's own tap, and clearing mHandClick keeps
				// it from repeating.
				if (classMsg.mHandClick) {
					classMsg.mHandClick = false;
					showToast("已举手");
				}
				handsUpButton.setImageResource(R.drawable.public_mic_queueing);
			}
		} else {
			if (classCore.state.micState != 0) {
				if (classCore.state.micState == 2) {
					AnimationHelper.stop(handsUpButton);
					classCore.setMicOn(false);
				}
			}
			if (handsUpButton != null) {
				handsUpButton.setEnabled(true);
				if (classMsg.mHandClick) {
					classMsg.mHandClick = false;
					showToast("已取消举手");
				}
				handsUpButton.setImageResource(R.drawable.public_mic_hands_up);
			}
		}
		// The new state is stored last, so the checks above compare against the previous one.
		classCore.state.micState = toStart;
	}
	
}

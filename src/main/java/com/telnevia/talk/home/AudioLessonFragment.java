/*
 * Plays an audio lesson: it loads the mission named by the "missionId" argument from MissionCache,
 * decodes its class info, and needs eclass.pdf, eclass.mp3 and eclass.lrc in the mission's eclass
 * folder, closing the page if any of these is missing. PdfPageLoader renders the PDF and reports
 * back through handleMessage. Once the document is ready, the pager gets an adapter over the
 * loader's page URIs and the audio starts through subscription.loadAs. As the seek bar moves, the
 * LRC timestamps choose the slide to show and the remaining-time label is updated. The teacher's
 * follow state is queried and toggled over the network, and event 8512 updates the button when it
 * changes elsewhere.
 */
package com.telnevia.talk.home;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.acc.FollowStatusBean;
import com.telnevia.talk.bean.acc.UserBean;
import com.telnevia.talk.bean.lesson.AudioClassInfoBean;
import com.telnevia.talk.bean.lesson.MissionBean;
import com.telnevia.talk.cache.store.MissionCache;
import com.telnevia.talk.cache.store.UserKeys.UserSession;
import com.telnevia.talk.core.AppCore;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.profile.TeacherInfoFragment;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.telnevia.talk.util.MediaPlayerHelper;
import com.telnevia.talkcore.core.PdfPageLoader;
import com.talk51.afast.view.RecycleImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import app.frame.Analytics;
import app.frame.ActivityHost.ActivityLauncher;
import app.frame.JsonUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import z.load.ImageRequest;

/**
 * 音频课课程页面
 */
public class AudioLessonFragment extends BaseTitleFragment implements Handler.Callback, SeekBar.OnSeekBarChangeListener, ParamKeys, RequestBuilder.RequestListener2 {

	public static final int REQUEST_ID = 9200;

	private static final String STAT_PAGE = "tj_audio_lesson";

	/** 关注 */
	private static final int REQUEST_FOLLOW = 9201;

	/** 查询关注状态 */
	private static final int REQUEST_FOLLOW_STATUS = 9202;

	private ViewPager pdfPager;

	private RecycleImageView teacherAvatar;

	private TextView teacherNameView, teacherDescView;

	private View followLayout, maskView;

	private TextView durationView, followButton, practiceButton;

	private DisplayImageOptions imageOptions;

	private SeekBar seekBar;

	private PdfPageLoader player;
	/**
	 * Start time in milliseconds of each slide, indexed by page number minus one;
	 * findTimestampIndex binary-searches it, so the values must ascend.
	 */
	private ArrayList<Integer> timestamps;

	private ImageView playButton, loadingView;

	private SlidePagerAdapter pagerAdapter;
	/**
	 * Pool of page views: destroyItem returns views here and instantiateItem takes them back
	 * before creating new ones.
	 */
	private ArrayList<RecycleImageView> recycledViews = new ArrayList<RecycleImageView>(4);
	/**
	 * Maps each pager position that has a live view to that view, so a rendered page image from
	 * message 12 reaches the right view.
	 */
	private SparseArray<RecycleImageView> viewsByPosition = new SparseArray<RecycleImageView>();

	/**
	 * Remaining whole seconds last written to durationView; the label is rewritten only when this
	 * value changes.
	 */
	private int lastRemainSecs;
	private String missionId;
	private AudioClassInfoBean classInfo;
	private boolean followed;

	private String audioPath, lessonId;
	private ImageRequest.Options playController;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Setup runs only once; if the view is created again, the same inflated hierarchy is
		// returned as it is.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_audio_lesson, container, false);
			setTitles("返回", "名师课堂", "");
			Analytics.onEvent(STAT_PAGE, "页面进入");
			setPageName("课堂页");
			teacherAvatar = (RecycleImageView) findView(R.id.mIvTea);
			teacherNameView = (TextView) findView(R.id.mTvTeaName);
			teacherDescView = (TextView) findView(R.id.mTvTeaDesc);
			followLayout = findView(R.id.mLlFollow);
			pdfPager = (ViewPager) findView(R.id.vp_pdf);
			maskView = findView(R.id.v_vp_mask);
			durationView = (TextView) findView(R.id.tv_duration);
			followButton = (TextView) findView(R.id.mTvFollow);
			playButton = (ImageView) findView(R.id.iv_play);
			loadingView = (ImageView) findView(R.id.iv_loading);
			seekBar = (SeekBar) findView(R.id.seek_bar);
			practiceButton = (TextView) findView(R.id.tv_go_practice);

			findView(R.id.mRlPostTea).setOnClickListener(this);
			seekBar.setOnSeekBarChangeListener(this);

			findView(R.id.ll_tea).setBackgroundColor(0xffffffff);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pdfPager.getLayoutParams();
			// The pager is two thirds as high as the screen is wide, e.g. 1080 px wide gives 720
			// px.
			params.height = (int) (AppHolder.screenWidth * 2 / 3.0f);
			pdfPager.setLayoutParams(params);
			followLayout.setVisibility(View.INVISIBLE);

			initSubscription();
			// Holds the pause and play icons and the loading, play and seek views that
			// subscription.loadAs updates during playback.
			playController = new ImageRequest.Options().setResIds(R.drawable.icon_rank_pause, R.drawable.icon_rank_play).setViews(loadingView, playButton, seekBar)
					.setFlags(1);

			loadMission();

		}

		return rootView;
	}

	private void loadMission() {
		imageOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_nologin_person, R.drawable.bg_nologin_person, R.drawable.bg_nologin_person, 300);

		Bundle arg = getArguments();
		if (arg != null) {
			missionId = arg.getString("missionId");
		}

		// Without a cached mission or parsable class info the page closes before any lesson state
		// is set.
		MissionBean mb = MissionCache.getMissionById(missionId);
		if (mb == null) {
			close(true);
			return;
		}
		lessonId = mb.lessonId;
		classInfo = JsonUtils.fromJson(mb.eClassInfo, AudioClassInfoBean.class);
		if (classInfo == null) {
			close(true);
			return;
		}

		// Registers for event 8512 so that follow changes made elsewhere reach onEvent.
		registerEvent(8512);
		showTeacherInfo();
		loadLocalFiles();
		// Follow status is queried only for another user's lesson; on the user's own lesson the
		// follow control stays disabled and invisible.
		if (!UserSession.getUser().id.equals(classInfo.teacherId)) {
			queryFollowStatus(classInfo.teacherId);
		} else {
			followLayout.setEnabled(false);
		}
	}

	private void loadLocalFiles() {
		String filePath = AppCore.getMissionDir(lessonId, missionId).getAbsolutePath();
		filePath = filePath + "/eclass";
		String pdfPath = filePath + "/eclass.pdf";
		audioPath = filePath + "/eclass.mp3";
		File lrcFile = new File(filePath + "/eclass.lrc");

		// If any file is missing, the player is never created, and every later callback that
		// checks player does nothing.
		if (!new File(pdfPath).exists() || !new File(audioPath).exists() || !lrcFile.exists()) {
			close(true);
			return;
		}

		player = new PdfPageLoader();
		// Loader messages come back to handleMessage through this callback.
		player.callback = this;
		player.openDocument(pdfPath);
		parseLrcFile(lrcFile);
	}

	@Override
	public void onEvent(int what, int state, Object obj) {
		switch (what) {
		case 8512:
			// 关注状态变化
			if (state == 1) {
				updateFollowButton(false);
			} else if (state == 2) {
				updateFollowButton(true);
			}
			break;
		default:
			super.onEvent(what, state, obj);
			break;
		}
	}

	private void queryFollowStatus(String userId) {
		// The reply comes back in onResponse under REQUEST_FOLLOW_STATUS, keyed by the teacher id.
		new RequestBuilder().setRequestId(REQUEST_FOLLOW_STATUS).setUrl(ApiUrls.getFollowStatusUrl).addParam("queryIds", userId).setListener(this).send((Object) this);
	}

	/** 显示老师信息 */
	private void showTeacherInfo() {
		teacherNameView.setText(classInfo.teacherName);
		teacherDescView.setText(TextUtils.isEmpty(classInfo.teacherTag) ? "暂无简介" : classInfo.teacherTag);
		teacherAvatar.init(classInfo.teacherAvatar, imageOptions);
		// Splits the duration in seconds, e.g. 125 gives 2 minutes and 5 seconds, shown as
		// "-02:05".
		int minutes = classInfo.duration / 60;
		int seconds = classInfo.duration - minutes * 60;
		durationView.setText(String.format(Locale.getDefault(), "-%02d:%02d", minutes, seconds));
	}

	@Override
	public boolean onResponse(String msg, ResponseData rd) {
		switch (rd.requestId) {
		case REQUEST_FOLLOW: {
			// The new status defaults to false when absent; the user's followData is replaced and
			// saved before the button changes.
			boolean status = rd.getBoolean(false, new String[] { "res", "followStatus" });
			UserSession.getUser().followData = rd.getObject(UserBean.FollowData.class, new String[] { "res", "followData" });
			UserSession.saveUser();
			updateFollowButton(status);
		}
			break;
		case REQUEST_FOLLOW_STATUS: {
			// The status object is read from "res" under the teacher id as a string key.
			FollowStatusBean d = rd.getObject(FollowStatusBean.class, new String[] { "res", String.valueOf(classInfo.teacherId) });
			followLayout.setVisibility(View.VISIBLE);
			updateFollowButton(d.follow);
		}
			break;
		}
		return false;
	}

	@Override
	public void onRequestError(int what, int code, String msg, Throwable e) {
		// Only a failed follow toggle shows a toast; if the status query fails, the follow layout
		// stays hidden.
		switch (what) {
		case REQUEST_FOLLOW:
			showToast("网络错误，请稍后重试");
			break;
		}
	}

	/**
	 * Message 11 means the document has opened. Message 12 delivers one page image. Others go to
	 * the page's own handling (events such as 8512).
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (msg == null) {
			return false;
		}

		switch (msg.what) {
		case 11:
			if (player != null) {
				// Runs only while the player exists, since onDestroy sets it to null; clearing the
				// mask colour then reveals the pager.
				pagerAdapter = new SlidePagerAdapter(player.pageUris);
				pdfPager.setAdapter(pagerAdapter);
				maskView.setBackgroundColor(0);
				subscription.loadAs(audioPath, 0, playController, 0);
			}
			break;
		case 12:
			// A page image is used only if arg1 matches the loader's current ready request; arg2
			// is the pager position and obj the image URI. If that position has no live view, the
			// image is dropped, and instantiateItem loads it from pageUris later.
			if (player != null && msg.arg1 == player.mReadyRequestId && player.isReady()) {
				RecycleImageView ri = viewsByPosition.get(msg.arg2);
				if (ri != null) {
					ri.init(String.valueOf(msg.obj), null);
				}
			}
			break;
		default:
			return super.handleMessage(msg);
		}

		return true;
	}

	private void updateFollowButton(boolean followed) {
		followLayout.setVisibility(View.VISIBLE);
		this.followed = followed;
		// The layout and the button take opposite selected states, so each of them shows its own
		// followed or unfollowed look.
		followLayout.setSelected(!followed);
		followButton.setSelected(followed);
		followButton.setText(followed ? "已关注" : "关注");
	}

	private void toggleFollow(String userId) {
		// Sends the opposite of the current state, 1 to follow and 0 to unfollow; the button
		// changes only when the response arrives.
		int status = followed ? 0 : 1;
		new RequestBuilder().setRequestId(REQUEST_FOLLOW).setUrl(ApiUrls.followUrl).addParam("userId", userId).addParam("followStatus", status).setListener(this).send((Object) this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			Analytics.onEvent(STAT_PAGE, "返回");
			close(true);
			break;
		case R.id.iv_play:
			Analytics.onEvent(STAT_PAGE, "音频播放");
			// audioPath stays empty until loadLocalFiles has found all three lesson files.
			if (TextUtils.isEmpty(audioPath)) {
				showToast("音频加载中，请稍后重试");
				break;
			}
			subscription.loadAs(audioPath, 0, playController, 0);
			break;
		case R.id.v_vp_mask:
			// Clicks on the mask are swallowed and do nothing.
			return;
		case R.id.tv_go_practice:
			Analytics.onEvent(STAT_PAGE, "去修炼");
			if (classInfo == null || TextUtils.isEmpty(classInfo.teacherId)) {
				return;
			}
			// This page closes before SpeakExerciseFragment opens with the same missionId and type
			// 2.
			close(true);
			new ActivityLauncher(this, new SpeakExerciseFragment()).put("missionId", missionId).put("type", 2).start();
			break;
		case R.id.mLlFollow:
			Analytics.onEvent(STAT_PAGE, followed ? "取消关注" : "关注");
			toggleFollow(classInfo.teacherId);
			break;
		case R.id.mRlPostTea:
			Analytics.onEvent(STAT_PAGE, "老师头像及老师昵称及老师标签");
			// 点击老师头像进入老师主页
			new ActivityLauncher(this, new TeacherInfoFragment()).put("id", classInfo.teacherId).start();
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	/**
	 * The page count is fixed by the list passed in, while instantiateItem reads each URL straight
	 * from player.pageUris.
	 */
	private class SlidePagerAdapter extends PagerAdapter {
		private ArrayList<String> imageUrls;

		public SlidePagerAdapter(ArrayList<String> imageUrls) {
			this.imageUrls = imageUrls;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getCount() {
			return imageUrls.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			RecycleImageView view;
			// Reuses a pooled view when one exists; only new views get the black background.
			if (recycledViews.size() > 0) {
				view = recycledViews.remove(0);
			} else {
				view = new RecycleImageView(container.getContext());
				view.setBackgroundColor(0xff000000);
			}
			viewsByPosition.append(position, view);

			String url;
			// A position outside pageUris gives a null URL, and the view is cleared instead of
			// loaded.
			if (position > -1 && position < player.pageUris.size()) {
				url = player.pageUris.get(position);
			} else {
				url = null;
			}
			view.setScaleType(ImageView.ScaleType.FIT_CENTER);
			if (url != null) {
				view.init(url, null);
			} else {
				view.init(null, null);
			}
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			RecycleImageView view = (RecycleImageView) object;
			// The view goes back to the pool and its position is unmapped, so a page image that
			// arrives late for it is ignored.
			recycledViews.add(view);
			viewsByPosition.remove(position);
			container.removeView(view);
		}

	}

	/**
	 * Reads lines of the form [mm:ss.xx]N, where N is a page number starting at 1, e.g.
	 * "[01:02.5]3" stores 62500 ms at index 2. Lines that do not start with '[' are skipped.
	 */
	public void parseLrcFile(File file) {
		if (!file.exists() || !file.isFile()) {
			return;
		}

		if (timestamps == null) {
			timestamps = new ArrayList<Integer>();
		} else {
			timestamps.clear();
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
			String tempString;
			int minutes, start, end;
			float seconds;
			while ((tempString = reader.readLine()) != null) {
				tempString = tempString.trim();
				if (TextUtils.isEmpty(tempString) || tempString.charAt(0) != '[') {
					continue;
				}
				start = 1;
				end = tempString.indexOf(':', start);
				// end > 1 requires at least one character before the colon.
				if (end > 1) {
					minutes = Integer.parseInt(tempString.substring(start, end));
					start = end + 1;
					end = tempString.indexOf(']', start);
					if (end > start) {
						seconds = Float.parseFloat(tempString.substring(start, end));
						int num = Integer.parseInt(tempString.substring(end + 1));
						if (num > -1) {
							// add inserts at num - 1, which must lie between 0 and the current
							// size; a page number outside that range throws, and the catch ends
							// parsing, keeping the entries read so far.
							timestamps.add(num - 1, (int) ((minutes * 60 + seconds) * 1000.0f));
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (player == null) {
			return;
		}
		int duration;
		// A max of -1 means the audio length is not known yet, so the lesson's stated duration in
		// seconds is used.
		if (subscription.max == -1) {
			duration = classInfo.duration * 1000;
		} else {
			duration = subscription.max;
		}
		if (fromUser) {
			Analytics.onEvent(STAT_PAGE, "进度条拖动");
			// Only a user drag moves playback; progress set by the player just refreshes the slide
			// and the label.
			subscription.updateStatus(audioPath, progress);
		}
		int currentImageIndex = pdfPager.getCurrentItem();
		int timeIndex = findTimestampIndex(progress);
		// Switches slides only for a valid index that differs from the current one, and fades the
		// new slide in over 500 ms on API levels above 11.
		if (timeIndex >= 0 && timeIndex < player.pageUris.size() && currentImageIndex != timeIndex) {
			pdfPager.setCurrentItem(timeIndex, false);
			if (android.os.Build.VERSION.SDK_INT > 11) {
				pdfPager.setAlpha(0.0f);
				pdfPager.animate().alpha(1.0f).setDuration(500);
			}
		}

		// E.g. duration 180000 and progress 65500 give 114 s, shown as "-01:54". At 0 the practice
		// button is selected and the full duration is reported.
		int remainSecs = (duration - progress) / 1000;
		if (duration != -1 && remainSecs != lastRemainSecs) {
			int minutes = remainSecs / 60;
			int seconds = remainSecs - minutes * 60;
			durationView.setText(String.format(Locale.getDefault(), "-%02d:%02d", minutes, seconds));
			lastRemainSecs = remainSecs;
			if (minutes == 0 && seconds == 0) {
				practiceButton.setSelected(true);
				MediaPlayerHelper.reportDuration(duration, 9);
			}
		}
	}

	/**
	 * Returns the index of the last timestamp at or below timePoint, 0 if timePoint comes before
	 * all of them, or -1 if there are none. E.g. [0, 30000, 62500] and 40000: the middle 30000
	 * moves start to 1, the loop ends, 62500 > 40000, so it returns 1.
	 */
	public int findTimestampIndex(int timePoint) {
		if (timestamps == null || timestamps.size() == 0) {
			return -1;
		}
		int start = 0, end = timestamps.size() - 1, middle = 0;
		int temp;
		while (start < end - 1) {
			middle = (start + end) / 2;
			temp = timestamps.get(middle);
			if (temp == timePoint) {
				return middle;
			} else if (temp > timePoint) {
				end = middle;
			} else {
				start = middle;
			}
		}
		if (timestamps.get(end) <= timePoint) {
			return end;
		} else {
			return start;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onDestroy() {
		// Reports partial progress only when playback has not reached the end; a full play is
		// reported from onProgressChanged.
		if (subscription.progress != subscription.max) {
			MediaPlayerHelper.reportDuration(subscription.progress, 9);
		}
		if (player != null) {
			// Stops rendering and drops the callback and player, so queued messages 11 and 12 fail
			// the player check in handleMessage.
			player.stopWorker();
			player.callback = null;
			player = null;
		}
		super.onDestroy();
	}

}

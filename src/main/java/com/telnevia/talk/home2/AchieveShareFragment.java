/*
 * Shows a full-screen page for either a queue of newly earned achievement medals (type 0) or a
 * finished lesson (type 1), chosen by the "type" argument. For medals, the JSON list from the
 * arguments is parsed into a queue and shown one at a time, with each dismiss click taking the
 * next entry until the queue is empty and the page closes. Tapping share lays an off-screen share
 * card over the page and fills it from the current medal or lesson. A positive share-success event
 * (request code 103) then sends a reward request once per medal or lesson, tracked by shareDone.
 * Events and the request id both use 1801: the event case screenshots the card, detaches it and
 * opens the share dialog with matching text.
 */
package com.telnevia.talk.home2;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.database.RemoteDb.RemoteMapStore;
import app.frame.Analytics;
import app.frame.Closeables.ViewHelper;
import app.frame.JsonUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.acc.UserBean;
import com.telnevia.talk.bean.lesson.AchieveBean;
import com.telnevia.talk.bean.lesson.LessonBean;
import com.telnevia.talk.cache.store.MyLessonCache;
import com.telnevia.talk.cache.store.UserKeys;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.telnevia.talk.util.ScreenCapture;
import com.talk51.afast.view.RecycleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 成就分享页
 */
public class AchieveShareFragment extends BaseTitleFragment implements
		ParamKeys, RequestBuilder.RequestListener2, ApiCallback {
	/** 成就弹框所使用的的前一个界面传参的key值 */
	public static final String KEY_ACHIEVE_LIST = "achieveList";

	/** 成就弹框点击分享时发送的消息 */
	public static final int REQUEST_SHARE_LESSON = 1801;

	/** 统计事件标签 */
	public static String statTag = "tj_dialog";

	/**
	 * Unused in the shown code; kept beside the share code.
	 */
	public static final int ACHIEVE_REQUEST_CODE = 1800;

	/**
	 * Holds the same value as REQUEST_SHARE_LESSON, so one number serves as the reward request id
	 * and as the onEvent case that captures and shares the card.
	 */
	public static final int SHARE_ACHIEVE_REQUEST_CODE = 1801;

	// 成就
	private ArrayList<AchieveBean> achieveQueue;
	/**
	 * These four views are found once in onCreateView and reused for every medal in the queue and
	 * for the lesson-pass text.
	 */
	private TextView nameView;
	private TextView descView;
	private TextView levelView;
	private ImageView iconView;
	/**
	 * The medal on screen, read later by fillShareView and onEvent to build share text and reward
	 * parameters; stays null in lesson mode.
	 */
	private AchieveBean currentAchieve;
	/**
	 * Reset to false for each new medal and set true when the reward response arrives, so repeated
	 * share-success events for the same medal send at most one reward request after a success.
	 */
	private boolean shareDone = false;

	// 分享
	private View shareView;

	/** 0:成就勋章,1:课程通关 */
	private int type = 0;

	/** 课程通关类型传进来的课程id */
	private String lessonId = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is built once and cached in rootView, so arguments are read only on the first
		// call; later calls return the same tree with whatever medal it last showed.
		if (rootView == null) {
			rootView = inflater.inflate(
					com.dashe.tallkk.R.layout.frag_home_achieve2, null);

			// 标题
			setTitleText("成就分享页面");

			// 成就章弹框
			nameView = (TextView) findView(com.dashe.tallkk.R.id.mTvName);
			descView = (TextView) findView(com.dashe.tallkk.R.id.mTvDes);
			levelView = (TextView) findView(com.dashe.tallkk.R.id.mTvLevel);
			iconView = (ImageView) findView(com.dashe.tallkk.R.id.mIvAch);

			Bundle tmpBundle = getArguments();
			// Requires arguments to be set; a missing "type" reads as 0 and is handled as a medal
			// queue.
			type = tmpBundle.getInt("type");

			if (0 == type) {
				parseAchieveList(tmpBundle);
			} else if (1 == type) {
				showLessonPass(tmpBundle);
			}

			rootView.setVisibility(View.VISIBLE);
		}
		return rootView;
	}

	/** 解析成就列表,并显示第一个 */
	public void parseAchieveList(Bundle bundle) {
		// With no list key, achieveQueue stays null and showNextAchieve closes the page at once.
		String achieveJson = bundle.getString(KEY_ACHIEVE_LIST);
		if (achieveJson != null) {
			achieveQueue = JsonUtils.parseList(achieveJson,
					AchieveBean.class);
		}
		showNextAchieve();
	}

	/** 显示通关成功界面 */
	public void showLessonPass(Bundle bundle) {
		lessonId = bundle.getString("lessonId");

		iconView.setImageResource(com.dashe.tallkk.R.drawable.icon_passall_done);
		nameView.setText("恭喜你通关!");
		descView.setText("发音靠雕琢，多说多练，你就是明天的口语大师！");
	}

	/** 显示下一个成就 */
	public void showNextAchieve() {
		// Closing on an empty queue is what ends the page: with three medals, the first shows now,
		// two dismiss clicks show the second and third, and a third click closes.
		if (achieveQueue == null || achieveQueue.size() <= 0) {
			close(true);
		} else {
			shareDone = false;
			if (rootView != null) {
				// 显示分享得金币提示
				ViewHelper.setVisibility(rootView, com.dashe.tallkk.R.id.mTvCoin,
						View.VISIBLE);
			}

			// Taking from the front keeps the server's order and shrinks the queue, which is what
			// lets the empty check above end the loop.
			showAchieve(achieveQueue.remove(0));
		}
	}

	/**
	 * 显示新成就勋章
	 * 
	 * @param achieve
	 * @return false 不再需要显示
	 */
	public boolean showAchieve(AchieveBean achieve) {
		// A null entry leaves the previous medal's text and currentAchieve in place.
		if (achieve == null) {
			return false;
		}
		currentAchieve = achieve;
		nameView.setText(achieve.name + "勋章升级成功！");
		descView.setText(achieve.name + "勋章:\n" + achieve.desc);
		levelView.setText("Lv." + achieve.level);
		String iconType = achieve.icon;
		// Icon keys not listed here leave the image view unchanged; fillShareView repeats this
		// mapping, so a new key must be added in both places.
		if (iconType.equals("guoguan")) {
			iconView.setImageResource(com.dashe.tallkk.R.drawable.icon_dialog_guoguan);
		} else if (iconType.equals("qiangpo")) {
			iconView.setImageResource(com.dashe.tallkk.R.drawable.icon_dialog_qiangpo);
		} else if (iconType.equals("life")) {
			iconView.setImageResource(com.dashe.tallkk.R.drawable.icon_dialog_shenghuo);
		} else if (iconType.equals("travel")) {
			iconView.setImageResource(com.dashe.tallkk.R.drawable.icon_dialog_lvxing);
		} else if (iconType.equals("media")) {
			iconView.setImageResource(com.dashe.tallkk.R.drawable.icon_dialog_yule);
		} else if (iconType.equals("technology")) {
			iconView.setImageResource(com.dashe.tallkk.R.drawable.icon_dialog_kexue);
		} else if (iconType.equals("business")) {
			iconView.setImageResource(com.dashe.tallkk.R.drawable.icon_dialog_shangye);
		} else if (iconType.equals("sport")) {
			iconView.setImageResource(com.dashe.tallkk.R.drawable.icon_dialog_yundong);
		} else if (iconType.equals("kyds")) {
			iconView.setImageResource(com.dashe.tallkk.R.drawable.icon_dialog_kyds);
		}

		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case com.dashe.tallkk.R.id.mBtnDismiss:
			// 关闭
			showNextAchieve();
			break;
		case com.dashe.tallkk.R.id.mLlShare:
			// 分享
			if (rootView != null) {
				// The card must be attached before the 1801 message is handled, because that
				// handler screenshots shareView.
				toggleShareView(true);
				sendMessage(REQUEST_SHARE_LESSON, 0, null, 0);
			}
			break;
		case com.dashe.tallkk.R.id.mTvSpecial:
			// 外教挑战
			Analytics.onEvent(statTag, "外教挑战按钮");
			// Reports a tap on the foreign-teacher challenge button and passes the numeric codes
			// on through the base class's sendEvent.
			sendEvent(2701, 2002, null);
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	public boolean canShare() {
		return true;
	}

	/** 从配置中读取待显示的成就,并创建成就弹框 */
	public static AchieveShareFragment createFromSavedConfig() {
		RemoteMapStore store = new RemoteMapStore("config");
		// Both keys are removed and committed before the JSON is checked, so a saved medal list is
		// consumed by the first call even when it turns out empty; later calls return null until
		// new data is saved.
		if (store.contains("isachieve")) {
			String achieveJson = store.getString("achieve");
			store.remove("isachieve");
			store.remove("achieve");
			store.commit(true);
			if (!TextUtils.isEmpty(achieveJson)) {
				Bundle bundle = new Bundle();
				bundle.putString(KEY_ACHIEVE_LIST, achieveJson);
				bundle.putInt("type", 0);
				AchieveShareFragment achieveShareFragment = new AchieveShareFragment();
				achieveShareFragment.setArguments(bundle);
				return achieveShareFragment;
			}
		}
		return null;
	}

	private void toggleShareView(boolean show) {
		// Inflated lazily on first share and reused afterwards, so its children keep whatever text
		// the previous fill set.
		if (shareView == null) {
			shareView = View.inflate(rootView.getContext(),
					com.dashe.tallkk.R.layout.page_share_achieve, null);
		}

		if (show) {
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			// Invisible views are still measured and laid out, so the card gets real full-screen
			// dimensions for the screenshot without showing to the user.
			shareView.setVisibility(View.INVISIBLE);
			ViewHelper.setParent(shareView, (ViewGroup) rootView, params);

			fillShareView();
		} else {
			// Passing no parent detaches the card after the screenshot while keeping the instance
			// for the next share.
			ViewHelper.setParent(shareView, null, null);
		}
	}

	private void fillShareView() {
		ImageView dialogIcon = (ImageView) shareView
				.findViewById(com.dashe.tallkk.R.id.mIvAchieve);
		TextView mTvAchLevel = (TextView) shareView
				.findViewById(com.dashe.tallkk.R.id.mTvAchLevel);
		TextView mTvAchTxt = (TextView) shareView
				.findViewById(com.dashe.tallkk.R.id.mTvAchTxt);
		TextView mTvAchEm = (TextView) shareView
				.findViewById(com.dashe.tallkk.R.id.mTvAchEm);
		TextView mTvName = (TextView) shareView
				.findViewById(com.dashe.tallkk.R.id.mTvName);
		TextView mTvTime = (TextView) shareView
				.findViewById(com.dashe.tallkk.R.id.mTvTime);
		TextView mTvShareTxt = (TextView) shareView
				.findViewById(com.dashe.tallkk.R.id.mTvShareTxt);
		RecycleImageView mIvPhoto = (RecycleImageView) shareView
				.findViewById(com.dashe.tallkk.R.id.mIvPhoto);
		UserBean user = UserKeys.UserSession.getUser();
		// Without a logged-in user the name, avatar and share line keep their layout defaults.
		if (user != null) {
			mTvName.setText(user.nickName);

			DisplayImageOptions options = ImageLoaderHelper.buildOptions(
					com.dashe.tallkk.R.drawable.bg_nologin_person, 300);
			mIvPhoto.init(user.avatar, options);
		}
		mTvTime.setText((new SimpleDateFormat("yyyy-MM-dd")).format(new Date()));
		// Medal mode reads currentAchieve directly, so it relies on showNextAchieve having shown a
		// medal before share is tapped.
		if (0 == type) {
			Analytics.onEvent(statTag, "成就弹框-分享");
			mTvAchEm.setText(currentAchieve.desc);
			mTvAchTxt.setText("恭喜你升级到" + currentAchieve.name + "勋章"
					+ currentAchieve.level + "级");
			mTvAchLevel.setVisibility(View.VISIBLE);
			mTvAchLevel.setText("Lv." + currentAchieve.level);
			String iconType = currentAchieve.icon;
			if (user != null) {
				mTvShareTxt.setText("耶~刚升级了多说" + currentAchieve.name
						+ currentAchieve.level + "级，快来和我一起练习英语吧~");
			}
			if (iconType.equals("guoguan")) {
				dialogIcon.setImageResource(com.dashe.tallkk.R.drawable.icon_dialog_guoguan);
			} else if (iconType.equals("qiangpo")) {
				dialogIcon.setImageResource(com.dashe.tallkk.R.drawable.icon_dialog_qiangpo);
			} else if (iconType.equals("life")) {
				dialogIcon.setImageResource(com.dashe.tallkk.R.drawable.icon_dialog_shenghuo);
			} else if (iconType.equals("travel")) {
				dialogIcon.setImageResource(com.dashe.tallkk.R.drawable.icon_dialog_lvxing);
			} else if (iconType.equals("media")) {
				dialogIcon.setImageResource(com.dashe.tallkk.R.drawable.icon_dialog_yule);
			} else if (iconType.equals("technology")) {
				dialogIcon.setImageResource(com.dashe.tallkk.R.drawable.icon_dialog_kexue);
			} else if (iconType.equals("business")) {
				dialogIcon.setImageResource(com.dashe.tallkk.R.drawable.icon_dialog_shangye);
			} else if (iconType.equals("sport")) {
				dialogIcon.setImageResource(com.dashe.tallkk.R.drawable.icon_dialog_yundong);
			} else if (iconType.equals("kyds")) {
				dialogIcon.setImageResource(com.dashe.tallkk.R.drawable.icon_dialog_kyds);
			}
		} else if (1 == type) {
			Analytics.onEvent(statTag, "课程通关弹框-分享");
			mTvAchEm.setText("发音靠雕琢,多说多练,你就是明天的口语大师!");
			mTvAchTxt.setText("恭喜你通关");
			mTvAchLevel.setVisibility(View.INVISIBLE);
			dialogIcon
					.setImageResource(com.dashe.tallkk.R.drawable.icon_passall_done);

			// The lesson is looked up in the local cache by the id from the arguments; a miss
			// leaves the share line at its layout default.
			LessonBean lesson = MyLessonCache.getLesson(lessonId);
			if (lesson != null) {
				mTvShareTxt.setText("耶~刚通关了课程【" + lesson.courseName
						+ "】，快来和我一起练习英语吧~");
			}
		}
	}

	/** 分享截图及通关文案 */
	public void shareAchieveImage(Bitmap bitmap) {

		// Puts the app name from resources into a fixed pass message and shares it with the given
		// bitmap; nothing in the shown code calls this.
		StringBuilder sb = new StringBuilder(128);
		sb.append("通关了！我在").append(getString(com.dashe.tallkk.R.string.app_name));
		sb.append("”课程中披荆斩棘，终于打通全部关卡！有胆你也来挑战一下!");
		shareBuilder(2).setText(sb.toString()).setImage(bitmap).show();
	}

	@Override
	public void onEvent(int requestCode, int resultCode, Object result) {
		switch (requestCode) {
		// 通用的分享成功
		case 103:
			// Only a positive result counts as a successful share; zero or negative results are
			// ignored.
			if (resultCode > 0) {
				log("收到分享成功的回调消息 >>> ");
				// Skips the reward request once this medal or lesson has already been rewarded, so
				// sharing again earns nothing more.
				if (shareDone == false) {
					RequestBuilder builder = new RequestBuilder().setRequestId(
							SHARE_ACHIEVE_REQUEST_CODE).setListener(this);
					if (0 == type) {
						// In medal mode with no current medal, no request is sent at all.
						if (currentAchieve != null) {
							builder.addParam("achType", currentAchieve.icon).addParam(
									"achLevel", currentAchieve.level);
							builder.setUrl(ApiUrls.shareAchievementUrl).send((Object) this);
						}
					} else if (1 == type) {
						builder.addParam("lessonId", lessonId);
						builder.setUrl(ApiUrls.shareFinishMissionUrl).send((Object) this);
					}
				}
			}
			break;
		case SHARE_ACHIEVE_REQUEST_CODE: {
			// The capture happens while the card is still attached, so it must stay ahead of
			// toggleShareView(false).
			Bitmap bitmap = ScreenCapture.capture(shareView);
			// 对弹窗截屏 然后再关闭弹窗
			toggleShareView(false);
			String sharetxt = "";
			if (0 == type) {
				// Builds the same sentence fillShareView puts on the card, for example name
				// "Travel" and level 3 gives "…多说Travel3级…".
				sharetxt += "耶~刚升级了多说" + currentAchieve.name + currentAchieve.level
						+ "级，快来和我一起练习英语吧~";
			} else if (1 == type) {
				// Without a cached lesson the share text stays empty, as fillShareView also checks
				// for null.
				LessonBean lesson = MyLessonCache.getLesson(lessonId);
				if (lesson != null) {
					sharetxt += "耶~刚通关了课程【"
							+ lesson.courseName + "】，快来和我一起练习英语吧~";
				}
			}
			shareBuilder(2).setImage(bitmap).setText(sharetxt)
					.show();
		}
			break;
		default:
			super.onEvent(requestCode, resultCode, result);
			break;
		}
	}

	/**
	 * Only reward failures are reported; shareDone stays false, so a later share-success event
	 * retries the request.
	 */
	@Override
	public void onRequestError(int requestId, int state, String msg, Throwable error) {
		switch (requestId) {
		case SHARE_ACHIEVE_REQUEST_CODE:
			// Toasts are skipped when the view was never built.
			if (rootView != null) {
				showToast(ResponseData.errorMessage(state, msg, "分享失败"));
			}
			break;
		}
	}

	@Override
	public boolean onResponse(String msg, ResponseData rd) {
		switch (rd.requestId) {
		case SHARE_ACHIEVE_REQUEST_CODE:
			// 分享成功
			shareDone = true;
			// Hides the coin hint for this medal; showNextAchieve shows it again for the next one.
			// An empty server message falls back to the default text.
			if (rootView != null) {
				ViewHelper.setVisibility(rootView, com.dashe.tallkk.R.id.mTvCoin,
						View.GONE);
				showToast(TextUtils.isEmpty(msg) ? "分享加金币成功"
						: msg);
			}
			break;
		}
		// Returns true for every response id, including ones this page did not request.
		return true;
	}
}

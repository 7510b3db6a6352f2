/*
 * Shows one topic with its lesson info header and two switchable answer lists, newest and most
 * liked, inside a single pull-up list. The first hot-answers request also delivers the topic info;
 * the newest list is fetched only when the user first switches to it. Both lists share one
 * adapter: a tab switch swaps the backing list via setSourceType and restoreScroll, while
 * onScrollStateChanged records each mode's scroll position so the other list can be restored
 * later. Responses land in onResponse, which merges pages into newAnswers or hotAnswers, updates
 * the count labels and toggles the empty hint in the footer. Paging state is newLastTime, a server
 * cursor for newest answers, and hotPage, a count of received hot pages that stays -1 until the
 * first non-empty one.
 */
package com.telnevia.talk.post;

import android.annotation.TargetApi;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.bean.topic.TopicAnswer;
import com.telnevia.talk.bean.topic.TopicInfo;
import com.telnevia.talk.home.LessonDetailFragment;
import com.telnevia.talk.home.SpecialLessonFragment;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.topic.adapter.TopicDetailAdapter;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.talk51.afast.utils.NetUtil;
import com.talk51.afast.view.RecycleImageView;
import com.talk51.afast.view.pulltorefresh.ILoadingLayout;
import com.talk51.afast.view.pulltorefresh.PullToRefreshBase;
import com.talk51.afast.view.pulltorefresh.PullToRefreshListView;
import app.frame.Analytics;
import app.frame.ActivityHost.ActivityLauncher;
import app.frame.Closeables.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

/**
 * 主题详情界面
 */
public class TopicDetailFragment extends BaseTitleFragment implements AdapterView.OnItemClickListener,
		RequestBuilder.RequestListener2, ApiCallback {

	/**
	 * Request ids passed to setRequestId so onResponse can tell the two answer feeds apart.
	 */
	private static final int REQUEST_NEW_ANSWERS = 1011;
	private static final int REQUEST_HOT_ANSWERS = 1012;
	public static final String TITLE_ARG = "title";
	public static final String TOPIC_ID_ARG = "topicId";
	/**
	 * Source types handed to the adapter; MODE_NEW goes with newAnswers, MODE_HOT with hotAnswers.
	 */
	private static final int MODE_NEW = 0;
	private static final int MODE_HOT = 1;
	public static final int SCROLL_THRESHOLD = 4800;

	private PullToRefreshListView answerListView;
	private TopicDetailAdapter answerAdapter;
	private String topicId;
	private TopicInfo topicInfo;
	private TextView cnTitleText, enTitleText, // 中文描述，英文描述
			lessonNameText, lessonTipsText, // 课程名，小贴士
			challengeButton, // 立即挑战
			emptyText, sortTabText, // 排序
			sortTabText2, answerCountText, // 回答数
			answerCountText2;
	private RecycleImageView lessonImage, // 课程封面
			teacherAvatar; // 老师头像
	private RelativeLayout infoLayout; // 列表滚过头部后显示的信息栏
	private RelativeLayout footerView; // 列表底部，放空内容提示
	private RelativeLayout networkErrorView; // 网路异常提示

	PopupWindow popupWindow; // 排序选择弹窗
	/**
	 * Cursor for newest answers, copied from res.lastTime after each response; 0 means nothing
	 * loaded yet, so the next request omits lastTime and the next non-empty response replaces
	 * newAnswers instead of appending.
	 */
	private int newLastTime = 0;
	/**
	 * Number of non-empty hot pages received; -1 until the first, which onResponse resets to 0 and
	 * then increments, so after the first page it is 1.
	 */
	private int hotPage = -1;
	private ArrayList<TopicAnswer> newAnswers = new ArrayList<>();
	private ArrayList<TopicAnswer> hotAnswers = new ArrayList<>();

	/**
	 * Saved scroll state per mode: the list position and pixel top of the first visible row,
	 * written when scrolling stops and by restoreScroll, read on each tab switch.
	 */
	private int newFirstPosition = 0, // 最新显示的列表位置
			hotFirstPosition = 0,
			newTopOffset = 0,
			hotTopOffset = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is built once and kept in rootView, so a recreated view reuses it and does not
		// repeat the first request.
		if (rootView == null) {
			Analytics.onEvent("tj_topic_detail", "返回");
			rootView = inflater.inflate(R.layout.frag_topic, null);
			String title = "话题讨论";
			Bundle bundle = getArguments();
			if (bundle != null) {
				topicId = bundle.getString(TOPIC_ID_ARG);
				title = bundle.getString(TITLE_ARG);
			}
			setTitles(R.string.back, title, "");
			initViews();
			initRefreshLayout();
			// Offline at start shows the error view, whose retry click (mRlNetError) repeats this
			// first hot request.
			if (!NetUtil.checkNet(getActivity()))
				showNetError();
			else {
				showLoading(true);
				// Page 0 of the hot feed is the initial load; its response also carries topicInfo
				// for the header.
				requestHotAnswers(0);
			}
			setPageName("话题详情");
		}
		return rootView;
	}

	private void initViews() {
		initSubscription();
		answerListView = (PullToRefreshListView) findView(R.id.mLvData);
		infoLayout = (RelativeLayout) findView(R.id.mRlInfo);
		challengeButton = (TextView) findView(R.id.mTvDekaron);
		sortTabText2 = (TextView) findView(R.id.mTvShowType2);
		answerCountText2 = (TextView) findView(R.id.mTvAnsCount2);
		// The topic header and the sort tab are added as the first two list headers; restoreScroll
		// and onScroll treat positions below 2 as this header region.
		View head = View.inflate(getActivity(), R.layout.frag_topic_head, null);
		cnTitleText = (TextView) head.findViewById(R.id.mTvTopicCn);
		enTitleText = (TextView) head.findViewById(R.id.mTvTopicEn);
		lessonNameText = (TextView) head.findViewById(R.id.mTvLessonName);
		lessonTipsText = (TextView) head.findViewById(R.id.mTvLessonTips);
		answerCountText = (TextView) findView(R.id.mTvAnsCount);
		lessonImage = (RecycleImageView) head.findViewById(R.id.mIvLesson);
		teacherAvatar = (RecycleImageView) head.findViewById(R.id.mTPhoto);
		View tab2 = View.inflate(getActivity(), R.layout.item_topicinfo_tab, null);
		sortTabText = (TextView) tab2.findViewById(R.id.mTvShowType);
		answerCountText = (TextView) tab2.findViewById(R.id.mTvAnsCount);

		ListView listView = answerListView.getRefreshableView();
		answerAdapter = new TopicDetailAdapter(getActivity(), subscription, this);
		listView.addHeaderView(head);
		listView.addHeaderView(tab2);
		// An empty footer that only hosts the no-answers hint added by showEmptyView.
		footerView = new RelativeLayout(getActivity());
		listView.addFooterView(footerView);
		setupRefreshList(answerListView);
		answerListView.setOnItemClickListener(this);
		answerListView.setAdapter(answerAdapter);
		// The screen opens in hot mode, matching the first request.
		updateTabLabels(MODE_HOT);
		// Corner radius in pixels for the lesson cover, converted from 3dp.
		int radius = AppHolder.dpToPx(3.0F);

		lessonBackground = ImageLoaderHelper.buildOptions(R.drawable.bg_lesson_normal_small, radius, radius, radius, radius);
		teacherBackground = ImageLoaderHelper.buildOptions(R.drawable.bg_nologin_person, 300);
	}

	private void initRefreshLayout() {
		// Only pulling up at the list end triggers loading, which reaches onLoadMore; the labels
		// are set on the end loading layout only (second argument true).
		answerListView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		ILoadingLayout proxy = answerListView.getLoadingLayoutProxy(false,
				true);
		proxy.setPullLabel("上拉加载...");
		proxy.setRefreshingLabel("正在加载...");
		proxy.setReleaseLabel("松开加载更多...");
		answerListView.setScrollingWhileRefreshingEnabled(true);// 正在刷新时允许滚动
	}

	private DisplayImageOptions lessonBackground = null;
	private DisplayImageOptions teacherBackground = null;

	/**
	 * Requires topicInfo to be set; it is called only after onResponse accepts a topic with a
	 * non-empty lessonId.
	 */
	private void bindTopicInfo() {
		cnTitleText.setText(topicInfo.descriptionCn);
		enTitleText.setText(topicInfo.descriptionEn);
		lessonNameText.setText(topicInfo.lessonName);
		lessonTipsText.setText(topicInfo.tipMsg);
		lessonImage.init(topicInfo.lessonPic, lessonBackground);
		teacherAvatar.init(topicInfo.defaultTeacherAvatar, teacherBackground);
	}

	public void showNetError() {
		// Does nothing until initViews has found the list and button, so an early network failure
		// cannot touch null views.
		if (rootView == null || answerListView == null || challengeButton == null)
			return;
		// The error view is inflated once, added to the root below a 50dp top margin, and
		// afterwards only toggled.
		if (networkErrorView == null) {
			networkErrorView = (RelativeLayout) View.inflate(rootView.getContext(),
					R.layout.common_network_error, null);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			params.topMargin = AppHolder.dpToPx(50.0F);
			((RelativeLayout) rootView).addView(networkErrorView, params);
		}
		networkErrorView.setVisibility(View.VISIBLE);
		answerListView.setVisibility(View.GONE);
		challengeButton.setVisibility(View.GONE);
	}

	private void requestNewAnswers() {
		if (!NetUtil.checkNet(getActivity())) {
			setRefreshState(false, answerListView);
			showToast(R.string.net_exception2);
		} else {
			// The refreshing state is entered before sending; onResponse and onRequestError both
			// clear it.
			setRefreshState(true, null);
			RequestBuilder builder = new RequestBuilder().setListener(this);
			builder.setRequestId(REQUEST_NEW_ANSWERS);
			builder.setUrl(ApiUrls.getAnswerNewUrl);
			builder.addParam("topicId", topicId);
			// lastTime is sent only once a cursor exists, so the first request carries just
			// topicId.
			if (newLastTime > 0) {
				builder.addParam("lastTime", newLastTime);
			}
			builder.send(this);
		}
	}

	private void requestHotAnswers(int page) {
		if (!NetUtil.checkNet(getActivity())) {
			setRefreshState(false, answerListView);
			showToast(R.string.net_exception2);
		} else {
			setRefreshState(true, null);
			RequestBuilder builder = new RequestBuilder().setListener(this);
			builder.setRequestId(REQUEST_HOT_ANSWERS);
			builder.setUrl(ApiUrls.getAnswerHotUrl);
			builder.addParam("topicId", topicId);
			// The page number comes from the caller: 0 for the first and retry loads, hotPage + 1
			// from onLoadMore.
			builder.addParam("page", page);
			builder.send(this);
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.mBtnAnsCancle: // 关闭
			popupWindow.dismiss();
			break;
		case R.id.mTvNew: // 切到最新回答
			if (popupWindow != null) {
				popupWindow.dismiss();
			}
			Analytics.onEvent("tj_topic_detail", "最新回答");
			// The switch work runs only when setSourceType returns true; a false result leaves
			// lists, scroll state and labels as they were.
			if (answerAdapter.setSourceType(MODE_NEW, newAnswers)) {
				subscription.cancel();
				// Target mode's saved position is passed first, then that of the mode being left;
				// see restoreScroll.
				restoreScroll(newFirstPosition, hotFirstPosition, newTopOffset, hotTopOffset, MODE_NEW);
				// Newest answers are fetched on the first switch only; later switches reuse
				// newAnswers.
				if (newLastTime == 0) {
					requestNewAnswers();
				}
				updateTabLabels(MODE_NEW);
			}
			break;
		case R.id.mTvHot:// 切到最赞回答
			if (popupWindow != null) {
				popupWindow.dismiss();
			}
			Analytics.onEvent("tj_topic_detail", "最赞回答");
			if (answerAdapter.setSourceType(MODE_HOT, hotAnswers)) {
				subscription.cancel();
				restoreScroll(hotFirstPosition, newFirstPosition, hotTopOffset, newTopOffset, MODE_HOT);
				// Hot answers were loaded at start, so only the empty hint is cleared when that
				// list has entries.
				if (hotAnswers.size() > 0) {
					hideEmptyView();
				}
				updateTabLabels(MODE_HOT);
			}
			break;
		case R.id.mTvShowType2:
		case R.id.mTvShowType: // 切换模式窗口
			if (rootView != null)
				showModeMenu();
			break;
		// Retry restores the list and button hidden by showNetError and reloads from hot page 0.
		case R.id.mRlNetError:// 重新请求数据
			if (NetUtil.checkNet(getActivity())) {
				if (networkErrorView != null)
					networkErrorView.setVisibility(View.GONE);
				answerListView.setVisibility(View.VISIBLE);
				challengeButton.setVisibility(View.VISIBLE);
				showLoading(true);
				requestHotAnswers(0);
			} else {
				showToast("请检查你的网络");
			}
			break;
		case R.id.mTvEnter: // 来自课程
		case R.id.mRlLesson:
			Analytics.onEvent("tj_topic_detail", "来自课程");
			if (topicInfo != null) {
				new ActivityLauncher(this, new LessonDetailFragment())
						.put("lessonId", topicInfo.lessonId)
						.start();
			}
			break;
		case R.id.mTvDekaron: // 立即挑战
			Analytics.onEvent("tj_topic_detail", "立即挑战");
			if (topicInfo == null)
				break;
			// A topic whose unlockRate is 1 opens the special lesson screen keyed by topicId; any
			// other opens the lesson detail with lessonId and topicId as missionId.
			if (topicInfo.unlockRate == 1) {// 特色课程
				new ActivityLauncher(this, new SpecialLessonFragment())
						.put("specialId", topicInfo.topicId)
						.start();
			} else if (topicInfo != null) {
				new ActivityLauncher(this, new LessonDetailFragment())
						.put("lessonId", topicInfo.lessonId)
						.put("missionId", topicInfo.topicId)
						.start();
			}
			break;

		default:
			break;
		}
	}

	/** 显示排序选择列表 */
	private void showModeMenu() {
		View view = View.inflate(getActivity(), R.layout.pop_ansmode_menu, null);
		showPopup(view);
	}

	/**
	 * The popup is created once and reused; each call swaps in fresh content and shows it full
	 * size at the bottom of the list's window.
	 */
	private void showPopup(View contentView) {
		Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_yiyue);
		contentView.startAnimation(anim);
		// Tapping anywhere on the content dismisses the popup through the shared popupWindow
		// field.
		contentView.setOnClickListener(new PopupDismissListener(this));
		if (popupWindow == null) {
			popupWindow = new PopupWindow(getActivity());
			popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			// A background drawable together with outside-touchable lets taps outside the content
			// close the popup.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
		}
		popupWindow.setContentView(contentView);
		popupWindow.showAtLocation(answerListView, Gravity.BOTTOM, 0, 0);
		popupWindow.update();
	}

	/**
	 * Positions the shared list for the mode being entered and saves the result as that mode's
	 * scroll state; first and topOffset are the target's saved values, prev and prevTopOffset
	 * those of the mode being left. Because the header rows are shared, a view still in the header
	 * keeps its place: prev 1 and prevTopOffset -30 give selection (1, -30) for the target too. If
	 * the old view is in the answers but the target was in the header, prev 5 and first 0 jump to
	 * position 2 at offset 0; if both are past the header, the target's own position is restored.
	 */
	public void restoreScroll(int first, int prev, int topOffset, int prevTopOffset, int mode) {
		int select = first;
		int top = topOffset;
		if (prev < 2) {// 当前列表停留在头部，保持原位置
			answerListView.getRefreshableView().setSelectionFromTop(prev, prevTopOffset);
			select = prev;
			top = prevTopOffset;
		} else if (prev >= 2 && first < 2) { // 当前已滚到回答区而目标在头部，定位到第一条回答
			answerListView.getRefreshableView().setSelectionFromTop(2, 0);
			select = 2;
			top = 0;
		} else {// 恢复目标列表上次浏览的位置
			answerListView.getRefreshableView().setSelectionFromTop(first, topOffset);
		}
		if (mode == MODE_NEW) {
			newFirstPosition = select;
			newTopOffset = top;
		} else {
			hotFirstPosition = select;
			hotTopOffset = top;
		}
	}

	private void updateTabLabels(int mode) {
		if (mode == MODE_NEW) {
			sortTabText.setText("最新回答");
			sortTabText2.setText("最新回答");
		} else {
			sortTabText.setText("最赞回答");
			sortTabText2.setText("最赞回答");
		}
	}

	@Override
	public void onRequestError(int what, int status, String notice,
			Throwable tr) {
		if (rootView != null) {
			// The error view replaces the list only when nothing has loaded yet: no newest cursor
			// and no hot page received.
			if (newLastTime == 0 && hotPage <= 0) {
				showNetError();
			}
			setRefreshState(false, answerListView);
			hideLoading();
		}
	}

	@Override
	public boolean onResponse(String tag, ResponseData data) {
		if (rootView != null) {
			switch (data.requestId) {
			case REQUEST_NEW_ANSWERS:
					ArrayList<TopicAnswer> newAns = data.getList(TopicAnswer.class,
							"res", "answerList");
					// Both feeds update the count labels from res.total, 0 if absent.
					updateAnswerCount(data);

					if (newAns != null && newAns.size() > 0) {
						// With no cursor yet this is a first page, so earlier entries are dropped
						// before appending.
						if (newLastTime == 0) {
							newAnswers.clear();
						}
						newAnswers.addAll(newAns);
					}
					// The cursor is replaced on every response, even an empty one; a missing
					// lastTime sets it back to 0.
					newLastTime = data.getInt(0, "res", "lastTime");

					// The adapter is repointed only when the newest tab is showing, so a late
					// response does not replace the hot list on screen.
					if (answerAdapter.getSourceType() == MODE_NEW) {
						answerAdapter.setAnswers(newAnswers);
					}

					// The empty hint depends on all answers gathered so far, not just this page.
					if (newAnswers.size() <= 0) {
						showEmptyView();
						break;
					}
					hideEmptyView();
				break;
			case REQUEST_HOT_ANSWERS:

				TopicInfo newInfo = data.getObject(TopicInfo.class, "res", "topicInfo");
				updateAnswerCount(data);
					// Topic info is taken only when it has a lessonId, so a later page without
					// topicInfo keeps the header already shown.
					if (newInfo != null && !TextUtils.isEmpty(newInfo.lessonId)) {
						topicInfo = newInfo;
						bindTopicInfo(); //填充基本信息
					}

					ArrayList<TopicAnswer> hotAns = data.getList(TopicAnswer.class, "res", "hotList");
					if (hotAns != null && hotAns.size() > 0) {
						// hotPage at -1 or 0 marks the first page, which replaces hotAnswers and
						// starts the page count from 0.
						if (hotPage <= 0) {
							hotAnswers.clear();
							hotPage = 0;
						}
						hotAnswers.addAll(hotAns);
						if (answerAdapter.getSourceType() == MODE_HOT) {
							answerAdapter.setAnswers(hotAnswers);
						}
						// Counted only for non-empty pages, so an empty page leaves the next
						// requested page number unchanged.
						hotPage++;
					}
					if (hotAnswers.size() <= 0) { //没有数据, 显示空内容布局
						showEmptyView();
						break;
					}
					hideEmptyView();
				break;
			}
			// Every response, including ids not matched above, ends the refresh state and hides
			// the loading view.
			setRefreshState(false, answerListView);
			hideLoading();
		}
		return true;
	}

	@Override
	public void onLoadMore(int label) {
		// Only label 1 loads more, in the feed of the tab currently shown.
		if (label == 1) {
			if (answerAdapter.getSourceType() == MODE_NEW)
				requestNewAnswers();
			else {
				// A negative hotPage means no hot page has arrived, so instead of paging, the
				// refresh indicator is ended after 500 through MSG_REFRESH_COMPLETE.
				if (hotPage >= 0)
					requestHotAnswers(hotPage + 1);
				else
					sendMessage(MSG_REFRESH_COMPLETE, 0, answerListView, 500);
			}

		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Scroll state is saved only when the list comes to rest, under the mode currently shown;
		// an empty list has no first child and saves offset 0.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			if (answerAdapter.getSourceType() == MODE_NEW) {
				newFirstPosition = answerListView.getRefreshableView().getFirstVisiblePosition();
				View topItem = view.getChildAt(0);
				newTopOffset = topItem == null ? 0 : topItem.getTop();
			} else {
				hotFirstPosition = answerListView.getRefreshableView().getFirstVisiblePosition();
				View topItem = view.getChildAt(0);
				hotTopOffset = topItem == null ? 0 : topItem.getTop();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// The info bar appears once the two header rows at positions 0 and 1 have scrolled off.
		if (firstVisibleItem == 1 || firstVisibleItem == 0) {
			infoLayout.setVisibility(View.GONE);
		} else {
			infoLayout.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// getItemAtPosition also returns header and footer items, so only TopicAnswer rows open
		// the answer screen, and only after topicInfo has supplied the title.
		Object obj = parent.getItemAtPosition(pos);
		if (obj != null && (obj instanceof TopicAnswer)) {
			if (topicInfo != null) {
				Analytics.onEvent("tj_topic_detail", "评论");
				TopicAnswer answer = (TopicAnswer) obj;
				log("answer.answerId >>> " + answer.answerId);
				new ActivityLauncher(this, new TopicAnswerFragment())
						.put("answerId", answer.answerId)
						.put(TITLE_ARG, topicInfo.lessonName)
						.start();
			}
		}
	}

	@Override
	public void onEvent(int what, int arg1, Object obj) {
		super.onEvent(what, arg1, obj);
	}

	/**
	 * The hint is created on first use and attached to the footer through ViewHelper.setParent.
	 */
	private void showEmptyView() {
		if (emptyText == null) {
			emptyText = new TextView(getActivity());
			emptyText.setText("还没有人参与挑战");
			emptyText.setTextSize(20);
			emptyText.setTextColor(getActivity().getResources()
					.getColor(R.color.gray_20));
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.topMargin = 40;
			layoutParams.bottomMargin = 20;
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			emptyText.setLayoutParams(layoutParams);
		}
		ViewHelper.setParent(emptyText, footerView, null);
	}

	private void hideEmptyView() {
		if (emptyText != null) {
			// Detached and dropped, so the next showEmptyView builds a new TextView.
			ViewHelper.setParent(emptyText, null, null);
			emptyText = null;
		}
	}

	private void updateAnswerCount(ResponseData data) {
		// After initViews, answerCountText is the sort tab's label and answerCountText2 the info
		// bar's; both show the same total.
		int count = data.getInt(0, "res", "total");
		answerCountText.setText("回复数(" + count + ")");
		answerCountText2.setText("回复数(" + count + ")");
	}

}

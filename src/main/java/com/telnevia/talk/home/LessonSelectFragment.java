/*
 * Shows the course picker: a pull-to-refresh list of all lessons with a header of fixed interest
 * channels and server-sent albums, plus a second list for one interest type or one album. Cached
 * data from LessonCache, PropertyCache files and a RemoteMapStore is shown first, and then a
 * request fetches changes since the last stored update time. onResponse writes the reply back to
 * those caches and refreshes the adapters. onRequestError and onRequestFinished manage the
 * spinner, the error overlay and the end of a pull. A difficulty popup filters the second list,
 * and back or the left button returns from it to the main list.
 */
package com.telnevia.talk.home;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.bean.lesson.LessonBean;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.cache.store.LessonCache;
import com.telnevia.talk.core.AppCore;
import com.telnevia.talk.core.LessonManager;
import com.telnevia.talk.exercise.adapter.AddLessonAdapter;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.net.TimeUtil;
import com.telnevia.talk.util.ImageLoaderHelper;
import app.database.RemoteDb.RemoteMapStore;
import app.database.RemoteDb.RemoteValues;
import app.frame.Analytics;
import app.frame.ClickGuard;
import app.frame.ActivityHost.ActivityLauncher;
import app.frame.Closeables.ViewHelper;
import app.util.PropertyCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.talk51.afast.view.RecycleImageView;
import com.talk51.afast.view.pulltorefresh.ILoadingLayout;
import com.talk51.afast.view.pulltorefresh.PullToRefreshBase;
import com.talk51.afast.view.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;

public class LessonSelectFragment extends BaseTitleFragment implements
		AdapterView.OnItemClickListener, ParamKeys, RequestBuilder.HttpListener, ApiCallback,
		PullToRefreshBase.OnRefreshListener2<ListView> {
	/**
	 * Request and message ids are offsets from one base, so they stay distinct: 2800 start load,
	 * 2801 refresh done, 2802 refresh adapters, 2803 all lessons, 2804 album lessons.
	 */
	private static final int MSG_REFRESH_ADAPTERS = 2802;
	private static final int MSG_REFRESH_DONE = MSG_REFRESH_ADAPTERS - 1;
	public static final int MSG_START_LOAD = MSG_REFRESH_ADAPTERS - 2;
	public static final int MSG_FETCH_ALL_LESSONS = MSG_REFRESH_ADAPTERS + 1;
	public static final int MSG_FETCH_ALBUM_LESSONS = MSG_REFRESH_ADAPTERS + 2;

	/**
	 * Analytics event name; showSubList sends it with the opened list's title.
	 */
	private static final String LESSON_TYPES_EVENT = "lesson_types";
	public static final int TYPE_ALL = 0;
	public static final int TYPE_INTEREST = TYPE_ALL + 1;
	public static final int TYPE_ALBUM = TYPE_ALL + 2;
	// 缓存一份新课程列表的标示
	public static final String NEW_LESSONS_CACHE = "newlessons";

	/**
	 * Main list of all lessons, which carries the interest and album header; only TYPE_ALL sets it
	 * up in initHeader.
	 */
	PullToRefreshListView allListView;
	/**
	 * Second list for one interest type or album; it is shown in place of allListView.
	 */
	ListView subListView;

	private TextView allTextView;
	// 查找更新课程的服务器时间间隔
	private static final int UPDATE_INTERVAL_SECONDS = 60;
	// 是否在刷新列表
	private boolean isPullRefreshing = false;

	/**
	 * allLessonAdapter feeds allListView. subLessonAdapter is rebuilt by each showSubList and set
	 * to null when the second list is left, so every use checks it for null.
	 */
	private AddLessonAdapter allLessonAdapter, subLessonAdapter;
	/**
	 * hotGridAdapter shows the fixed interest channels (mode 8); recGridAdapter shows the albums
	 * field.
	 */
	private InterestGridAdapter hotGridAdapter, recGridAdapter;
	// GridView
	private GridView hotGrid, recGrid;
	// 专辑列表
	private ArrayList<LessonBean.Album> albums;
	// 二级列表
	private ArrayList<LessonBean> subLessons;
	// 已完成课程记录
	private RemoteMapStore lessonStatusStore;

	/**
	 * Holds the ids of lessons marked new plus a "ts" day stamp; both AddLessonAdapters get it,
	 * and cacheNewLessons rewrites it.
	 */
	public RemoteMapStore lessonCache;

	// 全部课程列表的头部
	private View interestHeader;
	// 特色专辑图标的显示参数
	private DisplayImageOptions recommendBgOptions;
	// 列表条目的布局填充
	private LayoutInflater inflater;
	// 二级下拉筛选
	private PopupWindow gradePopup;
	// 二级下拉展开关闭的小箭头
	private ImageView upArrow;
	// 屏幕密度
	private float density;
	// 缩略图背景配置
	private DisplayImageOptions normalBgOptions;
	// 网络错误的View
	RelativeLayout networkErrorView;
	// 课程空显示的View
	private View emptyView;

	// 从学习界面返回时待刷新的课程
	private LessonBean pendingLesson = null;
	/**
	 * Bit 2 is toggled by event 2009; any nonzero value makes onResume redraw both adapters once
	 * and then resets it.
	 */
	private int pendingFlags = 0;
	// 课程列表是否为空
	private boolean lessonsEmpty;
	/**
	 * interestIcons, interestNames and interestTypeIds are index-aligned, with 8 entries each; the
	 * hot grid position picks all three, e.g. position 3 gives type id 8.
	 */
	private int[] interestIcons = new int[] { R.drawable.interest_life,
			R.drawable.interest_trp, R.drawable.interest_shadow,
			R.drawable.interest_sc, R.drawable.interest_ms,
			R.drawable.interest_workplace, R.drawable.interest_kj,
			R.drawable.interest_child };
	private int[] interestNames = new int[] { R.string.interest_life,
			R.string.interest_trp, R.string.interest_shadow,
			R.string.interest_sc, R.string.interest_ms,
			R.string.interest_workplace, R.string.interest_kj,
			R.string.interest_child, };
	// 课程类型
	private int[] interestTypeIds = new int[] { 1, 2, 3, 8, 10, 5, 9, 7 };
	// 点击入口
	int listType = TYPE_ALL;
	// 当前显示列表类型
	int selectedInterestId = 0;
	/**
	 * Index 0 means no filter; indexes 1 to 3 are compared with LessonBean.hardLevel in the
	 * difficulty filter.
	 */
	private static final String[] GRADE_LABELS = new String[] { "全部难度",
			"新手级", "提高级", "挑战级" };

	/**
	 * Shared by onClick and onItemClick so that a click arriving too soon after the previous one
	 * does nothing.
	 */
	private ClickGuard clickThrottle = new ClickGuard();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is built only once and reused when the fragment's view is recreated, so none of
		// this setup runs twice.
		if (rootView == null) {
			Analytics.onEvent("tj_select", "进入");
			rootView = inflater.inflate(R.layout.frag_lesson_select, null);
			if (rootView != null) {
				// Kept for the grid and popup adapters; until it is set,
				// InterestGridAdapter.getView returns null.
				this.inflater = LayoutInflater.from(rootView.getContext());
			}
			setPageName("选择课程页面");

			allListView = (PullToRefreshListView) rootView
					.findViewById(R.id.mLvAllList);
			subListView = (ListView) rootView.findViewById(R.id.mLvSubList);

			upArrow = (ImageView) findView(R.id.mIvUp);

			/** 构造本地存储 */
			this.lessonStatusStore = LessonManager.newDoneLessonRecord(true);
			// 初始化课程缓存
			this.lessonCache = new RemoteMapStore(null);
			// Reads the saved new-lesson marks before the expiry check below looks at their day
			// stamp.
			lessonCache.open(NEW_LESSONS_CACHE);

			density = getResources().getDisplayMetrics().density;
			// Four density-independent pixels of padding, e.g. 8 px at density 2.
			int padding = (int) (4 * density);

			normalBgOptions = ImageLoaderHelper
					.buildOptions(
							R.drawable.bg_lesson_normal_small,
							padding, padding,
							padding, padding);

			// Reload must come before the expiry check, which reads "ts" from the loaded store.
			reloadLessonCache();
			expireLessonCache();
			registerEvent(2402); registerEvent(2009);

			/** 初始化列表 */
			Bundle arguments = getArguments();
			// getArguments() must be non-null here; "type" selects which branch below runs.
			listType = arguments.getInt("type");
			String name = arguments.getString("title");

			switch (listType) {
			
			// 全部课程
			case TYPE_ALL:
				initHeader(inflater);
				setTitles("返回", "全部课程", null);
				setLeftIcon(R.drawable.icon_search);
				break;

			// 兴趣分类
			case TYPE_INTEREST:
				// The loop replaces the "title" argument with the channel's own name when the id
				// matches one of the 8 known types; otherwise the passed title stays.
				int interestid = arguments.getInt("id");
				for (int i = 0; i < interestTypeIds.length; i++) {
					if (interestid == interestTypeIds[i]) {
						name = getString(interestNames[i]);
					}
				}
				showSubList(interestid, name, "");
				// When the type has nothing cached, lessonsEmpty makes loadLessons do a full fetch
				// with "-1" and show the spinner.
				lessonsEmpty = subLessons == null || subLessons.size() == 0;
				loadLessons(false);
				break;

			// 特色分类
			case TYPE_ALBUM:
				// lessonsEmpty is still false at this point, so this fetch is incremental and
				// limited by the update interval.
				loadLessons(false);
				albumId = arguments.getString("id");				
				// showSubList also stores albumId, loads the album's cached lessons and requests
				// the album from the server.
				showSubList(-1, name, albumId);
				break;
			default:
				break;
			}
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		 // 从学习界面回来时刷新课程状态
		if (pendingLesson != null
		 && (pendingFlags & 2) != 0
		 && selectedInterestId != 0
		 && allLessonAdapter != null) {
			// The returned lesson's new update time is pushed into the main adapter only if bit 2
			// is still set after the toggles in onEvent.
			allLessonAdapter.setUpdateTime(pendingLesson.id(),
			 pendingLesson.updateTime);
		 }
		 pendingLesson = null;
		 if (pendingFlags != 0) {
		 pendingFlags = 0;
		 if (subLessonAdapter != null) {
		 subLessonAdapter.notifyDataSetChanged();
		 }
		 if (allLessonAdapter != null) {
		 allLessonAdapter.notifyDataSetChanged();
		 }
		 }

	}

	public void initHeader(LayoutInflater inflater) {
		interestHeader = inflater.inflate(
				R.layout.frag_select_gridview,
				null);
		/** GridView布局 */
		recContainer = (RelativeLayout) interestHeader.findViewById(R.id.mLlRec);
		hotGrid = (GridView) interestHeader
				.findViewById(R.id.mGvHot);
		this.allTextView = (TextView) interestHeader.findViewById(R.id.mTvAll);

		// A mode of 8 makes getCount return 8, matching the fixed interest arrays, instead of the
		// album count.
		hotGridAdapter = new InterestGridAdapter();
		hotGridAdapter.mode = 8;
		hotGrid.setAdapter(hotGridAdapter);
		hotGrid.setOnItemClickListener(this);

		recGrid = (GridView) interestHeader.findViewById(R.id.mGvRec);
		recGridAdapter = new InterestGridAdapter();
		recGrid.setAdapter(recGridAdapter);
		recGrid.setOnItemClickListener(this);

		// The local ListView shadows the field; this.allListView is the pull-to-refresh wrapper.
		ListView allListView = this.allListView.getRefreshableView();
		allListView.addHeaderView(interestHeader);
		// Only pulling from the top starts a refresh, so onPullUpToRefresh is never needed.
		this.allListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		ILoadingLayout proxy = this.allListView.getLoadingLayoutProxy(false,
				true);
		proxy.setPullLabel("上拉加载...");
		proxy.setRefreshingLabel("正在加载...");
		proxy.setReleaseLabel("松开加载更多...");
		this.allListView.setScrollingWhileRefreshingEnabled(true);
		this.allListView.setOnRefreshListener(this);
		this.recommendBgOptions = ImageLoaderHelper
				.buildOptions(
						R.drawable.icon_recommend_bg, 300);
		// The adapter shares the done-lesson store and new-lesson cache, so changes to them show
		// after a notifyDataSetChanged.
		allLessonAdapter = new AddLessonAdapter(this, lessonStatusStore,
				lessonCache);
		allListView.setAdapter(allLessonAdapter);
		this.allListView.setOnItemClickListener(this);

		// 显示缓存
		ArrayList<LessonBean> lessons = LessonCache.getAllLessons();
		// Cached lessons are shown at once and mark the list as non-empty, so the fetch below asks
		// only for changes.
		if (lessons.size() > 0) {
			lessonsEmpty = false;
			PropertyCache albumCache = new PropertyCache(AppCore.getContext(), "albums",
					true);
			albumCache.load();
			albums = albumCache.getList("albums", LessonBean.Album.class);
			// The album area stays hidden when no albums were saved; onResponse shows it once
			// albums arrive.
			if (albums == null || albums.size() == 0) {
				recContainer.setVisibility(View.GONE);
			}
			recGridAdapter.notifyDataSetChanged();
			allLessonAdapter.setLessons(lessons);
		}else{
			// With no cache the header sections are hidden, and the full fetch below runs with the
			// spinner showing.
			recContainer.setVisibility(View.GONE);
			allTextView.setVisibility(View.GONE);
			lessonsEmpty = true;
		}
		loadLessons(false);
	}

	private void showSubList(int interestId, String name, String albumId) {
		// interestId is positive for an interest type and -1 for an album; it becomes
		// selectedInterestId, which later code uses to tell the two apart.
		Analytics.onEvent(LESSON_TYPES_EVENT, name);
		selectedInterestId = interestId;
		setTitles("返回", name, "难度");
		setLeftIcon(R.drawable.btn_up);
		upArrow.setVisibility(View.VISIBLE);

		// A new adapter is made for each list opened, so lessons from the previous sub-list are
		// not reused.
		subLessonAdapter = new AddLessonAdapter(this, lessonStatusStore,
				lessonCache);
		subListView.setAdapter(subLessonAdapter);

		if (interestId > 0) {
			subLessons = LessonCache.getLessonsByType(String.valueOf(interestId));
			// The hot grid passes a null albumId, so only it shows this toast; the TYPE_INTEREST
			// entry passes "" and stays silent.
			if (albumId == null && subLessons.size() == 0) {
				showToast("本类型没有课程");
			}
		} else {
			// Album lessons are read from a PropertyCache named "album" plus the id, the same name
			// onResponse saves to.
			this.albumId = albumId;
			PropertyCache albumCache = new PropertyCache(AppCore.getContext(),
					"album" + this.albumId, true);
			albumCache.load();
			subLessons = albumCache.getList("lessons", LessonBean.class);
			subLessonAdapter.setLessons(subLessons);
			// An empty album cache sets lessonsEmpty and shows the spinner until onRequestFinished
			// hides it.
			if (subLessonAdapter.getCount() == 0) {
				lessonsEmpty = true;
				showLoading(true);
			}
			RequestBuilder builder = new RequestBuilder().setRequestId(MSG_FETCH_ALBUM_LESSONS).setListener(this);
			builder.addParam("albumId", albumId);
			builder.setUrl(ApiUrls.getRecDetailUrl).send(this);

		}
		// Runs for both branches; for albums it sets the same list again.
		subLessonAdapter.setLessons(subLessons);

		subListView.setVisibility(View.VISIBLE);
		allListView.setVisibility(View.GONE);
	}

	// 从网络获取全部课程
	void loadLessons(boolean manualLoad) {
		String lastUpdateTime;
		// With nothing to show, the request asks for everything by sending "-1" instead of a
		// stored time.
		if (lessonsEmpty) {
			showLoading(true);
			lastUpdateTime = "-1";
		} else {
			// 判断是否可以加载
			if (!manualLoad) {
				int lastTried = RemoteValues.getInteger("alllesson",
						"lastUpdateOK");
				int nowD = TimeUtil.currentTime();
				// 距上次成功更新未超过间隔则不请求
				if (nowD > lastTried && nowD - lastTried < UPDATE_INTERVAL_SECONDS) {
					return;
				}
			}
			// Non-empty lists ask only for changes since the server time saved by the last good
			// response.
			lastUpdateTime = RemoteValues.getString("alllesson",
					"lastUpdateTime");
		}

		RequestBuilder builder = new RequestBuilder().setRequestId(MSG_FETCH_ALL_LESSONS).setListener(this);
		builder.addParam("lastUpdateTime", lastUpdateTime);
		builder.setUrl(ApiUrls.getAllLessonUrl).send(this);
	}

	// 网络返回
	@Override
	public boolean onResponse(String url, ResponseData response) {
		switch (response.requestId) {

		case MSG_FETCH_ALBUM_LESSONS: // 获取专辑课程
			log("获取课程专辑的课程列表成功");
			ArrayList<LessonBean> lessons = response.getList(LessonBean.class,"res",
					"lessonList");
			// An empty album reply leaves the cached list and adapter as they were.
			if (lessons != null && lessons.size() > 0) {
				PropertyCache albumCache = new PropertyCache(AppCore.getContext(),
						"album" + albumId, true);
				albumCache.put("lessons", lessons);
				albumCache.save();
				subLessons = lessons;
				if (subLessonAdapter != null) {
					subLessonAdapter.setLessons(lessons);
				}
			}
			break;

		case MSG_FETCH_ALL_LESSONS: // 获取全部课程
			log("获取新课程成功");
			allListView.setVisibility(View.VISIBLE);
			LessonBean.AllLessons result = response.getObject(LessonBean.AllLessons.class,"res");
			String lastUpdateTime = result.lastUpdateTime;

			// Both stamps are written only when the server sent a time, so a reply without one
			// does not advance the interval check.
			if (!TextUtils.isEmpty(lastUpdateTime)) {
				RemoteValues.putString("alllesson", "lastUpdateTime",
						lastUpdateTime);
				RemoteValues.putInt("alllesson", "lastUpdateOK",
						TimeUtil.currentTime());
			}

			lessons = result.lessonList;
			final ArrayList<String> record = result.doneLessonIds;
			// Server-reported finished lessons are merged into the local done record and committed
			// once after the loop.
			if (record != null && record.size() > 0) {
				for (String id : record) {
					if (!TextUtils.isEmpty(id)) {
						lessonStatusStore.put(id, true);
					}
				}
				lessonStatusStore.commit(false);
			}

			if (lessons != null && lessons.size() > 0) {
				log("获取新课程成功");
				// cacheNewLessons compares against the adapter's current list, so it must run
				// before setLessons below. On a first load, null clears the marks, so nothing is
				// flagged as new.
				if (!lessonsEmpty) {
					cacheNewLessons(lessons);
				}else{
					cacheNewLessons((ArrayList<LessonBean>)null);
				}
				if (this.allTextView != null) {
					allTextView.setVisibility(View.VISIBLE);
				}
				// The list shown is what LessonCache.getAllLessons returns after saving, not just
				// the batch in this reply.
				LessonCache.saveLessons(lessons);
				ArrayList<LessonBean> displayLessons = LessonCache
						.getAllLessons();
				if(allLessonAdapter!=null){
					allLessonAdapter.setLessons(displayLessons);
				}
				// Only an open interest-type list is rebuilt from the cache; an album list (-1)
				// keeps its own data.
				if (selectedInterestId > 0 && subLessonAdapter != null){
					displayLessons = LessonCache
							.getLessonsByType(String.valueOf(selectedInterestId));
					subLessonAdapter.setLessons(displayLessons);
				}
			} else {
				log("没有新课程");
			}

			if (result.lessonAlbums != null && result.lessonAlbums.size() > 0) {
				albums = result.lessonAlbums;
				PropertyCache albumCache = new PropertyCache(AppCore.getContext(),
						"albums", true);
				albumCache.put("albums", albums);
				albumCache.save();
				if (recGridAdapter != null) {
					recGridAdapter.notifyDataSetChanged();
				}
				// shown again (hidden while nothing was cached) unless the learner folded it away
				if (recContainer != null && interestHeader.findViewById(R.id.mIvOpen).getVisibility() != View.VISIBLE) {
					recContainer.setVisibility(View.VISIBLE);
				}
			}else if (recContainer != null) {
				recContainer.setVisibility(View.GONE);
			}
			break;
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The popup is anchored to the title arrow, so it is closed when the page goes to the
		// background.
		if (gradePopup != null && gradePopup.isShowing()) {
			gradePopup.dismiss();
		}
	}

	@Override
	public void onRequestError(int url, int error, String message, Throwable t) {
		// The fallback failure text is passed only when the user is waiting on a spinner or a
		// pull; silent background fetches pass null.
		showToast(ResponseData.errorMessage(error,message,lessonsEmpty || isPullRefreshing ? "加载课程失败，请检查您的网络" : null));
		if(lessonsEmpty){
			// The error overlay is inflated and added to the root once, then only shown again on
			// later failures; tapping it goes to DismissClickListener.
			if(networkErrorView == null){
				networkErrorView = (RelativeLayout) View.inflate(rootView.getContext(), R.layout.mission_network_error, null);
				networkErrorView.setOnClickListener(new DismissClickListener(this));
				
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				((RelativeLayout)rootView).addView(networkErrorView,params);
			}
			networkErrorView.setVisibility(View.VISIBLE);
			// Hides whichever list is current: the main list only for TYPE_ALL with no sub-list
			// open.
			if(listType == TYPE_ALL && selectedInterestId == 0){
				allListView.setVisibility(View.GONE);
			}else{
				subListView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onRequestFinished(int url, boolean loadstate) {
		if (isPullRefreshing) {
			isPullRefreshing = false;
			// A pull ends through the MSG_REFRESH_DONE case of onEvent 300 ms later instead of
			// right away.
			sendMessage(MSG_REFRESH_DONE, 0, null, 300);
		} else if (lessonsEmpty) {
			// The spinner shown for an empty list is hidden whether or not the request worked, but
			// the list counts as filled only on success.
			hideLoading();
			// 请求成功后列表不再为空
			if (loadstate)
				lessonsEmpty = false;
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// The first pull forces a fetch that skips the interval check; onRequestFinished clears
		// the flag.
		if (!isPullRefreshing) {
			isPullRefreshing = true;
			loadLessons(true);
		} else {
			// A second pull during a fetch replaces any pending completion with one a second
			// later.
			removeMessage(MSG_REFRESH_DONE);
			sendMessage(MSG_REFRESH_DONE, 0, null, 1000);
		}
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

	}

	@Override
	public void onEvent(int did, int tag, Object object) {
		switch (did) {
		// 课程更新时间变化时切换待刷新标记
		case 2009:
			// Example: updateTime 5 and tag 6 give 7, which differs, so updateTime becomes 7 and
			// bit 2 flips. The same tag again leaves the flag alone.
			if (pendingLesson != null && pendingLesson.updateTime != tag + 1) {
				pendingLesson.updateTime = tag + 1;
				if ((pendingFlags & 2) == 2) {
					pendingFlags &= ~2;
				} else {
					pendingFlags |= 2;
				}
			}
			break;
		case 2402:
			// The event's object is a lesson id to mark as finished; both lists redraw so the new
			// state shows.
			if (object != null && object instanceof String) {
				final String id = (String)object;
				lessonStatusStore.put(id, true);
				if (allLessonAdapter != null) {
					allLessonAdapter.notifyDataSetChanged();
				}

				if (subLessonAdapter != null) {
					subLessonAdapter.notifyDataSetChanged();
				}
			}
			break;
		case MSG_REFRESH_DONE:
			allListView.onRefreshComplete();
			break;
		case MSG_REFRESH_ADAPTERS:
			if (allLessonAdapter != null) {
				allLessonAdapter.notifyDataSetChanged();
			}

			if (subLessonAdapter != null) {
				subLessonAdapter.notifyDataSetChanged();
			}
			break;
		}
	}

	public class InterestGridAdapter extends BaseAdapter {
		public int mode = -1;

		@Override
		public int getCount() {
			// Example: mode 8 gives 8 cells; mode -1 gives the album count, or 0 while albums is
			// null.
			return mode > -1 ? mode : (LessonSelectFragment.this.albums == null ? 0
					: LessonSelectFragment.this.albums.size());
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (LessonSelectFragment.this.inflater == null) {
				return null;
			}
			TextView nameText;
			RecycleImageView iconView;
			if (convertView == null) {
				convertView = LessonSelectFragment.this.inflater.inflate(
						R.layout.item_selete_interest,
						parent, false);
			}
			nameText = (TextView) convertView.findViewById(R.id.mTvName);
			iconView = (RecycleImageView) convertView
					.findViewById(R.id.mIvIcon);
			// Fixed channels take icon and name from the parallel arrays by position; albums load
			// their icon from a URL with recommendBgOptions.
			if (mode > -1) {
				iconView.init(LessonSelectFragment.this.interestIcons[position], null);
				nameText.setText(LessonSelectFragment.this.interestNames[position]);
			} else {
				LessonBean.Album album = LessonSelectFragment.this.albums
						.get(position);
				iconView.init(album.icon, recommendBgOptions);
				nameText.setText(album.name);
			}

			return convertView;
		}

	}

	// 特色专辑推荐区域
	private RelativeLayout recContainer;

	/**
	 * Drives the difficulty popup: it supplies the rows, closes the popup on touch and on a pick,
	 * and turns the arrow back when the popup closes.
	 */
	public class GradeMenuAdapter extends BaseAdapter implements View.OnTouchListener, AdapterView.OnItemClickListener, PopupWindow.OnDismissListener {

		@Override
		public int getCount() {
			return GRADE_LABELS.length;
		}

		@Override
		public Object getItem(int position) {
			return GRADE_LABELS[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GradeViewHolder holder;
			if (convertView == null) {
				holder = new GradeViewHolder();
				convertView = LessonSelectFragment.this.inflater.inflate(
						R.layout.item_pop_text, parent,
						false);
				holder.bindViews(convertView);
				convertView.setTag(holder);
			} else {
				holder = (GradeViewHolder) convertView.getTag();
			}
			holder.bindText(position);
			return convertView;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (gradePopup != null && gradePopup.isShowing()) {
				gradePopup.dismiss();
			}
			return false;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {

			if (subLessonAdapter != null && position > -1
					&& position < GRADE_LABELS.length) {
				setRightText(GRADE_LABELS[position]);
				ArrayList<LessonBean> lessons;
				// Albums (-1) filter the subLessons held in memory; interest types query
				// LessonCache by type and level, and position 0 means all levels.
				if (selectedInterestId == -1){
					lessons = (position == 0) ? subLessons
							: filterByLevel(position);
				}else{
					lessons = (position == 0) ?
							LessonCache.getLessonsByType(String.valueOf(selectedInterestId))
							: LessonCache.getLessonsByTypeAndLevel(String.valueOf(selectedInterestId), position);
				}
				subLessonAdapter.setLessons(lessons);
				if (subLessonAdapter.getCount() == 0) {
					showToast("本类型没有课程");
				}
			}
			// The popup closes on any pick, even when no sub-list adapter exists.
			gradePopup.dismiss();
		}

		/**
		 * 根据困难级别对列表进行筛选
		 */
		public ArrayList<LessonBean> filterByLevel(int level) {
			ArrayList<LessonBean> filter = new ArrayList<LessonBean>();
			if (LessonSelectFragment.this.subLessons != null && LessonSelectFragment.this.subLessons.size() != 0) {
				for (LessonBean lessonBean : LessonSelectFragment.this.subLessons) {
					// The list position equals the difficulty level, e.g. position 2 keeps lessons
					// whose hardLevel is 2.
					if (lessonBean.hardLevel == level) {
						filter.add(lessonBean);
					}
				}
			}
			return filter;
		}

		@Override
		public void onDismiss() {
			if (LessonSelectFragment.this.subLessonAdapter != null) {
				// Turns the arrow from 180 to 360 degrees, back to the pose it had before
				// showGradePopup turned it.
				rotateArrow(180, 360);
			}
		}

		private class GradeViewHolder {
			TextView nameView;
			View rootView;

			public void bindViews(View root) {
				rootView = root;
				nameView = (TextView) root.findViewById(R.id.tv_item);
			}

			public void bindText(int position) {
				if (rootView != null) {
					ViewHelper.setText(rootView, R.id.tv_item,
							LessonSelectFragment.GRADE_LABELS[position]);
					// Color 0 is fully transparent, so the first row has no background.
					if (position == 0) {
						rootView.setBackgroundColor(0);
					}
				}
			}

		}
	}

	private void showGradePopup() {
		if (upArrow != null) {
			// The popup and its adapter are built on first use and then reused; the adapter
			// listens for touches, picks and dismissal.
			if(gradePopup == null){
				View contentView = View.inflate(getActivity(), R.layout.pop_lesson_grade, null);
				GradeMenuAdapter adapter = new GradeMenuAdapter();
				ListView listView = (ListView)contentView.findViewById(R.id.ll_item);
				listView.setAdapter(adapter);
				contentView.setOnTouchListener(adapter);
				listView.setOnItemClickListener(adapter);
				// The size is in dp, scaled by density, e.g. 206 by 430 px at density 2; true
				// makes the popup focusable.
				gradePopup = new PopupWindow(contentView,(int)(103*density),(int)(215*density),true);
				gradePopup.setOutsideTouchable(true);
				gradePopup.setOnDismissListener(adapter);
			}
			gradePopup.showAsDropDown(upArrow,(int)(3*density),0);

			// Starts the half turn that onDismiss completes to a full turn.
			rotateArrow(0, 180);
		}
	}

	private void rotateArrow(float f, float t) {
		// Rotates about the arrow's centre, and fillAfter keeps the end angle after the 500 ms
		// animation.
		RotateAnimation anim = new RotateAnimation(f, t, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);  
        anim.setFillAfter(true);  
        anim.setDuration(500);
        upArrow.startAnimation(anim);
	}

	@Override
	public void onClick(View v) {
		// Clicks too soon after the previous one are dropped.
		if (!clickThrottle.isFastClick()) {
			switch (v.getId()) {
			// 点击返回
			case R.id.left:
			case R.id.mTvLeft:
				// In the all-lessons page an open sub-list is closed back to the main list; any
				// other case closes the page.
				if (listType == TYPE_ALL && selectedInterestId != 0) {
					selectedInterestId = 0;
					setTitles("返回", "选择课程", "");
					setLeftIcon(R.drawable.icon_search);
					allListView.setVisibility(View.VISIBLE);
					subListView.setVisibility(View.GONE);
					subListView.setAdapter(null);
					subLessonAdapter = null;
				} else {
					close(true);
				}
				break;

			case R.id.right: {
				// The right button searches while the main list shows and opens the difficulty
				// filter while a sub-list shows.
				if (subListView == null || subListView.getVisibility() != View.VISIBLE) {
					Analytics.onEvent("tj_select", "课程搜索");
					new ActivityLauncher(this, new SearchFragment()).start();
					return;
				}

				// 进行难度分类
				Analytics.onEvent("tj_select", "选择难度");
				log("选择难度");
				showGradePopup();
				break;
			}
			// 收起特色专辑推荐列表
			case R.id.mIvClose:
				Analytics.onEvent("tj_select", "收起特色专辑");
				// With mIvOpen visible, onResponse leaves the album area folded when new albums
				// arrive.
				ViewHelper.setVisibility(rootView, R.id.mIvOpen,
						View.VISIBLE);
				ViewHelper.setVisibility(rootView, R.id.mLlRec,
						View.GONE);
				break;

			// 展开特色专辑推荐列表
			case R.id.mIvOpen:
				Analytics.onEvent("tj_select", "展开特色专辑");
				ViewHelper.setVisibility(rootView, R.id.mIvOpen,
						View.GONE);
				ViewHelper.setVisibility(rootView, R.id.mLlRec,
						View.VISIBLE);
				break;
			}
		}
	}

	private void reloadLessonCache() {
		// Clearing first means entries dropped from storage do not linger in memory.
		lessonCache.clear();
		lessonCache.load();
	}

	// 超过一天后清除新课程标记
	private void expireLessonCache() {
		int lastDay = lessonCache.getInt("ts");
		// "ts" holds the day of the last marking; 0 means never stamped. Any later day clears all
		// new-lesson marks.
		if (lastDay != 0 && TimeUtil.currentDay() - lastDay > 0) {
			lessonCache.clear();
			lessonCache.commit(true);
		}
	}

	// 缓存新课程
	private void cacheNewLessons(ArrayList<LessonBean> lessons) {
		// Old marks are always discarded; with no new lessons or no previous list, the cleared
		// store is saved and nothing is marked.
		lessonCache.clear();
		if (lessons == null || lessons.size() == 0 || allLessonAdapter == null || allLessonAdapter.lessons == null || allLessonAdapter.lessons.size() == 0){
			lessonCache.commit(true);
			return;
		}
		
		ArrayList<LessonBean> oldLessons = allLessonAdapter.lessons;
		// Example: the old list has courseIds A and B and the reply has B and C, so only C's id is
		// marked new. Lessons without a courseId are never marked.
		for (LessonBean lessonBean : lessons) {
			if (lessonBean.courseId != null) {
				LessonBean add = lessonBean;
				for (LessonBean old : oldLessons) {
					if (old.courseId != null
							&& old.courseId.equals(lessonBean.courseId)) {
						add = null;
						break;
					}
				}
				if (add != null) {
					lessonCache.put(add.id(), true);
				}
			}
		}
		
		// Stamps today so expireLessonCache drops these marks on a later day.
		lessonCache.put("ts", TimeUtil.currentDay());
		lessonCache.commit(true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (!clickThrottle.isFastClick()) {
			switch (parent.getId()) {
			case R.id.mGvHot:
				Analytics.onEvent("tj_select", "热门频道");
				// Passing null as albumId lets showSubList toast when the type has no cached
				// lessons.
				showSubList(interestTypeIds[position], getString(interestNames[position]), null);
				break;
			case R.id.mGvRec:
				Analytics.onEvent("tj_select_rec", "第" + position + "个分类");
				Analytics.onEvent("tj_select", "特色频道");

				// The grid position indexes albums directly, since recGridAdapter draws from that
				// same list.
				LessonBean.Album album = albums.get(position);
				showSubList(-1, album.name, album.id);
				break;
			}
		}
	}

	/**
	 * Album of the open sub-list; onResponse uses it to name the PropertyCache that a fetched
	 * album is saved to.
	 */
	private String albumId;

	@Override
	public boolean onBackPressed() {
		// Does the same as the back button in onClick, and also closes an open difficulty popup.
		if (listType == TYPE_ALL && selectedInterestId != 0) {
			selectedInterestId = 0;
			setTitles("返回", "选择课程", "");
			setLeftIcon(R.drawable.icon_search);
			allListView.setVisibility(View.VISIBLE);
			subListView.setVisibility(View.GONE);
			subListView.setAdapter(null);
			subLessonAdapter = null;
			if (gradePopup != null && gradePopup.isShowing()) {
				gradePopup.dismiss();
			}
		} else {
			close(true);
		}
		// The back press is always consumed here, whether the page goes back to the main list or
		// closes.
		return true;
	}
	
	
}

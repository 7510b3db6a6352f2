/*
 * Lists topics, starting from the last cached list and refreshing from the server. The server
 * returns a page of topics plus a comma-separated id string, which onTopicsLoaded merges into
 * topicIds. Later pages are requested by slicing the next 20 ids out of that string with pageIds,
 * or, once it runs out, by sending the known ids with needMoreIds. isFirstPage decides whether a
 * response replaces or extends topics and topicIds, and every response is written back to the
 * TopicList cache.
 */
package com.telnevia.talk.post;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.topic.TopicInfo;
import com.telnevia.talk.core.AppCore;
import com.telnevia.talk.home.SearchFragment;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.topic.adapter.TopicListAdapter;
import com.talk51.afast.view.pulltorefresh.ILoadingLayout;
import com.talk51.afast.view.pulltorefresh.PullToRefreshBase;
import com.talk51.afast.view.pulltorefresh.PullToRefreshListView;
import app.frame.Analytics;
import app.frame.NetLis;
import app.frame.ActivityHost.ActivityLauncher;
import app.frame.list.LoadMoreHelper;
import app.util.PropertyCache;

import java.util.ArrayList;

/**
 * 话题列表fragment
 */
public class TopicListFragment extends BaseTitleFragment implements ParamKeys,
		RequestBuilder.RequestListener2, ApiCallback {
	private PullToRefreshListView topicListView; // 话题列表
	private TopicListAdapter topicAdapter; // 话题适配器

	private LoadMoreHelper loadMoreHelper;//分页处理
	public static String statPage = "tj_topic_list";

	/**
	 * Comma-separated ids known so far; pageIds skips as many of them as topics holds to find the
	 * next page.
	 */
	private String topicIds = null; // 话题id
	private String pendingIds;

	private long lastRequestTime; // 上次请求时间

	private boolean isFirstPage = false; // 是否第一页

	private boolean hasMore = true; // 是否能继续加载

	private ArrayList<TopicInfo> topics; // 话题

	public static final String KEY_NEW_TOPICS = "new_Topics";
	public static final String KEY_NEW_TOPIC_IDS = "new_TopicIds";
	public static final int ONE_HOUR_MS = 1000 * 60 * 60; // 1个小时
	public static final int CACHE_SIZE = 20 * 355;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			Analytics.onEvent(statPage, "进入");
			rootView = inflater.inflate(R.layout.frag_post, null);
			setTitles("返回", "外教挑战", null);
			setLeftIcon(R.drawable.icon_search);
			topicListView = (PullToRefreshListView) findView(R.id.mLv);
			// 读取缓存
			PropertyCache cache = new PropertyCache(AppCore.getContext(), "TopicList", true);
			cache.load();
			topics = cache.getList(KEY_NEW_TOPICS, TopicInfo.class);
			lastRequestTime = cache.getLong("last_request_time", 0L);
			topicIds = cache.getString(KEY_NEW_TOPIC_IDS, null);

			isFirstPage = true;
			// needMoreIds 2 is a local flag: requestTopics turns it into 1 and also shows the
			// loading overlay.
			requestTopics((String) null, 2);
			initRefresh();
			initList();

			setPageName("话题列表");
		}
		return rootView;
	}

	private void initList() {
		loadMoreHelper = new LoadMoreHelper();
		loadMoreHelper.attach(topicListView.getRefreshableView(), R.layout.item_next_page_loading);
		topicAdapter = new TopicListAdapter(this);
		topicAdapter.setTopics(topics);
		topicListView.setAdapter(topicAdapter);
		topicListView.setOnItemClickListener(topicAdapter);
		setupRefreshList(topicListView);
	}

	private void initRefresh() {
		topicListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		ILoadingLayout proxy = topicListView.getLoadingLayoutProxy(false,
				true);
		proxy.setPullLabel("上拉加载...");
		proxy.setRefreshingLabel("正在加载...");
		proxy.setReleaseLabel("松开加载更多...");
		topicListView.setScrollingWhileRefreshingEnabled(true);// 正在刷新时允许滚动
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			close(true);
			break;
		case R.id.right:
			Analytics.onEvent(statPage, "话题搜索");
			new ActivityLauncher(this, new SearchFragment())
					.put("type", 2)
					.start();
			break;
		default:
			break;
		}
		super.onClick(v);
	}

	@Override
	public void onLoadMore(int label) {
		// Label 0 is a pull refresh: it resets paging and asks for the first page with fresh ids.
		if (label == 0) {
			isFirstPage = true;
			hasMore = true;
			requestTopics((String) null, 1); // 重新刷新
		} else {
			if ((label == 1 || label == 2) && hasMore) {
				// With no known ids the response is treated as a first page and replaces the list.
				isFirstPage = TextUtils.isEmpty(topicIds);
				String reqIds = pageIds(topics != null ? topics.size() : 0, 20);
				int needMoreIds = 0;
				// When pageIds yields nothing, the full known id string is sent with needMoreIds
				// 1.
				if (reqIds == null) { //不满足拼接条件就配置以前的
					reqIds = topicIds;
					needMoreIds = 1;
				}
				requestTopics(reqIds, needMoreIds);
				loadMoreHelper.setState(1);

			}
		}
	}

	/** 从已知的id串中取出跳过size个之后的count个id */
	private String pageIds(int size, int count) {
		if (topicIds == null) {
			return null;
		}
		int s = 0;
		while (size > 0) {
			s = topicIds.indexOf(',', s);
			if (s == -1) {
				// out of scope
				return null;
			}
			s++;
			size--;
		}
		int e = s;
		while (count > 0) {
			e = topicIds.indexOf(',', e);
			if (e == -1) {
				return topicIds.substring(s);
			}
			e++;
			count--;
		}
		// Steps back over the comma that ended the last id so it is not included.
		e--;
		return topicIds.substring(s, e);
	}

	private void requestTopics(String ids, int needMoreIds) {
		// A network type of 0 is handled as offline: no request, a toast, and the refresh state
		// cleared.
		if (rootView != null && NetLis.getNetworkType(rootView.getContext()) != 0) {
			setRefreshState(true, null);
			if (needMoreIds > 1) {
				needMoreIds = 1;
				showLoading(true);
			}
			RequestBuilder builder = new RequestBuilder().setListener(this);
			// The ids parameter is left out when empty.
			if (!TextUtils.isEmpty(ids)) {
				builder.addParam("ids", ids);
			}
			builder
					.addParam("needMoreIds", needMoreIds)
					.setUrl(ApiUrls.getTopicsUrl)
					.send(this);
		} else {
			if (rootView == null) {
				setRefreshState(false, topicListView);
				return;
			}
			showToast("无网络，请检查网络后重试");
			setRefreshState(false, topicListView);
		}
	}

	@Override
	public void onRequestError(int what, int status, String notice, Throwable tr) {
		hideLoading();
		setRefreshState(false, topicListView);
		showToast("无网络，请检查网络后重试");
	}

	@Override
	public boolean onResponse(String tag, ResponseData data) {
		hideLoading();
		setRefreshState(false, topicListView);
		// pendingIds must be set before onTopicsLoaded, which merges it into topicIds.
		pendingIds = data.getString("res", "ids");
		onTopicsLoaded(data.getList(TopicInfo.class, "res", "topics"));
		return false;
	}

	public void onTopicsLoaded(ArrayList<TopicInfo> list) {
		// merge topic ids:
		if (!TextUtils.isEmpty(pendingIds)) {
			// A first page replaces the known ids; later ones append theirs after a comma.
			if (isFirstPage) {
				topicIds = pendingIds;
			} else {
				topicIds = topicIds + "," + pendingIds;
			}
		}
		if (isFirstPage) {
			topics = null;
		}

		if (list != null && list.size() > 0) {// has data
			if (topics != null) {
				topics.addAll(list);
			} else {
				topics = list;
			}
		} else {
			// An empty page ends paging: hasMore stops onLoadMore and the footer shows that there
			// is no more data.
			hasMore = false; // 不能再请求了
			loadMoreHelper.setState(2); // 没有更多数据
		}
		// save to cache:
		PropertyCache cache = new PropertyCache(AppCore.getContext(), "TopicList", true);
		// Topics are written only when non-empty, so an empty response keeps the previously cached
		// list; ids and request time are always written.
		if (topics != null && topics.size() > 0) {
			cache.put(KEY_NEW_TOPICS, topics);
		}
		cache.put(KEY_NEW_TOPIC_IDS, topicIds);
		lastRequestTime = System.currentTimeMillis();
		cache.put("last_request_time", lastRequestTime);
		cache.save();
		// apply to ui:
		topicAdapter.setTopics(topics);
		// Later responses extend the list until a refresh or an id-less load marks a first page
		// again.
		isFirstPage = false;
	}

}

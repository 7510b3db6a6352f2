/*
 * Searches lessons or topics, as chosen by the fragment's "type" argument. In lesson mode it shows
 * saved hot keywords, pages through results with LoadMoreHelper and listens for event 2009; in
 * topic mode a single result list is shown. A query comes from the keyboard search action or from
 * a tapped keyword and goes to search(), which checks the network and sends the request with this
 * fragment as callback. onResponse fills the adapter and switches between the list and the
 * empty-result view. page, maxPage and keyword are taken from each lesson response and drive
 * onLoadMore.
 */
package com.telnevia.talk.home;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.exercise.adapter.AddLessonAdapter;
import com.telnevia.talk.topic.adapter.TopicListAdapter;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.lesson.LessonBean;
import com.telnevia.talk.bean.topic.TopicInfo;
import com.telnevia.talk.core.LessonManager;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.view.FlowLayout;

import app.database.LocalDb;
import app.database.RemoteDb;
import app.frame.Analytics;
import app.frame.Closeables;
import app.frame.JsonUtils;
import app.frame.NetLis;
import app.frame.list.LoadMoreHelper;

import java.util.ArrayList;

/** 课程和话题搜索页 */
public class SearchFragment extends BaseTitleFragment implements TextView.OnEditorActionListener, ParamKeys,
		RequestBuilder.RequestListener2, ApiCallback {
	public static final int TYPE_LESSON = 1;
	public static final int TYPE_TOPIC = 2;

	public static String statsTag = "tj_search";
	private ListView resultList;
	private EditText searchInput;
	private FlowLayout hotTagFlow;

	/**
	 * page stays 0 until the first lesson response; maxPage starts at 1.
	 */
	private int page = 0, maxPage = 1;
	private int searchType = TYPE_LESSON;
	private AddLessonAdapter lessonAdapter;
	private TopicListAdapter topicAdapter;
	private ArrayList<String> hotTags;
	private ArrayList<LessonBean> lessons = new ArrayList<LessonBean>();
	private ArrayList<TopicInfo> topics;
	private String keyword;
	private LoadMoreHelper loadMore;
	private RemoteDb.RemoteMapStore lessonSource;

	public static final int TIMEOUT_MS = 6500;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView is kept after the first creation, so views are set up only once even if the
		// view is created again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_search, null);
			setPageName("搜索页面");

			searchType = getArguments().getInt("type", TYPE_LESSON);
			if (searchType == TYPE_LESSON) {
				// Only lesson mode builds this record store; it is handed to the lesson adapter.
				lessonSource = LessonManager.newDoneLessonRecord(true);
			}

			initViews();
			showSoftInput(true, searchInput);
		}
		return rootView;
	}

	private void initViews() {
		searchInput = (EditText) findView(R.id.mEdSearch);
		searchInput.requestFocus();
		resultList = (ListView) findView(R.id.mLvSearch);
		hotTagFlow = (FlowLayout) findView(R.id.mFlow);

		if (searchType == TYPE_LESSON) {
			loadHotTags();
			loadMore = new LoadMoreHelper();
			searchInput.setHint("搜索课程");
			lessonAdapter = new AddLessonAdapter(this, lessonSource, null);

			setupRefreshList(resultList);// 监听listView滑动
			loadMore.attach(resultList, R.layout.item_next_page_loading);
			loadMore.setState(0);
			lessonAdapter.setMode(1);
			resultList.setAdapter(lessonAdapter);
		} else {
			Closeables.ViewHelper.setVisibility(rootView, R.id.mLlKeyWord, View.GONE);
			topicAdapter = new TopicListAdapter(this);
			resultList.setAdapter(topicAdapter);
			resultList.setOnItemClickListener(topicAdapter);
		}
		searchInput.setOnEditorActionListener(this);
	}

	// 加载热词
	private void loadHotTags() {
		// Paired with the 2009 case in onEvent, which passes updates to the lesson adapter.
		registerEvent(2009);
		String value = LocalDb.LocalValues.getString("hotTag", "hotTag");
		hotTags = JsonUtils.parseList(value, String.class);
		// Missing or unparseable saved keywords hide the whole keyword row.
		if (hotTags == null || hotTags.size() == 0)
			Closeables.ViewHelper.setVisibility(rootView, R.id.mLlKeyWord, View.GONE);
		else {
			Closeables.ViewHelper.setVisibility(rootView, R.id.mLlKeyWord, View.VISIBLE);
			// One params object is shared by every keyword view.
			ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			for (int i = 0; i < hotTags.size(); i++) {
				View keyView = View.inflate(rootView.getContext(), R.layout.item_search_keyword, null);
				TextView textKey = (TextView) keyView.findViewById(R.id.mTvKey);
				String tag = hotTags.get(i);
				textKey.setText(tag);
				// The keyword is kept as the view's tag so the mTvKey click case can read it back.
				textKey.setTag(tag);
				hotTagFlow.addView(keyView, params);
			}
		}
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mTvCancel:
			Analytics.onEvent(statsTag, "取消");
			close(true);
			break;

		case R.id.mTvKey: // 选择关键词搜索
			String key = (String) v.getTag();
			if (!TextUtils.isEmpty(key)) {
				Analytics.onEvent(statsTag, "搜索热词");
				// -1 requests the first page, and the keyboard is hidden only if the request was
				// sent. The input text is filled and the keyword row hidden even when offline.
				if (search(-1, key)) {
					setRefreshState(false, (View) null);
					showSoftInput(false, null);
				}
				searchInput.setText(key);
				searchInput.setSelection(key.length()); // 设置光标在最后
				Closeables.ViewHelper.setVisibility(rootView, R.id.mLlKeyWord, View.GONE);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onLoadMore(int status) {
		// More pages are requested only for status 2 after a keyword has come back in a response.
		// Example: page 2 of 3 asks for page 3 and leaves the state at 1.
		if (status == 2 && !TextUtils.isEmpty(keyword) && page < maxPage) {
			search(page + 1, keyword);
		}
		loadMore.setState(page < maxPage ? 1 : 0);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		switch (actionId) {
		case EditorInfo.IME_ACTION_SEARCH:
			String inputStr = searchInput.getText().toString().trim();
			if (TextUtils.isEmpty(inputStr)) {
				showToast("请输入关键词查找");
				break;
			}
			if (search(-1, inputStr)) {
				setRefreshState(false, (View) null);
				showSoftInput(false, null);
			}
			// The keyword row is hidden after any non-empty search attempt, even when no request
			// was sent.
			Closeables.ViewHelper.setVisibility(rootView, R.id.mLlKeyWord, View.GONE);
			break;

		default:
			break;
		}
		// Returning false leaves the editor action unconsumed.
		return false;
	}

	private boolean search(int pageNum, String keyword) {
		boolean noError = true;
		if (NetLis.getNetworkType(rootView.getContext()) == 0) {// 网络判断
			showToast("无网络，请检查网络后重试");
			noError = false;
		} else {
			RequestBuilder builder = new RequestBuilder().setListener(this);
			builder.addParam("word", keyword);
			switch (searchType) {
			case TYPE_LESSON:
				// The refresh indicator is shown only for lesson searches; topic searches skip it.
				setRefreshState(true, null);
				// -1 and 1 both send no page parameter; onResponse then reads page as 1 and clears
				// the old results.
				if (pageNum > 1) {
					builder.addParam("page", pageNum);
				}
				builder.setUrl(ApiUrls.lessonSearchUrl).send(this);
				break;

			case TYPE_TOPIC:
				builder.setUrl(ApiUrls.topicSearchUrl).send(this);
				break;

			default:
				break;
			}
		}
		return noError;
	}

	@Override
	public void onRequestError(int reqId, int errType, String errMsg, Throwable tr) {
		hideLoading();
		setRefreshState(false, null);
		showToast("网络连接失败，请您的检查网络");
	}

	@Override
	public boolean onResponse(String url, ResponseData response) {
		hideLoading();
		switch (searchType) {
		case TYPE_LESSON:
			// Page and keyword come from the request's own parameters, so results are filed under
			// the query that produced them.
			page = response.params.getInt("page", 1);
			if (page == 1)
				lessons.clear();

			keyword = response.params.get("word");
			ArrayList<LessonBean> lists = response.getList(LessonBean.class, "res", "lessonList");
			// maxPage defaults to 1 when the response lacks it.
			maxPage = response.getInt(1, "res", "maxPage");
			if (lists == null || lists.size() == 0) {
				if (page == 1) {
					Closeables.ViewHelper.setVisibility(rootView, R.id.mTvSearchNull, View.VISIBLE);
					resultList.setVisibility(View.GONE);
				}
				// An empty page sets page to maxPage so that load-more stops asking.
				page = maxPage;
			} else {
				lessons.addAll(lists);
				Closeables.ViewHelper.setVisibility(rootView, R.id.mTvSearchNull, View.GONE);
				resultList.setVisibility(View.VISIBLE);
			}
			loadMore.setState(page < maxPage ? 1 : 0);
			lessonAdapter.setLessons(lessons);
			if (page == 1) {
				resultList.setSelection(0);
			}

			// The scroll listener is kept only while more pages remain; on the last page it is
			// removed.
			if (page < maxPage) {
				setupRefreshList(resultList);
			} else {
				resultList.setOnScrollListener(null);
			}

			setRefreshState(false, null);
			break;

		case TYPE_TOPIC:
			topics = response.getList(TopicInfo.class, "res", "topicList");
			if (topics == null || topics.size() == 0) {
				Closeables.ViewHelper.setVisibility(rootView, R.id.mTvSearchNull, View.VISIBLE);
				resultList.setVisibility(View.GONE);
			} else {
				Closeables.ViewHelper.setVisibility(rootView, R.id.mTvSearchNull, View.GONE);
				resultList.setVisibility(View.VISIBLE);
				topicAdapter.setTopics(topics);
			}
			break;

		default:
			break;
		}
		// Returns false for every response type.
		return false;
	}

	@Override
	public void onEvent(int what, int arg, Object objArg) {
		switch (what) {
		case 2009:
			if (lessonAdapter != null)
				lessonAdapter.updateLastTime(what, (String) objArg);
			break;
		default:
			// All other events go to the base fragment.
			super.onEvent(what, arg, objArg);
			break;
		}
	}
}

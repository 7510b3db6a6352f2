/*
 * Shows a pull-to-refresh list of forum posts in one of four modes set by the "type" argument: hot
 * posts, posts for a tag, posts a user replied to, and posts a user published. Pages load from the
 * server and are appended when loading more. onCreateView reads the arguments, restores a cached
 * list when there is no tag, and calls loadData. loadData picks a URL and parameters per mode and
 * uses the mode constant as the request id; onResponse switches on that id to replace or append
 * rows and update paging state. The fields loadingMore, isLast, page and lastData carry state from
 * a request to its reply, so each reply is read against the most recent loadData call.
 */
package com.telnevia.talk.post;

import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.bean.topic.PostInfo;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.FontHelper;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.core.AppCore;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.listen.ListenManager;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.util.DateFormatter;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.talk51.afast.view.RecycleImageView;
import com.talk51.afast.view.pulltorefresh.ILoadingLayout;
import com.talk51.afast.view.pulltorefresh.PullToRefreshBase;
import com.talk51.afast.view.pulltorefresh.PullToRefreshListView;

import app.frame.Analytics;
import app.frame.NetLis;
import app.frame.ActivityHost;
import app.frame.list.LoadMoreHelper;
import app.frame.Closeables.AppHolder;
import app.frame.Closeables.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import app.util.PropertyCache;

import java.util.ArrayList;

/**
 * One instance handles item clicks, load-more callbacks and request replies, so all of them share
 * the fields below.
 */
public class PostListFragment extends BaseTitleFragment implements AdapterView.OnItemClickListener,
		ParamKeys, RequestBuilder.RequestListener2, ApiCallback {
	/**
	 * TYPE_HOT, TYPE_TAG, TYPE_REPLIED and TYPE_PUBLISHED are both values of the "type" argument
	 * and the request ids that onResponse switches on.
	 */
	public static final int TYPE_BASE = 7000;
	public static final int TYPE_HOT = 7001;
	public static final int TYPE_TAG = 7002;
	public static final int TYPE_REPLIED = 7003;
	public static final int TYPE_PUBLISHED = 7004;
	public static final int ID_NET_ERROR = 7005;
	public static final String KEY_USER_ID = "userId";
	public static final String KEY_POSTS = "Posts";
	public static final int FIRST_PAGE = 1;
	public static String STAT_TAG = "tj_post_list";
	/**
	 * Popup labels; SortAdapter gives index 0 item id 100 (sort by reply time) and index 1 item id
	 * 101 (sort by reply count).
	 */
	private static final String[] SORT_LABELS = {"\u6700\u65b0", "\u6700\u70ed"};
	/**
	 * Tag from the "data" argument; a non-null tag selects the tag request when the type matches
	 * no other mode, and it also skips the cached-list restore.
	 */
	private PostInfo.Tag tag;
	private PullToRefreshListView listView;
	private PostAdapter adapter;
	/**
	 * Null until the cache restore or the first reply with a list; a fresh load replaces it and
	 * load-more appends to it.
	 */
	private ArrayList<PostInfo> posts;
	private long lastRequestTime;
	/**
	 * Server cursor from the last reply, sent back as "lastData" on load-more.
	 */
	private String lastData;
	private DisplayImageOptions imageOptions;
	private ImageView upArrow;
	/**
	 * Set by every loadData call and read by onResponse to choose between appending and replacing.
	 */
	private boolean loadingMore;
	/**
	 * Spaces measured once to match the top badge's width, then reused by every row.
	 */
	private String topIndent;
	private View netErrorView;
	private LoadMoreHelper loadMoreHelper;
	private String userId;
	private PopupWindow sortPopup;
	/**
	 * Once true, loadData sends nothing until a sort change in SortAdapter clears it.
	 */
	private boolean isLast = false;
	private boolean sortByHot = false;
	/**
	 * Advanced only in the replied and published modes; the hot and tag modes only reset it to 1.
	 */
	private int page = 1;
	private int type = TYPE_HOT;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
		// rootView survives view recreation, so setup, analytics and the first load run once per
		// fragment instance, and later calls return the same view.
		if (rootView == null) {
			Analytics.onEvent(STAT_TAG, "\u8fdb\u5165");
			rootView = inflater.inflate(R.layout.frag_post, null);
			Bundle arguments = getArguments();
			tag = (PostInfo.Tag) arguments.getSerializable("data");
			// A missing "type" reads as 0, matches none of the mode checks, and leaves the tag
			// branch as the only request.
			type = arguments.getInt("type");
			userId = arguments.getString("userId");
			if (type == TYPE_REPLIED) {
				setTitles("\u8fd4\u56de", "\u56de\u590d\u7684\u5e16\u5b50", null);
			} else if (type == TYPE_HOT) {
				setTitles("\u8fd4\u56de", "\u8bdd\u9898\u70ed\u5e16", "\u6700\u65b0");
				setLeftIcon(R.drawable.btn_up);
				upArrow = (ImageView) findView(R.id.mIvUp);
			} else if (type == TYPE_PUBLISHED) {
				setTitles("\u8fd4\u56de", "\u53d1\u5e03\u7684\u5e16\u5b50", null);
			} else if (tag != null) {
				setTitles("\u8fd4\u56de", "#" + tag.name + "#", null);
			}
			listView = (PullToRefreshListView) findView(R.id.mLv);
			initLoadLabels();
			// Restores the list that the hot branch of onResponse saves, so rows can show before
			// any reply arrives.
			if (tag == null) {
				PropertyCache cache = new PropertyCache(AppCore.getContext(), "postlist", true);
				cache.load();
				posts = cache.getList("Posts", PostInfo.class);
				lastRequestTime = cache.getLong("last_request_time", 0L);
			}
			// loadData runs before initList creates loadMoreHelper and the adapter. loadData
			// null-checks the helper, but onResponse uses both without checks, so it relies on the
			// reply arriving after initList.
			loadData(sortByHot, false);
			initList();
			setPageName("\u5e16\u5b50\u5217\u8868\u9875");
		}
		return rootView;
	}

	private void initList() {
		// A 3dp radius is applied to all four corners of post cover images.
		int radius = AppHolder.dpToPx(3.0F);
		imageOptions = ImageLoaderHelper.buildOptions(0, radius, radius, radius, radius);
		loadMoreHelper = new LoadMoreHelper();
		// Adds a loading footer to the inner ListView; loadData and onResponse set its state (0
		// offline, 1 more pages, 2 last page).
		loadMoreHelper.attach(listView.getRefreshableView(), R.layout.item_next_page_loading);
		adapter = new PostAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		setupRefreshList(listView);
	}

	/**
	 * Sends one list request for the current mode. When paging has ended, the view is gone or
	 * there is no network, it only stops the refresh indicator. byHot picks the sort "replyNum" or
	 * "replyTime"; more=true continues from lastData (and from page in the published mode) instead
	 * of starting over.
	 */
	private void loadData(boolean byHot, boolean more) {
		loadingMore = more;
		if (isLast) {
			setRefreshState(false, listView);
		} else if (rootView == null) {
			setRefreshState(false, listView);
		} else if (NetLis.getNetworkType(rootView.getContext()) == 0) {
			setRefreshState(false, listView);
			if (loadMoreHelper != null) {
				loadMoreHelper.setState(0);
			}
			if (posts != null && posts.size() != 0) {
				showToast("\u7f51\u7edc\u8fde\u63a5\u5931\u8d25,\u8bf7\u68c0\u67e5\u4f60\u7684\u7f51\u7edc");
			} else {
				showNetError(true, true);
			}
		} else {
			setRefreshState(true, null);
			// Only a fresh load shows the loading indicator and resets the pull mode; load-more
			// keeps the list as it is.
			if (!more) {
				showLoading(true);
				listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			}
			RequestBuilder builder = new RequestBuilder().setListener(this);
			if (more) {
				builder.addParam("lastData", lastData);
			}
			builder.addParam("sort", byHot ? "replyNum" : "replyTime");
			if (type == TYPE_HOT) {
				builder.setRequestId(TYPE_HOT).setUrl(ApiUrls.getAllPostListUrl).send(this);
			} else if (type == TYPE_REPLIED) {
				builder.setRequestId(TYPE_REPLIED).setUrl(ApiUrls.getReplyPostListUrl).addParam("userId", userId).send(this);
			} else if (type == TYPE_PUBLISHED) {
				// A fresh load asks for page 1; load-more sends page, which onResponse has already
				// advanced to the next page to fetch.
				builder.setRequestId(TYPE_PUBLISHED).setUrl(ApiUrls.getTeacherForumListUrl).addParam("teaUid", userId).addParam("page", more ? page : FIRST_PAGE).send(this);
			} else if (tag != null) {
				builder.setRequestId(TYPE_TAG).addParam("tagId", tag.id).setUrl(ApiUrls.getTagPostListUrl).send(this);
			}
		}
	}

	private void initLoadLabels() {
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		// The arguments (false, true) select only the end (pull-up) loading layout, so these
		// labels apply to loading more, not to the top refresh.
		ILoadingLayout loadingLayoutProxy = listView.getLoadingLayoutProxy(false, true);
		loadingLayoutProxy.setPullLabel("\u4e0a\u62c9\u52a0\u8f7d...");
		loadingLayoutProxy.setRefreshingLabel("\u6b63\u5728\u52a0\u8f7d...");
		loadingLayoutProxy.setReleaseLabel("\u677e\u5f00\u52a0\u8f7d\u66f4\u591a...");
		listView.setScrollingWhileRefreshingEnabled(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dismissing here also fires SortAdapter.onDismiss, which turns the arrow back.
		if (sortPopup != null && sortPopup.isShowing()) {
			sortPopup.dismiss();
		}
	}

	private void showSortPopup() {
		if (upArrow != null) {
			// The popup is built on first use and then reused for every later opening.
			if (sortPopup == null) {
				View view = View.inflate(getActivity(), R.layout.pop_lesson_grade, null);
				SortAdapter sortAdapter = new SortAdapter();
				ListView list = (ListView) view.findViewById(R.id.ll_item);
				list.setAdapter(sortAdapter);
				view.setOnTouchListener(sortAdapter);
				list.setOnItemClickListener(sortAdapter);
				sortPopup = new PopupWindow(view, AppHolder.dpToPx(60.0F), AppHolder.dpToPx(90.0F), true);
				sortPopup.setOutsideTouchable(true);
				sortPopup.setOnDismissListener(sortAdapter);
			}
			// Opens 40dp left of the arrow. The arrow turns 0 to 180 while the popup is open, and
			// onDismiss turns it 180 to 360.
			sortPopup.showAsDropDown(upArrow, -AppHolder.dpToPx(40.0F), 0);
			rotateArrow(0.0F, 180.0F);
		}
	}

	private void rotateArrow(float from, float to) {
		if (upArrow != null) {
			// Pivot type 1 is Animation.RELATIVE_TO_SELF with 0.5/0.5, so the arrow spins about
			// its centre; fillAfter keeps the final angle between the opening and closing turns.
			RotateAnimation animation = new RotateAnimation(from, to, 1, 0.5F, 1, 0.5F);
			animation.setFillAfter(true);
			animation.setDuration(200L);
			upArrow.startAnimation(animation);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.left:
				close(true);
				break;
			case R.id.right:
				showSortPopup();
				break;
			case R.id.mRlNetError:
				// Retries from the first page with the current sort order.
				loadData(sortByHot, false);
				break;
			case R.id.mTvPostTag: {
				Analytics.onEvent(STAT_TAG, "\u5e16\u5b50Tag");
				Object viewTag = view.getTag();
				// PostHolder.setData stores the row's PostInfo as this view's tag; tapping opens a
				// new list for the post's first tag.
				if (viewTag instanceof PostInfo) {
					PostInfo info = (PostInfo) viewTag;
					if (info == null || info.tags == null || info.tags.size() <= 0) {
						break;
					}
					new ActivityLauncher(this, new PostListFragment()).put("data", info.tags.get(0)).start();
				}
				break;
			}
			default:
				super.onClick(view);
				break;
		}
	}

	@Override
	public void onLoadMore(int state) {
		// State 0 reloads from the start. States 1 and 2 fetch the next page unless isLast is set;
		// in that case the footer shows its end state and a refresh-complete message for listView
		// is posted after 500 ms.
		if (state == 0) {
			loadData(sortByHot, false);
		} else if (state == 1 || state == 2) {
			loadMoreHelper.setState(!isLast ? 1 : 2);
			if (!isLast) {
				loadData(sortByHot, true);
			} else {
				sendMessage(MSG_REFRESH_COMPLETE, 0, listView, 500);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// item ids are the list index offset by 10000
		if (posts != null && id >= 10000L && id <= posts.size() + 10000) {
			Analytics.onEvent(STAT_TAG, "\u5e16\u5b50\u70b9\u51fb");
			// Subtracting the 10000 offset from getItemId gives the index, e.g. id 10003 maps to
			// posts.get(3).
			PostInfo info = posts.get((int) (id - 10000L));
			new ActivityLauncher(this, new PostDetailFragment()).put("post", info).start();
		}
	}

	@Override
	public void onRequestError(int id, int code, String msg, Throwable e) {
		hideLoading();
		setRefreshState(false, listView);
		// The error view appears only when there is nothing to show; rows that are already loaded
		// stay visible after a failed refresh.
		if (posts == null || posts.size() == 0) {
			showNetError(true, false);
		}
	}

	/**
	 * Hides the list while the error view shows. The error view is inflated when first needed,
	 * with a message chosen by noNetwork, and added full-size to rootView. Hiding it removes and
	 * drops it, so the next show inflates it again with a new message. If it already exists and
	 * show is true, the text is left unchanged.
	 */
	private void showNetError(boolean show, boolean noNetwork) {
		listView.setVisibility(show ? View.GONE : View.VISIBLE);
		if (netErrorView == null) {
			if (!show) {
				return;
			}
			netErrorView = View.inflate(rootView.getContext(), R.layout.common_network_error, null);
			netErrorView.setOnClickListener(this);
			netErrorView.setId(ID_NET_ERROR);
			// -1 is MATCH_PARENT in both directions, so the error view covers the whole root.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
			ViewHelper.setText(netErrorView, R.id.mTvNetError,
					noNetwork ? "\u65e0\u7f51\u7edc\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5"
					: "\u7f51\u7edc\u4e0d\u7ed9\u529b\u554a\uff0c\u8bf7\u70b9\u51fb\u9875\u9762\u7a0d\u540e\u91cd\u8bd5");
			((ViewGroup) rootView).addView(netErrorView, params);
		} else if (!show) {
			((ViewGroup) rootView).removeView(netErrorView);
			netErrorView = null;
			return;
		}
		netErrorView.setVisibility(!show ? View.GONE : View.VISIBLE);
	}

	@Override
	public boolean onResponse(String result, ResponseData response) {
		hideLoading();
		listView.onRefreshComplete();
		switch (response.requestId) {
			case TYPE_HOT: {
				// The hot and tag modes page with the lastData cursor and stop on the server's
				// isLast flag, which defaults to false.
				ArrayList<PostInfo> list = response.getList(PostInfo.class, "res", "postList");
				if (list != null) {
					PropertyCache cache = new PropertyCache(AppCore.getContext(), "postlist", true);
					// Load-more appends. A fresh load replaces the list, resets page and stores
					// the list in the cache; the cursor and request time are saved either way.
					if (loadingMore) {
						posts.addAll(list);
					} else {
						posts = list;
						page = 1;
						cache.put("Posts", posts);
					}
					adapter.notifyDataSetChanged();
					lastData = response.getString("res", "lastData");
					cache.put("last_request_time", Long.valueOf(lastRequestTime = System.currentTimeMillis()));
					cache.save();
				}
				// isLast is read even when the reply has no list.
				isLast = response.getBoolean(false, new String[]{"res", "isLast"});
				break;
			}
			case TYPE_TAG: {
				ArrayList<PostInfo> list = response.getList(PostInfo.class, "res", "postList");
				if (list != null) {
					if (loadingMore) {
						posts.addAll(list);
					} else {
						posts = list;
						page = 1;
					}
					adapter.notifyDataSetChanged();
				}
				lastData = response.getString("res", "lastData");
				isLast = response.getBoolean(false, new String[]{"res", "isLast"});
				break;
			}
			case TYPE_REPLIED: {
				ArrayList<PostInfo> list = response.getList(PostInfo.class, "res", "list");
				if (list != null) {
					if (loadingMore) {
						posts.addAll(list);
						page++;
					} else {
						page = 1;
						posts = list;
					}
					adapter.notifyDataSetChanged();
				}
				lastData = response.getString("res", "lastData");
				// count defaults to -1. With count 45, pages is 2 and the remainder 5 makes
				// pageCount 3, so isLast stays false until two load-mores raise page to 3. With
				// count -1, -1 % 20 is -1, so pageCount is 1 and the first page is already the
				// last.
				int count = response.getInt(-1, new String[]{"res", "count"});
				// 20 posts per page
				int pages = count / 20;
				int pageCount = count % 20 != 0 ? pages + 1 : pages;
				isLast = page >= pageCount;
				break;
			}
			case TYPE_PUBLISHED: {
				ArrayList<PostInfo> list = response.getList(PostInfo.class, "res", "list");
				if (list != null) {
					if (loadingMore) {
						posts.addAll(list);
					} else {
						page = 1;
						posts = list;
					}
					// Advanced after every list received, so page holds the next page to request:
					// a fresh load leaves 2, and each load-more adds 1.
					page++;
					adapter.notifyDataSetChanged();
				}
				// maxPage defaults to 1. With maxPage 3, a fresh load leaves page at 2; load-mores
				// for pages 2 and 3 raise it to 4, which is above 3, so isLast becomes true. This
				// branch only ever sets isLast to true.
				int maxPage = response.getInt(1, new String[]{"res", "maxPage"});
				if (page > maxPage) {
					isLast = true;
				}
				break;
			}
			default:
				break;
		}
		// After every reply, including ids that match no case, the list or the error view is shown
		// depending on whether there are rows, and the footer is set to 2 on the last page,
		// otherwise 1.
		if (posts != null && posts.size() != 0) {
			showNetError(false, false);
			listView.setVisibility(View.VISIBLE);
		} else {
			showNetError(true, false);
		}
		loadMoreHelper.setState(isLast ? 2 : 1);
		setRefreshState(false, listView);
		return false;
	}

	/**
	 * Row holder that is also a Runnable: setData posts it with MSG_RUN so that run reads the
	 * title's line count later, not during binding.
	 */
	private class PostHolder implements Runnable {
		private TextView titleView;
		private TextView countView;
		private TextView descView;
		private TextView timeView;
		private TextView tagView;
		private TextView topView;
		private TextView readCountView;
		private RecycleImageView picView;
		private PostInfo post;
		private PostInfo current;
		private int position = 0;
		/**
		 * Copy of the title's paint, used to measure how many spaces match the top badge's width.
		 */
		private TextPaint titlePaint = new TextPaint();

		public void init(View view) {
			titleView = (TextView) view.findViewById(R.id.mTvTitle);
			countView = (TextView) view.findViewById(R.id.mTvCount);
			descView = (TextView) view.findViewById(R.id.mTvDesc);
			timeView = (TextView) view.findViewById(R.id.mTvPostTime);
			tagView = (TextView) view.findViewById(R.id.mTvPostTag);
			topView = (TextView) view.findViewById(R.id.mTvTop);
			readCountView = (TextView) view.findViewById(R.id.mTvReadCount);
			picView = (RecycleImageView) view.findViewById(R.id.mIvPostPic);
			view.setTag(this);
			titlePaint.set(titleView.getPaint());
			FontHelper.applyFont(titleView);
			FontHelper.applyFont(descView);
		}

		public void setData(PostInfo info) {
			if (info != null) {
				this.current = info;
				post = info;
				if (info.isTop == 1) {
					topView.setVisibility(View.VISIBLE);
					if (TextUtils.isEmpty(PostListFragment.this.topIndent)) {
						// pad the title with spaces as wide as the top badge
						topView.measure(0, 0);
						// measure(0, 0) passes UNSPECIFIED in both directions, which gives the
						// badge's unconstrained width.
						int measuredWidth = topView.getMeasuredWidth();
						float width = 0.0F;
						PostListFragment.this.topIndent = " ";
						// Spaces are added until the measured width reaches the badge width. The
						// loop measures first and then appends, so if 3 spaces are the first to
						// reach the width, 4 are kept; a zero badge width leaves one space.
						while (width < measuredWidth) {
							width = titlePaint.measureText(PostListFragment.this.topIndent, 0,
									PostListFragment.this.topIndent.length());
							PostListFragment.this.topIndent = PostListFragment.this.topIndent + " ";
						}
					}
					titleView.setText(PostListFragment.this.topIndent + info.title);
				} else {
					topView.setVisibility(View.GONE);
					titleView.setText(info.title);
				}
				// Removing any pending run first keeps at most one queued per holder when a
				// recycled row is bound again quickly.
				PostListFragment.this.removeMessage(MSG_RUN, this);
				PostListFragment.this.sendMessage(MSG_RUN, 0, this, 0);
				ListenManager.setCountText(countView, info.replyNum);
				ListenManager.setCountText(readCountView, info.views);
				if (info.tags != null && info.tags.size() != 0) {
					tagView.setVisibility(View.VISIBLE);
					tagView.setTag(info);
					tagView.setText("#" + info.tags.get(0).name + "#");
				} else {
					tagView.setVisibility(View.GONE);
				}
				new DateFormatter().setRelativeTime(timeView, info.lastReplyTime);
				if (TextUtils.isEmpty(info.cover)) {
					picView.setVisibility(View.GONE);
				} else {
					picView.setVisibility(View.VISIBLE);
					// Rows without a cover hide the image; the others load it with the
					// rounded-corner options built in initList.
					picView.init(info.cover, PostListFragment.this.imageOptions);
				}
			}
		}

		@Override
		public void run() {
			// the description fills the lines the title leaves free
			int lineCount = titleView.getLineCount();
			// The title and the description share three lines: a one-line title leaves two lines
			// for the description, a two-line title leaves one. Removing CR and LF lets the intro
			// flow within that limit.
			descView.setMaxLines(3 - lineCount);
			descView.setText(post.intro.replaceAll("[\r\n]", ""));
		}
	}

	class PostAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// getItem returns null, so onItemClick finds posts through the id offset instead.
			return PostListFragment.this.posts == null ? 0 : PostListFragment.this.posts.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// onItemClick subtracts 10000 to get back the index into posts.
			return position + 10000;
		}

		@Override
		public View getView(int position, View view, ViewGroup group) {
			PostHolder holder;
			if (view == null) {
				view = View.inflate(PostListFragment.this.rootView.getContext(), R.layout.item_post, null);
				holder = new PostHolder();
				holder.init(view);
			} else {
				holder = (PostHolder) view.getTag();
			}
			holder.setData(PostListFragment.this.posts.get(position));
			return view;
		}
	}

	/**
	 * Adapter for the two-row sort popup. It also closes the popup on a touch outside the list and
	 * turns the arrow back when the popup closes.
	 */
	public class SortAdapter extends BaseAdapter implements View.OnTouchListener, AdapterView.OnItemClickListener,
			PopupWindow.OnDismissListener {
		@Override
		public int getCount() {
			return PostListFragment.SORT_LABELS.length;
		}

		@Override
		public Object getItem(int position) {
			return PostListFragment.SORT_LABELS[position];
		}

		@Override
		public long getItemId(int position) {
			// Ids 100 and 101; onItemClick treats 101 as sorting by reply count.
			return position + 100;
		}

		@Override
		public View getView(int position, View view, ViewGroup group) {
			if (view == null) {
				view = View.inflate(group.getContext(), R.layout.item_pop_text, null);
			}
			((TextView) view.findViewById(R.id.tv_item)).getLayoutParams().height = AppHolder.dpToPx(35.0F);
			ViewHelper.setText(view, R.id.tv_item, PostListFragment.SORT_LABELS[position]);
			// Row 0 has a transparent background and other rows a bottom-line drawable; the
			// divider shows on every row but the last.
			if (position == 0) {
				view.setBackgroundColor(0);
			} else {
				view.setBackgroundResource(R.drawable.bg_bottom_line_pop_post);
			}
			ViewHelper.setVisibility(view, R.id.mLine,
					position < PostListFragment.SORT_LABELS.length - 1 ? View.VISIBLE : View.GONE);
			return view;
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (PostListFragment.this.sortPopup != null && PostListFragment.this.sortPopup.isShowing()) {
				PostListFragment.this.sortPopup.dismiss();
			}
			// Returns false so the touch is not consumed.
			return false;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// id 101 is the "hot" entry
			if (PostListFragment.this.sortByHot != (id == 101L)) {
				PostListFragment.this.sortByHot = !PostListFragment.this.sortByHot;
				PostListFragment.this.isLast = false;
				PostListFragment.this.loadData(PostListFragment.this.sortByHot, false);
				PostListFragment.this.setRightText(PostListFragment.this.sortByHot ? "\u6700\u70ed" : "\u6700\u65b0");
				Analytics.onEvent(PostListFragment.STAT_TAG, PostListFragment.this.sortByHot ? "\u6700\u70ed" : "\u6700\u65b0");
			}
			PostListFragment.this.sortPopup.dismiss();
		}

		@Override
		public void onDismiss() {
			if (PostListFragment.this.adapter != null) {
				// Turning 180 to 360 puts the arrow back at rest after the 0 to 180 turn made on
				// opening.
				PostListFragment.this.rotateArrow(180.0F, 360.0F);
			}
		}
	}
}

/*
 * Shows a mission leaderboard as two swipeable pages, a weekly ranking and an all-time ranking,
 * each a ListView whose header row holds the current user's own record. onCreateView builds the
 * views once, then initData resets the saved PK parameters and initPages builds both pages and
 * requests page 0. Selecting a page through RankPagerAdapter requests that page's ranking only if
 * it has not been loaded yet. Responses come back through onResponse, keyed by request id, into
 * the matching RankListAdapter, whose RankItemHolder rows handle likes, voice playback, opening
 * profiles and starting a PK. A row's position and currentPage together form the key passed to
 * subscription.load for voice clips.
 */
package com.telnevia.talk.home;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.acc.UserBean;
import com.telnevia.talk.bean.ranking.MissionRankRep.MyRank;
import com.telnevia.talk.bean.ranking.MissionRankRep.RankList;
import com.telnevia.talk.cache.store.UserKeys.UserSession;
import com.telnevia.talk.core.LessonManager;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.RequestBuilder.RequestCallback;
import com.telnevia.talk.net.RequestBuilder.RequestListener;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.profile.MyRecordFragment;
import com.telnevia.talk.profile.TeacherInfoFragment;
import com.telnevia.talk.util.AnimationHelper;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.telnevia.talk.view.RoundProgressBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.talk51.afast.utils.NetUtil;
import com.talk51.afast.view.RecycleImageView;

import app.frame.Analytics;
import app.frame.ActivityHost.ActivityLauncher;
import app.frame.Closeables.ViewHelper;
import z.load.ImageRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 闯关排行榜
 */
public class LessonRankFragment extends BaseTitleFragment implements ParamKeys, RequestListener, RequestCallback,
		ApiCallback {

	private static final String STAT_PAGE = "tj_lesson_rank";
	/**
	 * Request ids are the page index plus REQ_RANK_WEEK, so 1000 is the weekly page and 1001 the
	 * all-time page; onResponse and onRequestError subtract REQ_RANK_WEEK to get back the adapter
	 * index.
	 */
	private static final int REQ_RANK_WEEK = 1000;
	private static final int REQ_RANK_ALL = 1001;
	public static final int EVENT_RANK = 2500;
	public static final int EVENT_START_MISSION = 2501;
	/**
	 * Indexed by page: loadRank picks the URL with the same index as the adapter, so this order
	 * must match adapters and pageViews.
	 */
	private static final String[] RANK_URLS = { ApiUrls.getWeeklyMissionRankListUrl, ApiUrls.getMissionRankListUrl }; // 周的排行榜和总排行榜

	private ViewPager viewPager;
	private LessonManager.PkInfo pkInfo; // 保存pk参数

	/** 头像图片的显示配置 */
	public DisplayImageOptions imageOptions;

	private String missionId; // 闯关的id
	private RelativeLayout netErrorView; // 网络出错
	public ImageLoadingListener loadingListener = new ImageLoaderHelper.FadeInListener();
	private RankListAdapter[] adapters = new RankListAdapter[2]; // 0周闯关排行，1总排行
	private RankPagerAdapter pagerAdapter = new RankPagerAdapter(); // ViewPage适配器

	private TextView[] tabTexts = new TextView[2]; // Tab上的文字
	private View[] pageViews = new View[2]; // ViewPager 两个item
	private View[] tabLines = new View[2]; // Tab下面的游标
	private RelativeLayout[] emptyViews = new RelativeLayout[2];
	/**
	 * Shared by every row and the header; setViews repoints it at the target views before each
	 * load, and the two resource ids give the pause and play images.
	 */
	private ImageRequest.Options playOptions = new ImageRequest.Options( // 语音播放图标和进度的配置
			).setResIds(R.drawable.icon_topic_pause, R.drawable.icon_topic_play);
	private UserBean user; // 登陆用户信息
	/**
	 * Read when building play keys, where the page index goes into bits 24 and up of the key
	 * passed to subscription.load.
	 */
	private int currentPage = 0; // 0周闯关排行，1总排行

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView is kept across calls, so the page is inflated, titled and loaded only the first
		// time, and later calls return the same view. initViews must run before initData because
		// initPages uses the viewPager it finds.
		if (rootView == null) {
			Analytics.onEvent(STAT_PAGE, "进入");
			rootView = inflater.inflate(R.layout.frag_lesson_rank, null);
			setPageName("关卡排行榜页面");
			setTitles("返回", "关卡排行榜", null);
			initViews();
			initData();
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void initData() {
		Bundle bundle = getArguments();
		// Without arguments nothing is built and no ranking is requested. A fresh PkInfo is marked
		// inactive and saved so PK parameters left from before are not carried in; missionId comes
		// from the arguments and is sent with every ranking and like request.
		if (bundle != null) {
			pkInfo = LessonManager.getInstance().createPkInfo();
			pkInfo.active = false;
			pkInfo.save();
			missionId = bundle.getString("missionId");
			log("闯关页面 missionID: " + missionId);
			user = UserSession.getUser();
			initPages();
		}
	}

	private void initPages() {
		for (int i = 0; i < adapters.length; i++) {
			// Both pages are inflated up front and kept in pageViews, and RankPagerAdapter only
			// attaches and detaches them. Each list gets a header inflated from the same row
			// layout as the ranking rows, bound by initHeader in my-record mode.
			pageViews[i] = View.inflate(rootView.getContext(), R.layout.item_rank_sub, null);
			ListView lview = (ListView) pageViews[i].findViewById(R.id.mListView);
			View item_rank = View.inflate(rootView.getContext(), R.layout.item_passranking_list, null);
			adapters[i] = new RankListAdapter();
			lview.addHeaderView(item_rank);
			emptyViews[i] = (RelativeLayout) pageViews[i].findViewById(R.id.mRlRankNull);
			adapters[i].initHeader(item_rank);
			lview.setAdapter(adapters[i]);
		}

		// The pager adapter doubles as the page listener, so tab styling and loading happen in
		// onPageSelected; page 0 is loaded directly with loadRank(0) rather than through a
		// selection callback.
		viewPager.setOnPageChangeListener(pagerAdapter);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);
		loadRank(0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			close(false);
			Analytics.onEvent(STAT_PAGE, "返回");
			break;
		case R.id.mLlRankWeek:
			// 一周闯关排行
			if (viewPager.getCurrentItem() != 0) {
				viewPager.setCurrentItem(0);
			}
			break;
		case R.id.mLlRankAll:
			// 总排行
			if (viewPager.getCurrentItem() != 1) {
				viewPager.setCurrentItem(1);
			}
			break;
		case R.id.mRlPraise: // 赞
			break;
		// Sends EVENT_START_MISSION; the answer arrives in onEvent, which opens PassingFragment
		// only when RecordPermFragment.isGranted accepts the result code.
		case R.id.mBtnConfirm:
			// 开始闯关
			sendEvent(2701, EVENT_START_MISSION, null);
			Analytics.onEvent(STAT_PAGE, "开始闯关");
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	/**
	 * 按需加载，加载过不再加载
	 *
	 * @param which
	 */
	public void loadRank(int which) {
		// Skips the request when one is already in flight or the page already holds a list, so
		// switching tabs back and forth sends at most one request per page. rankList stays null
		// when a response had no myRank, so such a page is requested again on its next selection.
		// With no network the error view replaces the pager and loading stays false.
		RankListAdapter adapter = adapters[which];
		if (adapter.loading || adapter.rankList != null) {
			return;
		}
		if (NetUtil.checkNet(getActivity())) {
			showLoading(true);
			// The request id which + REQ_RANK_WEEK routes the response back to this adapter.
			new RequestBuilder().setListener(this).addParam("missionId", missionId).setRequestId(which + REQ_RANK_WEEK)
					.setUrl(RANK_URLS[which]).setListener(this).send((Object) this);
			adapter.loading = true;
		} else {
			showNetError();
		}
	}

	private void showNetError() {
		if (rootView != null) {
			// The error view is inflated once and added over the whole root, which must be a
			// RelativeLayout for the cast; later calls only make it visible again and hide the
			// pager and the line view.
			if (netErrorView == null) {
				netErrorView = (RelativeLayout) View.inflate(rootView.getContext(), R.layout.common_network_error, null);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				((RelativeLayout) rootView).addView(netErrorView, params);
			}
			netErrorView.setVisibility(View.VISIBLE);
			viewPager.setVisibility(View.GONE);
			ViewHelper.setVisibility(rootView, R.id.mLlLine, View.GONE);
		}
	}

	private void initViews() {
		initSubscription();
		tabLines[0] = findView(R.id.mViewLineWeek);
		tabLines[1] = findView(R.id.mViewLineAll);
		tabTexts[0] = (TextView) findView(R.id.mTvWeek);
		tabTexts[1] = (TextView) findView(R.id.mTvAll);
		viewPager = (ViewPager) findView(R.id.mVpRank);
	}

	@Override
	public boolean onResponse(String act, ResponseData res) {
		hideLoading();
		MyRank myRank = res.getObject(MyRank.class, "res", "myRank");
		ArrayList<RankList> rankList = res.getList(RankList.class, "res", "rankList");
		// Only ids 1000 and 1001 belong to ranking requests; any other id returns false. An empty
		// or missing list shows that page's empty view, but the adapter gets data only when myRank
		// is present, since the header binding reads it. loading is cleared in every handled case
		// so loadRank can try again.
		if (res.requestId >= REQ_RANK_WEEK && res.requestId <= REQ_RANK_ALL) {
			// 没有排行数据时显示空视图
			if (rankList == null || rankList.size() <= 0) {
				emptyViews[res.requestId - REQ_RANK_WEEK].setVisibility(View.VISIBLE);
			}
			if (myRank != null) {
				adapters[res.requestId - REQ_RANK_WEEK].setData(rankList, myRank);
			}
			adapters[res.requestId - REQ_RANK_WEEK].loading = false;
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onRequestError(int reqCode, int resCode, String message, Throwable th) {

		// reqCode is the ranking request id, so subtracting REQ_RANK_WEEK gives the page index.
		// Result codes below 10000 switch to the full-page error view; any other code shows the
		// message as a toast.
		adapters[reqCode - REQ_RANK_WEEK].loading = false;// 解除加载限制
		if (resCode < 10000) {
			// 显示无网络视图
			showNetError();
		} else {
			showToast(message);
		}
		hideLoading();
	}

	@Override
	public void onEvent(int eventId, int resCode, Object response) {
		switch (eventId) {
		case EVENT_START_MISSION:
			// The same arguments are handed on, so the mission id reaches PassingFragment; this
			// page closes before the new one is pushed.
			if (RecordPermFragment.isGranted(resCode)) {
				PassingFragment fragment = new PassingFragment();
				fragment.setArguments(getArguments());
				close(false);
				pushFragment(fragment, 2);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 将以秒表示的时间转换为“MM-dd HH:mm”的格式,先转换成'毫秒'(*1000)
	 *
	 * @param time
	 *            用秒表示的时间
	 */
	private String formatTime(long time) {
		// Seconds are multiplied by 1000 because Date takes milliseconds, so a value of 60 becomes
		// 60000 ms; the text uses the default time zone.
		return new SimpleDateFormat("MM-dd HH:mm").format(new Date(time * 1000));
	}

	// 格式化点赞的数量，超过``9999``的以“万”为单位显示
	private String formatLikeCount(int likeCount, String likeStr) {
		// A non-null likeStr overrides likeCount with its parsed value, which is how counts from
		// like responses are shown. Zero or less gives null, which setTextOrHide turns into a
		// hidden view; 1 to 9999 is shown as is; above that, integer division by 1000 and then
		// division by 10f give tenths of 万, so 12345 becomes 12 and then "1.2万".
		String str = "";
		if (likeStr != null) {
			likeCount = Integer.valueOf(likeStr).intValue();
		}
		// 点赞数为0，不显示任何文字
		if (likeCount <= 0) {
			str = null;
		}
		if (likeCount > 0 && likeCount <= 9999) {
			str = likeCount + "";
		}
		if (likeCount > 9999) {
			str = likeCount / 1000 / 10f + "万";
		}
		return str;
	}

	/**
	 * 设置文字内容(主要用于对某些字段进行显示或隐藏并且赋值操作)
	 *
	 * @param str
	 *            用来为TextView设置的文字，如果为null,就隐藏
	 * @param view
	 *            TextView
	 */
	private void setTextOrHide(String str, TextView view) {
		// Null hides the view with GONE so it takes no space; any other string, even an empty one,
		// makes it visible.
		if (str == null) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
			view.setText(str);
		}
	}

	private void saveMissionSelection(RankList rank) {
		// Fills a new PkInfo with the opponent's avatar, nickname and user id and with the mission
		// and lesson ids, then saves it for the PK screen launched right after.
		LessonManager.PkInfo info = LessonManager.getInstance().createPkInfo();
		if (user != null) {
			info.avatar = rank.avatar;
			info.nickname = rank.nickName;
			info.userId = rank.userId;
		}
		if (rank != null) {
			info.missionId = rank.missionId;
			info.lessonId = LessonManager.getInstance().getLessonId();
		}
		info.save();
	}

	/**
	 * One instance per page; loading and rankList decide in loadRank whether a request is needed,
	 * and the header row keeps its own holder and the play views of the user's record.
	 */
	public class RankListAdapter extends BaseAdapter {

		private static final String TRACK_PAGE = "tj_lesson_rank";

		/**
		 * 排行榜数据
		 */
		public ArrayList<RankList> rankList;

		/** 当前正在播放的位置 */
		private int playingPosition;
		private boolean loading = false;
		private View myRankView;
		private RankItemHolder myRankHolder;
		private MyRank myRank;
		/** 播放的ImageView和ProgressBar */
		public ImageView playIcon, loadingIcon, rankBadge, playIconSecond, loadingIconSecond;
		/**
		 * The plain fields point at the play views of the row at playingPosition and the Second
		 * fields at the header's; onClick hands one set to playOptions before loading a clip.
		 */
		public ProgressBar playProgress, playProgressSecond;

		/** 数据设置到相应的ViewHolder中去 */
		public void setData(ArrayList<RankList> rankList, MyRank myRank) {
			// The header is bound before notifyDataSetChanged because bindMyRank assigns
			// imageOptions, which the rows then use for their avatars.
			this.rankList = rankList;
			bindMyRankData(myRank);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return rankList == null ? 0 : rankList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 *
		 * @return 2
		 * @see BaseAdapter
		 */
		@Override
		public int getViewTypeCount() {
			// Two types keep the row at playingPosition apart from ordinary rows in recycling;
			// getItemViewType returns 1 only for that position, and onClick calls
			// notifyDataSetChanged when it changes.
			return 2;
		}

		/**
		 *
		 * @param position
		 *            当前item的位置
		 * @see BaseAdapter
		 */
		@Override
		public int getItemViewType(int position) {
			// 当前播放的item在播放时改变布局
			return playingPosition == position ? 1 : 0;
		}

		/**
		 * ListView适配器中核心方法
		 *
		 * @param position
		 *            当前调用的item
		 * @param convertView
		 *            要优化的视图
		 * @param parent
		 * @return 返回适配器视图
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// New rows are inflated and tagged with their holder by bindViews; recycled rows reuse
			// the tagged holder. The adapter-level play views are captured only when a row for
			// playingPosition is newly inflated. Positions here do not count the ListView header.
			RankItemHolder holder;
			if (convertView == null) {
				holder = new RankItemHolder();
				convertView = View.inflate(parent.getContext(), R.layout.item_passranking_list, null);
				// 绑定排行榜普通条目的视图
				holder.bindViews(convertView, false);
				// 播放
				if (position == playingPosition) {
					playProgress = (RoundProgressBar) convertView.findViewById(R.id.mPbPlay);
					playIcon = (ImageView) convertView.findViewById(R.id.mIvPlay);
					loadingIcon = (ImageView) convertView.findViewById(R.id.mIvLoading);
				}
			} else {
				holder = (RankItemHolder) convertView.getTag();
			}
			holder.bindRankItem(position, rankList.get(position));
			return convertView;
		}

		private void initHeader(View itemView) {
			// Binds a holder in my-record mode, which shows the shared top part, collects the
			// header's play views and confirm button and leaves the view untagged.
			myRankView = itemView;
			myRankHolder = new RankItemHolder();
			myRankHolder.bindViews(itemView, true);
		}

		private void bindMyRankData(MyRank myRank) {
			myRankHolder.bindMyRank(myRank);
		}

		/**
		 * Holds one row's views and its current data; position is the list index, or -2 for the
		 * header, and onClick uses it to tell the two apart.
		 */
		public class RankItemHolder implements OnClickListener, RequestCallback, ApiCallback {

			TextView numView, scoreView, nameView, praiseCountView, timeView, pkView, pkCountView;
			ImageView rankImage, praiseIcon;
			RelativeLayout praiseLayout, photoLayout, pkLayout;
			View redLine;
			Button confirmButton;
			private RecycleImageView avatarView;
			/** 当前显示的点赞状态 */
			private boolean liked;
			private int position;
			private RankList rankItem;

			public void bindViews(View convertView, boolean isMyRank) {
				numView = (TextView) convertView.findViewById(R.id.mTvNum);
				scoreView = (TextView) convertView.findViewById(R.id.mTvScore);
				nameView = (TextView) convertView.findViewById(R.id.mTvUser);
				praiseCountView = (TextView) convertView.findViewById(R.id.mTvPraiseNum);
				timeView = (TextView) convertView.findViewById(R.id.mTvRankTime);
				pkView = (TextView) convertView.findViewById(R.id.mTvPk);
				pkCountView = (TextView) convertView.findViewById(R.id.mTvPkNum);
				praiseIcon = (ImageView) convertView.findViewById(R.id.mIvPraise);
				avatarView = (RecycleImageView) convertView.findViewById(R.id.mIvPhoto);
				rankImage = (ImageView) convertView.findViewById(R.id.mIvNum);
				redLine = convertView.findViewById(R.id.mRedLine);

				praiseLayout = (RelativeLayout) convertView.findViewById(R.id.mRlPraise);
				photoLayout = (RelativeLayout) convertView.findViewById(R.id.mRlPhoto);
				pkLayout = (RelativeLayout) convertView.findViewById(R.id.mRlPk);

				// Ordinary rows show the like and PK areas and store this holder as the view's tag
				// for getView to find. Every row listens for clicks on the like, avatar and PK
				// areas and on itself.
				if (isMyRank) {
					convertView.findViewById(R.id.mView).setVisibility(View.VISIBLE); // 显示公共头部
					playProgressSecond = (RoundProgressBar) convertView.findViewById(R.id.mPbPlay);
					playIconSecond = (ImageView) convertView.findViewById(R.id.mIvPlay);
					loadingIconSecond = (ImageView) convertView.findViewById(R.id.mIvLoading);
					confirmButton = (Button) convertView.findViewById(R.id.mBtnConfirm);
				} else {
					praiseLayout.setVisibility(View.VISIBLE);
					pkLayout.setVisibility(View.VISIBLE);
					convertView.setTag(this);

				}
				praiseLayout.setOnClickListener(this);
				photoLayout.setOnClickListener(this);
				pkLayout.setOnClickListener(this);
				convertView.setOnClickListener(this);
			}

			/**
			 * 设置点赞图标
			 *
			 * @param isMyRank
			 *            是否是我自己的记录
			 */
			private void updateLikeIcon(boolean isMyRank) {
				// Also syncs liked with the shown data, which bindRankItem compares to decide
				// whether a rebound row needs a new icon.
				if (isMyRank == false) {
					praiseIcon.setImageResource(rankItem.likeStatus == false ? R.drawable.icon_praise_normal
							: R.drawable.icon_praise_press);
					liked = rankItem.likeStatus;
				} else {
					praiseIcon.setImageResource(myRank.likeStatus == false ? R.drawable.icon_praise_normal
							: R.drawable.icon_praise_press);
					liked = myRank.likeStatus;
				}
			}

			public void bindRankItem(int position, RankList rankItem) {
				this.position = position;
				// When the same RankList object is bound again, as after notifyDataSetChanged,
				// only the like icon is refreshed, and only if its status changed since it was
				// drawn.
				if (this.rankItem == rankItem) {
					if (liked != rankItem.likeStatus) {
						updateLikeIcon(false);
					}
					return;
				}
				this.rankItem = rankItem;
				// The current user's own entry gets the red line and red number, and its PK area
				// is hidden and its click listener removed; other entries show the PK area.
				if (user.getId().equals(this.rankItem.userId)) {
					redLine.setVisibility(View.VISIBLE);
					ViewHelper.setTextColor(numView, R.color.red10);
					pkLayout.setOnClickListener(null);
					pkLayout.setVisibility(View.INVISIBLE);
					pkView.setTextColor(pkView.getResources().getColor(R.color.gray3));
				} else {
					redLine.setVisibility(View.INVISIBLE);
					ViewHelper.setTextColor(numView, R.color.gray_keyworddialog);
					pkLayout.setVisibility(View.VISIBLE);
					pkView.setTextColor(pkView.getResources().getColor(R.color.red));
				}

				/** 前三名显示图标 */
				if (position == 0) {
					// Positions 0 to 2 show medal images in place of the number; from position 3
					// on the number is position + 1, so index 3 shows "4".
					numView.setVisibility(View.INVISIBLE);
					rankImage.setBackgroundResource(R.drawable.icon_ranking_01);
					rankImage.setVisibility(View.VISIBLE);
				} else if (position == 1) {
					numView.setVisibility(View.INVISIBLE);
					rankImage.setBackgroundResource(R.drawable.icon_ranking_02);
					rankImage.setVisibility(View.VISIBLE);
				} else if (position == 2) {
					numView.setVisibility(View.INVISIBLE);
					rankImage.setBackgroundResource(R.drawable.icon_ranking_03);
					rankImage.setVisibility(View.VISIBLE);
				} else {
					rankImage.setVisibility(View.INVISIBLE);
					numView.setText((position + 1) + "");
					numView.setVisibility(View.VISIBLE);
				}
				// No likes gives null here, which hides the count.
				setTextOrHide(formatLikeCount(this.rankItem.likeNumber, null), praiseCountView); // 赞数
				scoreView.setText(this.rankItem.score); // 分数

				nameView.setText(this.rankItem.nickName); // 名字
				timeView.setText(formatTime(this.rankItem.voiceTime)); // 闯关时间
				updateLikeIcon(false); // 点赞图标
				avatarView.init(this.rankItem.avatar, imageOptions); // 头像图片

				// 参与pk数

				int pkNum = rankItem.pkNum;
				// The PK count text is always set but shown only above zero.
				pkCountView.setText(String.valueOf(pkNum));
				if (pkNum > 0) {
					pkCountView.setVisibility(View.VISIBLE);
				} else {
					pkCountView.setVisibility(View.GONE);
				}
			}

			/**
			 * 绑定我的排行榜记录
			 *
			 * @param myRank
			 */
			public void bindMyRank(MyRank myRank) {
				// -2 marks this holder as the header, which onClick checks. The name and avatar
				// come from the logged-in user, not from myRank.
				position = -2; // 表示是我自己
				RankListAdapter.this.myRank = myRank;
				nameView.setText(user.nickName); // 名字

				// This replaces the fragment-wide imageOptions used by every ranking row's avatar.
				imageOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_nologin_person, 300);
				ImageLoader.getInstance().displayImage(user.avatar, avatarView, imageOptions, loadingListener);
				// An empty voiceUrl means no recording in this ranking, so score, time, number,
				// play button and likes are hidden and the start button is offered instead.
				if (TextUtils.isEmpty(myRank.voiceUrl)) {
					scoreView.setVisibility(View.INVISIBLE);
					timeView.setVisibility(View.GONE);
					playIconSecond.setVisibility(View.INVISIBLE); // 播放按钮
					praiseLayout.setVisibility(View.INVISIBLE);
					confirmButton.setVisibility(View.VISIBLE);
					numView.setVisibility(View.INVISIBLE);
				} else {
					numView.setVisibility(View.VISIBLE);
					scoreView.setVisibility(View.VISIBLE);
					timeView.setVisibility(View.VISIBLE);
					playIconSecond.setVisibility(View.VISIBLE); // 播放按钮
					praiseLayout.setVisibility(View.VISIBLE);
					confirmButton.setVisibility(View.GONE);
					scoreView.setText(myRank.highestScore); // 分数
					// Ranks 1 to 100 are shown as numbers and anything else, including 0, -1 and
					// -2, shows "100+", so rank 57 shows "57" and rank 250 shows "100+".
					numView.setText(myRank.rank != -1 && myRank.rank != -2 && myRank.rank > 0 && myRank.rank <= 100
							? (myRank.rank + "") : "100+");
					timeView.setText(formatTime(myRank.voiceTime)); // 闯关时间
					setTextOrHide(formatLikeCount(myRank.likeNumber, null), praiseCountView); // 赞数

					updateLikeIcon(true); // 点赞图标

				}
			}

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.mRlPraise: // 赞
					Analytics.onEvent(TRACK_PAGE, "赞");
					boolean isMyRank = (position == -2);
					toggleLike(isMyRank);
					break;
				case R.id.mRlPhoto: // 播放录音
					Analytics.onEvent(TRACK_PAGE, "头像录音");
					// The header plays the user's own clip with its own play views. The key ORs
					// the position with currentPage shifted by 24 bits: row 3 on page 1 gives 3 |
					// 16777216 = 16777219, while for the header -2 already has bits 24 and up set,
					// so its key stays -2 on both pages.
					if (position == -2 == true) {
						// 播放我的录音
						if (!TextUtils.isEmpty(myRank.voiceUrl)) {
							playOptions.setViews(loadingIconSecond, playIconSecond, playProgressSecond);
							subscription.load(myRank.voiceUrl, position | (currentPage << 24), playOptions);
						}
						return;
					}
					if (rankItem == null) {
						return;
					}
					// 播放排行榜中的录音
					if (position != playingPosition) {
						// Changing playingPosition and calling notifyDataSetChanged switches the
						// clicked row to view type 1, after which getView captures the play views
						// when it inflates a row for it.
						playingPosition = position;
						notifyDataSetChanged();
					}
					playOptions.setViews(loadingIcon, playIcon, playProgress);
					subscription.load(rankItem.voiceUrl, position | (currentPage << 24), playOptions);
					break;
				case R.id.mRlRankItem: // 用户头像
					Analytics.onEvent(TRACK_PAGE, "用户头像");
					// A ranking row needs bound data and the header needs a logged-in user id; the
					// profile page then gets the session user's id for the header or the row
					// user's id otherwise.
					if (position != -2 && rankItem == null) {
						return;
					} else if ((position == -2 && UserSession.getUserId() == null)) {
						return;
					}
					new ActivityLauncher(LessonRankFragment.this, new TeacherInfoFragment())
							.put("id", position == -2 ? UserSession.getUserId() : rankItem.userId).start();
					break;
				case R.id.mRlPk: // Pk
					// A PK needs at least 10 gold on the session user; with less only a toast is
					// shown. Otherwise the opponent is saved into PkInfo and PassingFragment opens
					// with this row's missionId and pass_mode 1.
					if (UserSession.getUser().curGold < 10) {
						showToast(getResources().getString(R.string.cannot_pk));
						return;
					}
					MyRecordFragment.markRecordStarted();
					saveMissionSelection(rankItem);
					new ActivityLauncher(LessonRankFragment.this, new PassingFragment()).put("missionId", rankItem.missionId)
							.put("pass_mode", 1).start();
					break;
				default:
					break;
				}
			}

			private void toggleLike(boolean isMyRank) {
				// Updates the like at once: the status flips, the count moves by number (+1 to
				// like, -1 to unlike) and is kept at 0 or more, the icon animates, and the request
				// sends the same number. The count text is not touched here; it changes when the
				// server's count arrives in onResponse.
				int number = 1;
				if (isMyRank == false) {
					number = rankItem.likeStatus ? -1 : 1;
					rankItem.likeStatus = !rankItem.likeStatus;
					rankItem.likeNumber += number;
					if (rankItem.likeNumber < 0) {
						rankItem.likeNumber = 0;
					}

					if (rankItem.likeStatus) {
						praiseIcon.setImageResource(R.drawable.icon_praise_press);
						AnimationHelper.switchImage(praiseIcon, R.drawable.icon_praise_normal, R.drawable.icon_praise_press);
					} else {
						praiseIcon.setImageResource(R.drawable.icon_praise_normal);
						AnimationHelper.switchImage(praiseIcon, R.drawable.icon_praise_press, R.drawable.icon_praise_normal);
					}
					liked = rankItem.likeStatus;
					updateLikeIcon(false);
					sendLikeRequest(number, false);
				} else {
					number = myRank.likeStatus ? -1 : 1;
					myRank.likeStatus = !myRank.likeStatus;
					myRank.likeNumber += number;
					if (myRank.likeNumber < 0) {
						myRank.likeNumber = 0;
					}

					if (myRank.likeStatus) {
						praiseIcon.setImageResource(R.drawable.icon_praise_press);
						AnimationHelper.switchImage(praiseIcon, R.drawable.icon_praise_normal, R.drawable.icon_praise_press);
					} else {
						praiseIcon.setImageResource(R.drawable.icon_praise_normal);
						AnimationHelper.switchImage(praiseIcon, R.drawable.icon_praise_press, R.drawable.icon_praise_normal);
					}
					liked = myRank.likeStatus;
					updateLikeIcon(true);
					sendLikeRequest(number, true);
				}
			}

			/**
			 * 发起“点赞”请求
			 *
			 * @param number
			 *            当前操作数字
			 * @param who
			 *            是否是我自己的记录
			 */
			private void sendLikeRequest(int number, boolean who) {
				// For the header the user is the logged-in user and the clip key comes from
				// myRank; for a row both come from rankItem. missionId is the fragment's.
				new RequestBuilder().setUrl(ApiUrls.setMissionLikeDataUrl).setListener(this)
						.addParam("userId", who == true ? user.id : rankItem.userId).addParam("missionId", missionId)
						.addParam("number", number).addParam("url", who == true ? myRank.voiceKey : rankItem.voiceKey)
						.send((Object) null);
			}

			@Override
			public boolean onResponse(String act, ResponseData res) {
				// The server's count arrives as a string, so formatLikeCount gets -1 and parses
				// the string; a missing count leaves the text as it was.
				String likeNumber = res.getString("res", "likeNumber");
				if (likeNumber != null) {
					setTextOrHide(formatLikeCount(-1, likeNumber), praiseCountView); // 赞数;
				}
				return true;
			}
		}
	}

	/**
	 * Serves the two prebuilt pages and also listens for page changes.
	 */
	class RankPagerAdapter extends PagerAdapter implements OnPageChangeListener {

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so identity is the match test.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Pages are only detached, so the same views come back from pageViews in
			// instantiateItem.
			container.removeView(pageViews[position]);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = pageViews[position];
			container.addView(v);
			return v;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Calls subscription.cancel() before the switch; the new index goes into currentPage,
			// which play keys carry in their top bits, and loadRank fetches the page only if it is
			// not yet loaded.
			subscription.cancel();
			currentPage = position;
			loadRank(position);
			// The selected tab shows its cursor and orange text while the other hides its cursor
			// and turns black; with two pages the other index is position == 0 ? 1 : 0.
			tabLines[position].setVisibility(View.VISIBLE); // 游标
			tabLines[position == 0 ? 1 : 0].setVisibility(View.INVISIBLE);
			tabTexts[position].setTextColor(Color.rgb(255, 130, 0));
			tabTexts[position == 0 ? 1 : 0].setTextColor(Color.rgb(0, 0, 0));
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	}

}

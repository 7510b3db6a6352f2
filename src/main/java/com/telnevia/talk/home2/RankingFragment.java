/*
 * Shows three leaderboards in a ViewPager, one page per URL in RANK_TYPE_KEYS, each page a
 * ListView whose header shows the signed-in user's own standing. Pages and adapters are built once
 * in initPages, and each page's data loads lazily through loadRank when the page is first
 * selected. Request id 1000 + index routes the response back to its adapter: onResponse fills the
 * list and header, and onRequestFinished clears the adapter's loading flag so a page that got no
 * list can be requested again. Tab clicks switch pages, onPageSelected updates the indicators, and
 * tapping a row opens TeacherInfoFragment for that row's uid.
 */
package com.telnevia.talk.home2;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.ranking.TotalRankBean;
import com.telnevia.talk.bean.ranking.TotalRankBean.RankBean;
import com.telnevia.talk.bean.ranking.TotalRankBean.ShowTime;
import com.telnevia.talk.bean.ranking.TotalRankBean.UserRank;
import com.telnevia.talk.cache.store.UserKeys;
import com.telnevia.talk.core.ErrorCodes;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.RequestBuilder.HttpListener;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.profile.TeacherInfoFragment;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.telnevia.talk.view.AutoSizeTextView;
import com.talk51.afast.utils.NetUtil;
import com.talk51.afast.view.RecycleImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import app.frame.ActivityHost;
import app.frame.ClickGuard;
import app.frame.Closeables.ViewHelper;

import java.util.ArrayList;

public class RankingFragment extends BaseTitleFragment implements ParamKeys, HttpListener, ApiCallback {
	/**
	 * Request ids map to page indices by subtracting REQUEST_RANK_FIRST, e.g. 1002 is page 2; ids
	 * outside 1000..1002 are ignored by the callbacks.
	 */
	private static final int REQUEST_RANK_FIRST = 1000;
	private static final int REQUEST_RANK_SECOND = 1001;
	private static final int REQUEST_RANK_THIRD = 1002;
	/**
	 * Endpoint per page index, in the same order as the tabs and pageViews.
	 */
	private static final String[] RANK_TYPE_KEYS = { ApiUrls.weekMissionRankUrl, ApiUrls.weekGoldRankUrl, ApiUrls.monthMissionRankUrl };
	public static final int TIMEOUT_MS = 3000;
	/**
	 * Drops rapid repeated clicks in onClick.
	 */
	private ClickGuard clickFilter = new ClickGuard();
	private RelativeLayout errorView, rootLayout;
	private LinearLayout tabLine;
	private ViewPager viewPager;
	private ImageView passIndicator, coinIndicator, allIndicator, passTabIcon, coinTabIcon, allTabIcon;
	private RankPageAdapter pageAdapter = new RankPageAdapter();
	/**
	 * One pre-built page view and one list adapter per ranking; the array length of 3 sets the
	 * page count.
	 */
	private View[] pageViews = new View[3];
	private RankListAdapter[] rankAdapters = new RankListAdapter[3];
	private DisplayImageOptions imageOptions = null;
	/**
	 * Captured once at creation; rows whose uid equals it are highlighted.
	 */
	private String currentUid = "";
	// header views
	private TextView weekMissionText, weekGoldText, monthMissionText;

	/**
	 * Every view passed here must be a RecycleImageView, otherwise the cast throws
	 * ClassCastException.
	 */
	private void loadImage(ImageView imageView, String url) { ((RecycleImageView) imageView).init(url,imageOptions);  }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// bindViews must run before initData, because initPages and loadRank use the bound views.
		if (null == rootView) {
			rootView = inflater.inflate(R.layout.activity_ranking, null);
			setPageName("");
			setTitles("", "", null);
			bindViews();
			initData();
		}
		return rootView;
	}

	private void bindViews() {
		viewPager = (ViewPager) findView(R.id.mVp);
		passIndicator = (ImageView) findView(R.id.mIvRPass);
		coinIndicator = (ImageView) findView(R.id.mIvRCoint);
		allIndicator = (ImageView) findView(R.id.mIvRAll);
		rootLayout = (RelativeLayout) findView(R.id.mLlRoot);
		tabLine = (LinearLayout) findView(R.id.mLlLine);
		passTabIcon = (ImageView) findView(R.id.mIvIconPass);
		coinTabIcon = (ImageView) findView(R.id.mIvIconCoint);
		allTabIcon = (ImageView) findView(R.id.mIvIconAll);
		weekMissionText = (TextView) findView(R.id.mTv7Day);
		weekGoldText = (TextView) findView(R.id.mTv7Coint);
		monthMissionText = (TextView) findView(R.id.mTv30Day);
	}

	private void initData() {
		imageOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_nologin_person, R.drawable.bg_nologin_person, R.drawable.bg_nologin_person, 300);
		currentUid = UserKeys.UserSession.getUserId();
		initPages();
	}

	/**
	 * Skips the request while one is in flight or once rankList holds data, so a loaded page is
	 * never fetched again while a failed one is retried on its next selection.
	 */
	private void loadRank(int index) {
		RankListAdapter rankAdapter = rankAdapters[index];
		if (!rankAdapter.loading && rankAdapter.rankList == null) {
			if (NetUtil.checkNet(getActivity())) {
				rankAdapter.loading = true;
				// Only the first page shows the loading indicator.
				if (index == 0)
					showLoading(true);
				// The page index is encoded into the request id so the response can find its
				// adapter.
				new RequestBuilder().setRequestId(REQUEST_RANK_FIRST + index).setUrl(RANK_TYPE_KEYS[index]).setListener(this).send(this);
			} else {
				// 无网络
				if (null == errorView) {
					// The error view is inflated and added full-size to rootLayout only the first
					// time the network is missing; later calls just show it again.
					errorView = (RelativeLayout) View.inflate(getActivity(), R.layout.common_network_error, null);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
							android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
					rootLayout.addView(errorView, params);
				}
				// Hides the pager and tabs so the error view takes their place.
				tabLine.setVisibility(View.GONE);
				viewPager.setVisibility(View.GONE);
				passIndicator.setVisibility(View.GONE);
				errorView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * All three parts of the response are parsed before the id is checked; the result is true for
	 * any ranking id, even when parts are missing.
	 */
	@Override
	public boolean onResponse(String url, ResponseData result) {
		// res-rankList
		ArrayList<RankBean> rankList = result.getList(RankBean.class, "res", "rankList");
		// res-userRank
		UserRank userRank = result.getObject(TotalRankBean.UserRank.class, new String[] { "res", "userRank" });
		// res-showTime
		ShowTime showTime = result.getObject(TotalRankBean.ShowTime.class, new String[] { "res", "showTime" });
		boolean dataValid = false;
		if (REQUEST_RANK_FIRST <= result.requestId && result.requestId <= REQUEST_RANK_THIRD) {
			dataValid = true;
			// List and header are applied only when both parsed; otherwise rankList stays null and
			// the page loads again on its next selection.
			if (rankList != null && userRank != null)
				rankAdapters[result.requestId - REQUEST_RANK_FIRST].setData(rankList, userRank, result.requestId - REQUEST_RANK_FIRST);
			// The time labels are shared by all pages, so the latest response carrying showTime
			// sets them.
			if(showTime!=null) {
				showTimeInfo(showTime);
			}
		}
		return dataValid;
	}

	private void showTimeInfo(ShowTime showTime) {
		weekMissionText.setText(showTime.weekMission);
		weekGoldText.setText(showTime.weekGold);
		monthMissionText.setText(showTime.monthMission);
	}

	/**
	 * Shows a toast only for codes ErrorCodes.needToast accepts; loading state is reset in
	 * onRequestFinished.
	 */
	@Override
	public void onRequestError(int requestId, int statusCode, String desc, Throwable t) {
		if (ErrorCodes.needToast(statusCode))
			showToast(ResponseData.errorMessage(statusCode, desc, ""));
	}

	@Override
	public void onRequestFinished(int requestId, boolean success) {
		// Hides the loading indicator after every request, including those of pages that did not
		// show it.
		hideLoading();
		// Clearing loading lets loadRank retry a page whose request produced no list.
		if (REQUEST_RANK_FIRST <= requestId && requestId <= REQUEST_RANK_THIRD)
			rankAdapters[requestId - REQUEST_RANK_FIRST].loading = false;
	}


	private void initPages() {

		// Each page gets its own list, header and adapter; the header is added before setAdapter,
		// which older ListView versions require.
		for (int i = 0; i < rankAdapters.length; i++) {
			pageViews[i] = View.inflate(getActivity(), R.layout.item_ranking, null);
			View headerView = View.inflate(getActivity(), R.layout.item_ranking_user_head, null);
			ListView listView = (ListView) pageViews[i].findViewById(R.id.mListView);
			rankAdapters[i] = new RankListAdapter();
			listView.addHeaderView(headerView);
			// The adapter keeps the header's views to render the user's own rank.
			rankAdapters[i].bindHeader(headerView);
			listView.setAdapter(rankAdapters[i]);
		}
		rankAdapters[1].unitText = "";
		// The pager adapter also serves as page listener, so selecting a page triggers its lazy
		// load.
		viewPager.setOnPageChangeListener(pageAdapter);
		viewPager.setAdapter(pageAdapter);
		viewPager.setCurrentItem(0);
		// The first page is loaded directly; loadRank's guards make a later call for the same page
		// a no-op.
		loadRank(0);
	}

	/**
	 * Serves the pre-built pageViews and reacts to page changes by loading data and updating the
	 * tab indicators.
	 */
	public class RankPageAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
		@Override
		public int getCount() {
			return pageViews.length;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only detaches the view; the page and its adapter stay in pageViews and are re-added
			// by instantiateItem.
			container.removeView(pageViews[position]);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View adapter = pageViews[position];
			// The view itself is the page key, which isViewFromObject compares by identity.
			container.addView(adapter);
			return adapter;
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			log("" + position + "");
			// Triggers the lazy load before updating the tabs.
			loadRank(position);
			// Exactly one indicator is visible and one tab icon uses its pressed image for the
			// selected position.
			if (position == 0) {
				passIndicator.setVisibility(View.VISIBLE);
				coinIndicator.setVisibility(View.INVISIBLE);
				allIndicator.setVisibility(View.INVISIBLE);
				passTabIcon.setImageResource(R.drawable.icon_ranking_pass_pre);
				coinTabIcon.setImageResource(R.drawable.icon_ranking_coint_normal);
				allTabIcon.setImageResource(R.drawable.icon_ranking_all_normal);
			} else if (position == 1) {
				passIndicator.setVisibility(View.INVISIBLE);
				coinIndicator.setVisibility(View.VISIBLE);
				allIndicator.setVisibility(View.INVISIBLE);
				passTabIcon.setImageResource(R.drawable.icon_ranking_pass_normal);
				coinTabIcon.setImageResource(R.drawable.icon_ranking_coint_pre);
				allTabIcon.setImageResource(R.drawable.icon_ranking_all_normal);
			} else if (position == 2) {
				passIndicator.setVisibility(View.INVISIBLE);
				coinIndicator.setVisibility(View.INVISIBLE);
				allIndicator.setVisibility(View.VISIBLE);
				passTabIcon.setImageResource(R.drawable.icon_ranking_pass_normal);
				coinTabIcon.setImageResource(R.drawable.icon_ranking_coint_normal);
				allTabIcon.setImageResource(R.drawable.icon_ranking_all_pre);
			}
		}

	}

	@Override
	public void onClick(View view) {
		if (clickFilter.isFastClick())
			return;
		switch (view.getId()) {
		// Switches without animation; when the page changes, onPageSelected then loads and
		// highlights it.
		case R.id.ll_ranking_pass:
			viewPager.setCurrentItem(0, false);
			break;
		case R.id.ll_ranking_coint:
			viewPager.setCurrentItem(1, false);
			break;
		case R.id.ll_ranking_all:
			viewPager.setCurrentItem(2, false);
			break;
		default:
			// Other ids are passed to the superclass.
			super.onClick(view);
			break;
		}
	}

	// adapter
	public class RankListAdapter extends BaseAdapter {
		/**
		 * Appended after each row's count in bindItem.
		 */
		private String unitText = "";
		/**
		 * Stays null until setData runs; loadRank treats null as not loaded.
		 */
		private ArrayList<RankBean> rankList = null;
		/**
		 * True from sending the request until onRequestFinished.
		 */
		private boolean loading = false;
		// header
		private ImageView photoBg, userPhoto;
		private TextView nameText, upHideText, rankText, descText;
		private RelativeLayout rankInfoLayer;
		private LinearLayout topLayout;

		/**
		 * Must run before setData, since bindRank writes into these header views.
		 */
		public void bindHeader(View header) {
			photoBg = (ImageView) header.findViewById(R.id.mIvPhotoBg);
			userPhoto = (ImageView) header.findViewById(R.id.mIvUserPhoto);
			descText = (TextView) header.findViewById(R.id.mTvDesc);
			nameText = (TextView) header.findViewById(R.id.mTvName);
			upHideText = (TextView) header.findViewById(R.id.mTvUpHide);
			rankText = (TextView) header.findViewById(R.id.mTvRank);
			rankInfoLayer = (RelativeLayout) header.findViewById(R.id.mRlRankInfo);
			topLayout = (LinearLayout) header.findViewById(R.id.mLlRankingTop);
		}

		@Override
		public int getCount() {
			// No rows until data arrives; the header view is not counted here.
			return rankList != null ? rankList.size() : 0;
		}

		@Override
		public Object getItem(int arg0) {
			// Returns the position itself, not the RankBean.
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View con, ViewGroup arg2) {
			RankItemHolder viewHolder = null;
			// New row views get a holder stored as their tag in bindViews, so recycled views from
			// this adapter carry one.
			if (con == null) {
				con = View.inflate(arg2.getContext(), R.layout.item_rank_alltype, null);
				viewHolder = new RankItemHolder();
				viewHolder.bindViews(con);
			} else
				viewHolder = (RankItemHolder) con.getTag();
			viewHolder.bindItem(position, rankList.get(position), unitText);
			return con;
		}

		/**
		 * Replaces the list, renders the user's header for this page index and refreshes the rows.
		 */
		public void setData(ArrayList<RankBean> rankList, TotalRankBean.UserRank userRank, int index) {
			this.rankList = rankList;
			bindRank(userRank, index);
			notifyDataSetChanged();
		}

		private void renderRankBadge(final TotalRankBean.UserRank userRank, final int photoBg, final int textColorRes, //
									 final String beatDesc, final String countDesc, final String rankDesc) {
			final SpannableStringBuilder text = new SpannableStringBuilder();
			// Converts the beat fraction to a percent rounded to the nearest whole: 0.456 gives
			// 46.1 truncated to 46, and 0.454 gives 45.9 truncated to 45.
			final int beat = (int) ((userRank.beat + 0.005) * 100);
			final int textColor = ViewHelper.getColor(rankText, textColorRes);
			this.photoBg.setImageResource(photoBg);
			// The description reads beatDesc, coloured count, countDesc, coloured percent, then
			// rankDesc.
			text.append(beatDesc);
			AutoSizeTextView.appendColored(text, String.valueOf(userRank.count), textColor);
			text.append(countDesc);
			AutoSizeTextView.appendColored(text, beat + "%", textColor);
			text.append(rankDesc);
			this.rankText.setTextColor(textColor);
			this.descText.setText(text);
			this.rankText.setText("" + userRank.rank);
		}

		private void bindRank(UserRank userRank, int index) {
			nameText.setText(userRank.nickName);
			loadImage(userPhoto, userRank.avatar);
			// A count of -1 or 0 shows zeroDesc in place of the rank badge.
			if (userRank.count == -1 || userRank.count == 0) {
				this.upHideText.setVisibility(View.VISIBLE);
				this.descText.setVisibility(View.GONE);
				this.rankInfoLayer.setVisibility(View.GONE);
				this.photoBg.setVisibility(View.INVISIBLE);
				this.upHideText.setText(userRank.zeroDesc);
			} else {
				// The page index picks the badge background and text colour: green, yellow and red
				// for pages 0, 1 and 2.
				if (index == 0) {
					renderRankBadge(userRank, R.drawable.bg_passraning_photo_green, R.color.green4, "", "", "");
				} else if (index == 1) {
					renderRankBadge(userRank, R.drawable.bg_passraning_photo_yellow, R.color.yellow4, "", "", "");
				} else if (index == 2) {
					renderRankBadge(userRank, R.drawable.bg_passraning_photo_red, R.color.red12, "", "", "");
				}
				this.upHideText.setVisibility(View.GONE);
				this.descText.setVisibility(View.VISIBLE);
				this.rankInfoLayer.setVisibility(View.VISIBLE);
				this.photoBg.setVisibility(View.VISIBLE);
			}
			// The top section is made visible in both branches.
			this.topLayout.setVisibility(View.VISIBLE);
		}
	}

	// item viewholder
	private class RankItemHolder implements View.OnClickListener {
		TextView numText, countText, userText;
		ImageView photoView, numIcon;
		View redLine;
		RelativeLayout itemLayout;
		/**
		 * Start unset; a null rankItem makes sure the first bindItem draws the row.
		 */
		int position = -1;
		RankBean rankItem = null;

		private void bindViews(View view) {
			view.setTag(this);
			itemLayout = (RelativeLayout) view.findViewById(R.id.mRlItem);
			numText = (TextView) view.findViewById(R.id.mTvNum);
			countText = (TextView) view.findViewById(R.id.mTvCount);
			userText = (TextView) view.findViewById(R.id.mTvUser);
			photoView = (ImageView) view.findViewById(R.id.mIvPhoto);
			numIcon = (ImageView) view.findViewById(R.id.mIvNum);
			redLine = view.findViewById(R.id.mRedLine);
			photoView.setOnClickListener(this);
			itemLayout.setOnClickListener(this);
		}

		private void bindItem(int position, RankBean rankItem, String unitText) {
			this.position = position;
			// Redrawing is skipped when the same RankBean instance is bound again; a new list from
			// setData brings new instances and so redraws.
			if (rankItem != this.rankItem) {
				this.rankItem = rankItem;
				// The first three places show a medal icon; later rows show their 1-based rank,
				// e.g. position 3 shows "4".
				if (position == 0) {
					numText.setVisibility(View.INVISIBLE);
					numIcon.setBackgroundResource(R.drawable.icon_ranking_01);
					numIcon.setVisibility(View.VISIBLE);
				} else if (position == 1) {
					numText.setVisibility(View.INVISIBLE);
					numIcon.setBackgroundResource(R.drawable.icon_ranking_02);
					numIcon.setVisibility(View.VISIBLE);
				} else if (position == 2) {
					numText.setVisibility(View.INVISIBLE);
					numIcon.setBackgroundResource(R.drawable.icon_ranking_03);
					numIcon.setVisibility(View.VISIBLE);
				} else {
					numIcon.setVisibility(View.INVISIBLE);
					numText.setText("" + (position + 1));
					numText.setVisibility(View.VISIBLE);
				}
				countText.setText(rankItem.count + " " + unitText);
				userText.setText(rankItem.nickName != null ? rankItem.nickName : "");
				loadImage(photoView, rankItem.avatar);
				// Highlights the signed-in user's own row by comparing uids.
				int showLine = (rankItem.uid != null && currentUid.equals(rankItem.uid)) ? View.VISIBLE : View.INVISIBLE;
				// Visibility is changed only when it differs.
				if (showLine != redLine.getVisibility()) {
					redLine.setVisibility(showLine);
				}
				redLine.getResources();
				// The number colour follows the highlight: red for the user's own row.
				ViewHelper.setTextColor(numText, redLine.getVisibility() == View.VISIBLE ? R.color.red : R.color.gray_keyworddialog);
			}
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mIvPhoto:
			case R.id.mRlItem:
				// Both the photo and the row open the profile for the uid of the row last bound to
				// this holder.
				new ActivityHost.ActivityLauncher(RankingFragment.this, new TeacherInfoFragment()).put("id", rankItem.uid).start();
				break;
			default:
				break;
			}
		}
	}
}

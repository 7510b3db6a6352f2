/*
 * Shows two lists from the purchase-record endpoint in one pull-to-refresh list: lesson items
 * through the class adapter, then class items through the course adapter, with a divider between
 * them. onCreateView builds the views once and calls loadData, which checks the network and sends
 * the request with this fragment as listener. onResponse stores both lists and calls bindData,
 * which rebuilds the combined adapter's ids. A failed or offline load shows an error layer only
 * when the list has no rows, and an empty result replaces the list with an empty view whose button
 * opens the goods list.
 */
package com.telnevia.talk.openclass;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.openclass.BuyRecordListResp;
import com.telnevia.talk.bean.openclass.ClassInfoBean;
import com.telnevia.talk.bean.openclass.LessonListClassBean;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.talk51.afast.utils.NetUtil;
import com.talk51.afast.utils.ToastUtils;
import com.talk51.afast.view.pulltorefresh.PullToRefreshBase;
import com.talk51.afast.view.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;

import app.adapter.ListCoordinator;
import app.adapter.DividerAdapter;
import app.drawable.BarDrawable;
import app.frame.Analytics;
import app.frame.list.LoadMoreHelper;
import app.frame.Closeables.AppHolder;
import app.frame.Closeables.ViewHelper;

/** 
 * 我的班课列表
 */
public class MyCourseListFragment extends BaseTitleFragment implements ParamKeys, RequestBuilder.RequestListener2, ApiCallback{

	/**
	 * Used both as the footer state before any rows exist and as the only request code onLoadMore
	 * reloads for; loadData also sets the footer to 1 and bindData sets it to 2.
	 */
	private static final int INITIAL_STATE = 0;
	public static final int PAGE_REQUEST_CODE = 8400;

	/**
	 * Passed to both adapters and used for every Analytics event from this screen.
	 */
	public static final String STAT_PAGE_KEY = "tj_my_live_list";//统计key值
	
	/**
	 * Taken in onCreateView and used by loadData's network check, so loadData must not run before
	 * onCreateView.
	 */
	private Context context;
	
	/**adapter*/
	private ListCoordinator adapter;         //组合列表
	/**
	 * Receives classList (LessonListClassBean) in bindData.
	 */
	private RecommendClassAdapter classAdapter;  //推荐班级adapter
	/**
	 * Receives courseList (ClassInfoBean) in bindData; the two trailing false flags are passed
	 * through as given.
	 */
	private HomeClassAdapter courseAdapter;      //课程adapter
	private DividerAdapter sectionAdapter;   //section 适配器
	
	private PullToRefreshListView listView;
	private LoadMoreHelper loadingFooter;
	
	/**异常*/
	private View networkErrorView;
	
	/**没数据*/
	private View emptyView;
	
	/**
	 * Both lists are replaced only by a non-null response and otherwise keep their last values, so
	 * a failed refresh leaves earlier rows on screen; null and empty are treated alike.
	 */
	private ArrayList<LessonListClassBean> classList;//班课列表
	private ArrayList<ClassInfoBean> courseList;//推荐班级列表

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// rootView outlives view recreation, so views are built and the first load runs once per
		// fragment instance; later calls return the existing tree.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_base_list, container, false);
			
			context = getContext();
			
			setLeftText("我的班课");
			setTitles("返回", "我的课表", "");
			
			// Must come before loadData, which uses loadingFooter and adapter.
			setupViews();
            loadData();
		}
		return rootView;
	}
	
	private void setupViews() {
		adapter = new ListCoordinator();
		
		classAdapter = new RecommendClassAdapter(this, STAT_PAGE_KEY);
		courseAdapter = new HomeClassAdapter(this, STAT_PAGE_KEY, false, false);
		
		sectionAdapter = new DividerAdapter();
		// Two divider drawables are registered, but bindData only ever uses the id of item 0.
		sectionAdapter.addItem(new BarDrawable.EdgeBarDrawable().setBands(0xFFF2F2F2, AppHolder.dpToPx(0.5f), AppHolder.dpToPx(0.5f)).
				configure(0xFFCCCDCF, AppHolder.dpToPx(10f)));
		sectionAdapter.addItem(new BarDrawable.SideBarDrawable().setEdges(0xFFFFFFFF, AppHolder.dpToPx(12f), 0).
				configure(0xFFCCCDCF, AppHolder.dpToPx(0.5f)));
		
		//添加section
		adapter.addAdapter(sectionAdapter);
		// Registration order is section, class, course; bindData then fills the id list that
		// decides the rows.
		adapter.addAdapter(classAdapter);
		adapter.addAdapter(courseAdapter);
		
		listView = (PullToRefreshListView) findView(R.id.mLv);
        listView.getRefreshableView().setDivider(null);
        setupRefreshList(listView);
        
        loadingFooter = new LoadMoreHelper();
        loadingFooter.attach(listView.getRefreshableView(), R.layout.item_next_page_loading);
        // Only pulling from the top refreshes; further loads go through the footer and onLoadMore.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.setAdapter(adapter);
	}
	
	private void loadData() {
		// When offline, a toast is shown, and the error layer appears only if both lists are
		// empty, so previously loaded rows stay visible.
		if (!NetUtil.checkNet(context)) {
            ToastUtils.showShortToast(R.string.net_exception2);
            
            //若是没数据则显示网络异常
            if ((classList == null || classList.size() == 0) &&
            		(courseList == null || courseList.size() == 0)) {
            	showNetworkError(true);
            }
            
        } else if(!isLoading()) {
        	//隐藏失败view
			if (networkErrorView != null) {
				networkErrorView.setVisibility(View.GONE);
			}
        	
        	// The isLoading check above keeps a second request from starting while one is in
        	// flight.
        	showLoading(true);
        	// The footer shows state 0 when there are no rows yet and state 1 when rows already
        	// exist.
        	if (adapter == null || adapter.getItems().isEmpty()) {
        		loadingFooter.setState(INITIAL_STATE);
        	}else {
        		loadingFooter.setState(1);
        	}
        	// GET-style request with method 0; onResponse handles only requestId 0.
        	new RequestBuilder().setUrl(ApiUrls.getBuyRecordUrl).setMethod(0)
        	.setListener(this).send(this);
        }
	}
	
	private void bindData() {
		// Ids are cleared and then rebuilt from scratch into the list returned by getItems.
		adapter.clear();
		ArrayList<Long> itemIds = adapter.getItems();
		
		// The same section id is passed to both adapters as their section marker.
		long section1 = sectionAdapter.itemId(0);
		if (classList != null && classList.size() != 0) {
			classAdapter.addItems(itemIds, classList, section1, true);
		}
		
		if (courseList != null && courseList.size() != 0) {
			// The divider id is inserted only when both groups have rows. With 2 class rows and 3
			// course rows, the class rows come first, then the divider, then the course rows; with
			// no class rows, the course rows start without it.
			if (classList != null && classList.size() != 0) {
				itemIds.add(sectionAdapter.itemId(0));
			}
			
			courseAdapter.addItems(itemIds, courseList, section1, true);
		}
		
		// An empty id list means neither group had rows, so the empty view replaces the list;
		// otherwise the footer moves to state 2.
		if (itemIds.size() == 0) {
			showEmptyView();
		} else {
			loadingFooter.setState(2);
		}
		
		adapter.notifyDataSetChanged();
	}

	/********************************************
	 ** ApiCallback
	 *************************************** */

	@Override
	public void onLoadMore(int requestCode) {
		// Only the footer's initial-state request triggers a reload.
		if (requestCode == INITIAL_STATE) {
			loadData();
		}
	}
	/********************************************
	 ** RequestListener
	 *************************************** */

	@Override
	public boolean onResponse(String apiname, ResponseData responseData) {
		// Loading and the pull-refresh state are cleared before parsing, so they end even when the
		// data turns out null.
		hideLoading();
		setRefreshState(false, listView);
		
		switch (responseData.requestId) {
		case 0:
			// Parsed from the res → buyRecordList path. A null result leaves the lists, the rows
			// and the footer unchanged.
			BuyRecordListResp data = responseData.getObject(BuyRecordListResp.class, new String[]{"res", "buyRecordList"});
			if (data != null) {

				this.classList = data.classList;
				this.courseList = data.courseList;
				
				bindData();
			}
			break;

		default:
			break;
		}
		
		return false;
	}

	@Override
	public void onRequestError(int errorId, int errortype, String errorMessage, Throwable e) {
		hideLoading();
		setRefreshState(false, listView);
		// The footer goes back to the initial state, so its load-more callback can retry.
		loadingFooter.setState(0);
		// The error layer is shown only when no rows are displayed.
		showNetworkError(adapter.getItems().isEmpty());
	}

	/**
	 * Passing false does nothing and does not hide an existing error layer; loadData and
	 * showEmptyView do the hiding.
	 */
	private void showNetworkError(boolean hasNetworkError) {
		if (hasNetworkError) {
			if (emptyView != null) {
				emptyView.setVisibility(View.GONE);
			}
			
			if (networkErrorView == null) {
				// Inflated once, placed below the title bar (RlTitle) and made to fill the rest;
				// this cast requires rootView to be a RelativeLayout. Later calls only make it
				// visible again.
				networkErrorView = View.inflate(rootView.getContext(), R.layout.common_network_error, null);
				
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				layoutParams.addRule(RelativeLayout.BELOW, R.id.RlTitle);
				
				((RelativeLayout) rootView).addView(networkErrorView, layoutParams);
			}else {
				networkErrorView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * 展示当用户没有购买班课时，要展示的空布局
	 */
	private void showEmptyView() {
		if (networkErrorView != null) {
			networkErrorView.setVisibility(View.GONE);
		}
		
		// Inflated and added once; later calls reuse it.
		if (emptyView == null) {
			// The layout is inflated with rootView's layout params and then added to rootView.
			emptyView = LayoutInflater.from(getContext()).inflate(R.layout.frag_buy_record_empty_list, 
					(ViewGroup) rootView, false);
			((ViewGroup) rootView).addView(emptyView);
		}
		
		TextView tvErrorMsg = (TextView) findView(R.id.mTvNetError);
		TextView tvGoBuy = (TextView) findView(R.id.mTvGoBuy);
		
		// Clears the retry listener on the error area inside the empty view, so tapping it no
		// longer reloads.
		ViewHelper.setClickListener(emptyView, R.id.mRlNetError, (View.OnClickListener) null);
		
		tvErrorMsg.setText("暂无课程，去购买新课程吧~");
		tvGoBuy.setVisibility(View.VISIBLE);
		// This fragment handles the tap in onClick under mTvGoBuy.
		tvGoBuy.setOnClickListener(this);
		
		// The list is hidden while the empty view shows.
		listView.setVisibility(View.GONE);
	}



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left://返回 
			Analytics.onEvent(STAT_PAGE_KEY, "返回");
			close(true);
			break;
			
		case R.id.mTvGoBuy:
			Analytics.onEvent(STAT_PAGE_KEY, "现在就去");
			// The goods list is pushed with request code 2.
			pushFragment(new GoodsListFragment(), 2);
			break;
			
		// A retry goes through loadData, which repeats the network check.
		case R.id.mRlNetError://现展现异常页面，点击再次重试，刷新
			loadData();
			break;
			
		default:
			super.onClick(v);
			break;
		}
	}
}

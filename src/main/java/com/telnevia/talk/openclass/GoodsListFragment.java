/*
 * Shows a pull-to-refresh list of series courses fetched from the server, with an error or empty
 * view in its place when needed. onCreateView builds everything once and starts the first load;
 * loadGoods sends the request, and onResponse or onRequestError clears the refresh state. A
 * successful response replaces goodsList and rebuilds the list through refreshAdapter.
 * showErrorView lazily adds overlay views to the root layout, and tapping the network error view
 * retries the load.
 */
package com.telnevia.talk.openclass;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import app.drawable.BarDrawable;
import app.frame.Analytics;
import app.frame.ClickGuard;
import app.frame.Closeables;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.openclass.GoodsListBean;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.talk51.afast.view.pulltorefresh.PullToRefreshBase;
import com.talk51.afast.view.pulltorefresh.PullToRefreshListView;
import app.adapter.DividerAdapter;
import app.adapter.ListCoordinator;

import java.util.ArrayList;

public class GoodsListFragment extends BaseTitleFragment implements ParamKeys, RequestBuilder.RequestListener2, ApiCallback, Closeables {
    // 全部系列课程
    private final static String STAT_TAG = "tj_goodslist";
    private final static int REQUEST_GOODS_CODE = 2039;
    public final static int REQUEST_GOODS_LIST_CODE = 7700;

    private ClickGuard clickFilter;

    private PullToRefreshListView listView;
    private View networkErrorView;
    private View emptyView;

    private ListCoordinator adapter;
    private RecommendAdapter goodsRenderer;
    private DividerAdapter dividerAdapter;
    private ArrayList<GoodsListBean> goodsList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // rootView is kept across view recreation, so the list, adapters and first request are set
        // up only the first time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_base_list, container, false);
            listView = (PullToRefreshListView) rootView.findViewById(R.id.mLv);
            clickFilter = new ClickGuard();
            initTitles();
            setupRefreshList(listView);
            initListView();
            loadGoods();
        }
        return rootView;
    }

    /**
     * 绑定headView
     */
    private void initTitles() {
        setTitles("返回", "系统班", null);
        setPageName("全部系列课程");
        Analytics.onEvent(STAT_TAG, "进入");
        setRefreshState(false, null);
    }

    private void initListView() {
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.setScrollingWhileRefreshingEnabled(true);
        listView.getRefreshableView().setDivider(null);

        // The coordinator combines the two adapters registered below into the one adapter the list
        // view sees.
        adapter = new ListCoordinator();

        goodsRenderer = new RecommendAdapter(this, STAT_TAG, false, false, false);
        dividerAdapter = new DividerAdapter();
        // A single divider bar is built with sizes converted from dp and stored as the divider
        // adapter's only item.
        BarDrawable dividerDrawable = new BarDrawable.EdgeBarDrawable().setBands(0xFFF2F2F2, AppHolder.dpToPx(0.5f), AppHolder.dpToPx(0.5f)).configure(0xFFCCCDCF, AppHolder.dpToPx(10.0f));
        dividerAdapter.addItem(dividerDrawable);

        adapter.addAdapter(dividerAdapter);
        adapter.addAdapter(goodsRenderer);

        listView.setAdapter(adapter);
    }

    /**
     * 加载系列课程
     */
    private void loadGoods() {
        // While a load is already running, a second call does nothing.
        if (!isLoading()) {
            setRefreshState(true, listView);
            RequestBuilder rb = new RequestBuilder();
            rb.addParam("isWechat", Analytics.isWechatInstalled(AppHolder.context) ? 1 : 0);
            // The result comes back to onResponse tagged with REQUEST_GOODS_CODE, and failures go
            // to onRequestError.
            rb.setRequestId(REQUEST_GOODS_CODE).setUrl(ApiUrls.getGoodsListUrl).setListener(this).send(this);
        }
    }

    private void refreshAdapter(){
        // The id list is rebuilt from scratch on every response, so the rows reflect only the
        // latest goodsList.
        adapter.clear();

        // The goods renderer appends its ids to the list returned here, together with the id of
        // the divider item.
        ArrayList<Long> headers = adapter.getItems();

        if(goodsList != null){
            goodsRenderer.addItems(headers, goodsList, Long.valueOf(dividerAdapter.itemId(0)), true);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onResponse(String url, ResponseData rd) {
        hideLoading();
        setRefreshState(false, listView);
        switch (rd.requestId) {
            case REQUEST_GOODS_CODE: {
                // The list is read from res.goodsList in the response, and it replaces the old
                // contents instead of being merged with them.
                ArrayList<GoodsListBean> tempList = rd.getList(GoodsListBean.class,"res", "goodsList");
                goodsList.clear();
                goodsList.addAll(tempList);
                setRefreshState(false, listView);

                // An empty result shows the empty view; refreshAdapter still runs, so old rows are
                // cleared.
                if (goodsList.size() == 0) {
                    showErrorView(false);
                }
                refreshAdapter();
                break;
            }
        }
        return false;
    }

    @Override
    public void onLoadMore(int newState) {
        // Only state 0 triggers a reload, and other states are ignored.
        if(newState == 0){
            loadGoods();
        }
    }

    @Override
    public void onRequestError(int requestCode, int code, String what,
                               Throwable e) {
        hideLoading();
        setRefreshState(false, listView);
        // The network error view appears only when nothing has been loaded yet, so rows from an
        // earlier success stay visible after a failed refresh.
        if (goodsList.isEmpty()) {
            showErrorView(true);
        }
    }

    /**
     * Both modes use the same common_network_error layout: the flag picks which cached view to
     * reuse or fill, and the other one is hidden. The first call for a mode inflates the layout
     * and adds it below the title bar, which needs the root view to be a RelativeLayout.
     */
    private void showErrorView(boolean isNetworkError) {
        View errorView = null;
        if (isNetworkError) {
            errorView = networkErrorView;
        } else {
            errorView = emptyView;
        }

        if (errorView == null) {
            errorView = View.inflate(rootView.getContext(), R.layout.common_network_error, null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.BELOW, R.id.RlTitle);
            ((RelativeLayout) rootView).addView(errorView, params);
        } else {
            errorView.setVisibility(View.VISIBLE);
        }

        if (isNetworkError) {
            networkErrorView = errorView;
            if (emptyView != null)
                emptyView.setVisibility(View.GONE);
        } else {
            // The empty view is not clickable, shows a no-courses message with an image above it,
            // and hides the list itself.
            emptyView = errorView;
            if (networkErrorView != null)
                networkErrorView.setVisibility(View.GONE);
            errorView.setClickable(false);
            TextView today = (TextView) errorView.findViewById(R.id.mTvNetError);

            Drawable drawable = getResources().getDrawable(R.drawable.bg_lesson_null);
            if (drawable != null) {
                today.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                today.setCompoundDrawablePadding(AppHolder.dpToPx(30.0f));
            }

            today.setText("暂时没有系列课程");
            listView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks that ClickGuard reports as fast are dropped before any handling.
        if (clickFilter.isFastClick())
            return;

        switch (v.getId()) {
            case R.id.left:
                Analytics.onEvent(STAT_TAG, "返回");
                close(true);
                break;
            case R.id.mRlNetError: {
                // Retry applies only once the network error view exists; it starts a new load and
                // then hides that view.
                if (networkErrorView != null) {
                    setRefreshState(false, null);
                    loadGoods();
                    networkErrorView.setVisibility(View.GONE);
                }
                break;
            }
            default:
                super.onClick(v);
        }
    }

}

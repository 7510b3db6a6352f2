/*
 * Shows the user's coin exchange records as a paged list, under a header that shows current and
 * total gold, and fetches them from the coin expense endpoint one page at a time. onCreateView
 * builds the view once and calls reload, which attaches the header, the adapter and the pull
 * settings and then requests page 1. onResponse merges each page into the shared expenses list,
 * which the inner adapter reads directly, and stores totalPages. Pulling down resets page to 1,
 * while pulling up advances page until it passes totalPages. A failed request steps page back so
 * that the next pull-up asks for the same page again.
 */
package com.telnevia.talk.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.bean.acc.CoinExpenseBean;
import com.telnevia.talk.bean.acc.CoinExpenseListBeanRep;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.home2.BaseWebFragment;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.util.DateFormatter;
import com.talk51.afast.utils.ViewHolder;
import com.talk51.afast.view.pulltorefresh.PullToRefreshBase;
import com.talk51.afast.view.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;

/**
 * 金币兑换记录
 */
public class CoinExpenseFragment extends BaseTitleFragment implements RequestBuilder.RequestListener2, ApiCallback, PullToRefreshBase.OnRefreshListener2<ListView> {


    public static final int REQ_LIST = 3700;
    /**
     * Message types sent through sendMessage and handled in onEvent: one ends the refresh
     * indicator when no pages are left, the other rescales the header to the screen width.
     */
    private static final int MSG_STOP_REFRESH = 3701;
    private static final int MSG_HEADER_LAYOUT = 3702;
    private PullToRefreshListView listView;
    private CoinExpenseAdapter adapter;
    /**
     * Page number counted from 1; onPullUpToRefresh raises it before requesting, and
     * onRequestError lowers it again.
     */
    private int page;
    /**
     * Page count from the latest response; it is 0 until the first response arrives, so a pull-up
     * before then only stops the indicator.
     */
    private int totalPages;
    private TextView emptyText;
    /**
     * Records from every loaded page; cleared only when a page-1 response arrives, and read
     * directly by CoinExpenseAdapter.
     */
    private ArrayList<CoinExpenseBean> expenses = new ArrayList<CoinExpenseBean>();
    private TextView coinText;
    private TextView totalCoinText;
    private DateFormatter dateFormatter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // rootView survives view recreation, so the setup and the first request run only once per
        // fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_acc_coinexpense, null);
            setTitles("返回", "金币兑换记录", null);
            setLeftIcon(R.drawable.icon_mall2);
            listView = (PullToRefreshListView) findView(R.id.mListMsg);
            emptyText = (TextView) findView(R.id.mTvExpenNull);
            listView.setOnRefreshListener(this);
            // Must run after listView is found, because the header, the adapter and the pull
            // settings are all applied to it.
            reload();
            setPageName("金币兑换记录页面");
        }

        return rootView;
    }

    /**
     * dateFormatter must exist before the adapter's getView runs; page is set to 1 so that
     * onResponse clears any old records instead of appending to them.
     */
    private void reload() {
        addHeader();
        setupAdapter();
        setupPullToRefresh();
        dateFormatter = new DateFormatter();
        page = 1;
        adapter.notifyDataSetChanged();
        requestPage();
    }

    private void addHeader() {
        View header = View.inflate(getActivity(), R.layout.item_coin_head, null);
        coinText = (TextView) header.findViewById(R.id.mTvCoin);
        totalCoinText = (TextView) header.findViewById(R.id.mTvTotalCoin);
        // Hands the header to onEvent as MSG_HEADER_LAYOUT so that its llAll child is resized
        // there to the screen width.
        sendMessage(MSG_HEADER_LAYOUT, 0, header, 0);
        listView.getRefreshableView().addHeaderView(header);
    }

    private void requestPage() {
        showLoading(true);
        RequestBuilder request = new RequestBuilder().setListener(this);
        // The server returns one page; page 1 replaces the list in onResponse and later pages are
        // appended.
        request.addParam("page", page);
        request.setUrl(ApiUrls.coinExpenseUrl)
                .send(this);
    }

    /**
     * 请求成功的回调
     *
     * @param tag  请求的标签
     * @param data 回调的数据
     */
    @Override
    public boolean onResponse(String tag, ResponseData data) {
        // Parses the object found under the "res" key of the response.
        CoinExpenseListBeanRep coinExpense = data
                .getObject(CoinExpenseListBeanRep.class, new String[]{"res"});
        // Only a page-1 response discards earlier records; after pulling up to page 3, the records
        // of pages 1 to 3 are all kept.
        if (page == 1) {
            expenses.clear();
        }
        expenses.addAll(coinExpense.getCoinExpense());
        adapter.notifyDataSetChanged();
        // Refreshed on every response; onPullUpToRefresh compares against it.
        totalPages = coinExpense.getTotp();
        // 是否有数据
        if (expenses.size() == 0) {
            // The empty text replaces the list and the header values are left as they were.
            showEmptyView();
        } else {
            coinText.setText(String.valueOf(coinExpense.getCurGold()));
            totalCoinText.setText(String.valueOf(coinExpense.getTotalGold()));
        }
        // Ends the indicator started by either pull direction.
        listView.onRefreshComplete();
        hideLoading();
        return true;
    }

    /**
     * 请求失败的回调
     *
     * @param errno 错误代码
     * @param msg   错误信息
     * @param e     异常
     */
    @Override
    public void onRequestError(int type, int errno, String msg, Throwable e) {
        // Undoes the increment made by onPullUpToRefresh so the failed page is requested again;
        // page never goes below 1.
        if (page > 1) {
            page -= 1;
        }
        listView.onRefreshComplete();
        hideLoading();
        showToast(ResponseData.errorMessage(errno, msg, "查询失败"));
    }

    private void setupPullToRefresh() {
        // BOTH allows pulling down to reload and pulling up to fetch the next page; the labels
        // below apply to the pull-from-end indicator.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
        listView.setScrollingWhileRefreshingEnabled(true);
    }

    private void setupAdapter() {
        adapter = new CoinExpenseAdapter();
        listView.setAdapter(adapter);
        ListView list = listView.getRefreshableView();
        listView.setAdapter(adapter);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        page = 1;
        hideEmptyView();
        requestPage();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Page is advanced before the check; with totalPages 3, a pull-up from page 2 requests
        // page 3, and the next pull-up makes page 4, which only stops the indicator.
        page += 1;
        if (page <= totalPages) {
            hideEmptyView();
            requestPage();
        } else {
            // The 500 ms delay keeps the indicator visible briefly before onEvent completes it.
            sendMessage(MSG_STOP_REFRESH, 0, null, 500);
        }
    }

    /**
     * Has no list of its own; it reads the fragment's expenses list, and every row reports item id
     * 0.
     */
    public class CoinExpenseAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getExpense(position);
        }

        @Override
        public int getCount() {
            return expenses.size();
        }

        public CoinExpenseBean getExpense(int position) {
            return expenses.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when no recycled view is passed in; the child views are then
            // looked up by id through ViewHolder.get.
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.item_acc_coin_expense, null);
            }
            TextView mTvDesc = (TextView) ViewHolder.get(convertView, R.id.mTvDesc);
            TextView mTvDate = (TextView) ViewHolder.get(convertView, R.id.mTvDate);
            TextView mTvExt = (TextView) ViewHolder.get(convertView, R.id.mTvExt);
            TextView mTvGold = (TextView) ViewHolder.get(convertView, R.id.mTvGold);
            CoinExpenseBean coinExpense = CoinExpenseFragment.this.expenses.get(position);
            // 展示消费的时间
            dateFormatter.setRelativeTime(mTvDate, coinExpense.addTime);
            mTvDesc.setText(coinExpense == null ? "" : coinExpense.description);
            mTvExt.setText(coinExpense == null ? "" : coinExpense.descExt);
            mTvGold.setText(coinExpense.gold + "  金币 ");
            return convertView;
        }
    }

    /**
     * The empty text and the list are toggled together, so exactly one of them is visible.
     */
    private void hideEmptyView() {
        emptyText.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    private void showEmptyView() {
        emptyText.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The right title button opens the coin shop URL in a BaseWebFragment.
            case R.id.right:
                pushFragment(
                        BaseWebFragment.newInstance(
                                "金币兑换",
                                RequestBuilder
                                        .buildUrl(ApiUrls.goShopUrl), 5),
                        2);
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    @Override
    public void onEvent(int type, int flag, Object data) {
        switch (type) {
            case MSG_STOP_REFRESH:
                listView.onRefreshComplete();
                break;
            case MSG_HEADER_LAYOUT:
                LinearLayout llAll = (LinearLayout) ((View) data).findViewById(R.id.llAll);
                RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) llAll.getLayoutParams();
                // Scales llAll to the screen width and keeps its aspect ratio: a 720x300 layout on
                // a 1080-wide screen becomes 1080x450, since 300*1080/720 = 450; multiplying
                // before dividing keeps the integer result exact.
                if (linearParams.width != AppHolder.screenWidth) {
                    linearParams.height = linearParams.height * AppHolder.screenWidth / linearParams.width;
                    linearParams.width = AppHolder.screenWidth;
                    llAll.setLayoutParams(linearParams);
                }
                break;
            default:
                super.onEvent(type, flag, data);
                break;
        }
    }
}

/*
 * Lists the products that can be bought and starts a purchase. loadProducts requests the list, and
 * onResponse stores isBinding and the products before showProducts fills a ListCoordinator made of
 * a divider adapter followed by the product adapter. A product click opens the pay web page if the
 * account is already bound. Otherwise it opens BindMobileFragment and registers event 8701, whose
 * arrival marks the account bound and continues to the pay page. The network-error and empty
 * overlays are inflated once, added over rootView and then only shown or hidden.
 */
package com.telnevia.talk.openclass;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.drawable.BarDrawable;
import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.Closeables;
import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.openclass.TalkProductBean;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.talk51.afast.view.RecycleImageView;
import com.talk51.afast.view.pulltorefresh.PullToRefreshListView;
import app.adapter.DividerAdapter;
import app.adapter.ListCoordinator;

import java.util.ArrayList;

/**
 * 购买列表
 */
public class TalkProductListFragment extends BaseTitleFragment implements View.OnClickListener, ParamKeys, RequestBuilder.RequestListener2, ApiCallback {
    
    private PullToRefreshListView listView;
    private ListCoordinator adapter;
    private DividerAdapter dividerDecoration;
    private TalkProductAdapter productAdapter;
    private ArrayList<TalkProductBean> productList;
    private RecycleImageView zoomImageView;
    /**
     * Set by each row click; openBuyPage reads its buyUrl, so a click has to happen before a
     * purchase can open.
     */
    private TalkProductBean selectedProduct;
    private View networkErrorView;
    private View emptyView;
    private TextView footerTip;
    /**
     * Comes from res.isBinding in each response and is set to true when event 8701 arrives.
     */
    private boolean isBinding;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_base_list, container, false);
            setLeftText("次卡套餐列表");
            setTitles("返回", "全部套餐", "");
            setLeftIcon(R.drawable.icon_hide);
            listView = (PullToRefreshListView) findView(R.id.mLv);
            listView.getRefreshableView().setDivider(null);
            setupRefreshList(listView);
            // Ensures the footer tip is added only once.
            if(footerTip == null){
                footerTip = new TextView(listView.getContext());
                footerTip.setGravity(Gravity.CENTER);
                footerTip.setText("次卡用于预约外教上课，1次卡=1课时");
                footerTip.setTextColor(0xff9e9e9e);
                footerTip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                // The top padding is 50 raw pixels, not dp.
                footerTip.setPadding(0, 50, 0, 0);
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                footerTip.setLayoutParams(layoutParams);
                listView.getRefreshableView().addFooterView(footerTip);
            }
            adapter = new ListCoordinator();
            dividerDecoration = new DividerAdapter();
            // Divider drawable made from white edge settings at 12dp and a 0.5dp line in
            // 0xffcccdcf.
            BarDrawable barDrawable = new BarDrawable.SideBarDrawable().setEdges(Color.WHITE, AppHolder.dpToPx(12.0f), 0)
                    .configure(0xffcccdcf, AppHolder.dpToPx(0.5f));
            dividerDecoration.addItem(barDrawable);
            // The fragment is passed as the host, so row clicks come back to onClick here.
            productAdapter = new TalkProductAdapter(this);
            // 添加适配器
            adapter.addAdapter(dividerDecoration);
            adapter.addAdapter(productAdapter);
            // 为列表设置适配器
            listView.setAdapter(adapter);
            loadProducts();
        }
        return rootView;
    }
    
    @Override
    public void onLoadMore(int whichView) {
        // Only whichView 0 reloads; 1 is handled as a no-op.
        switch (whichView) {
        case 0:
            loadProducts();
            break;
        case 1:
            break;
        }
    }
    
    private void loadProducts() {
        // Shows loading and sends the request with isWechat set to 1 or 0. The footer tip stays
        // hidden until showProducts runs.
        showLoading(true);
        new RequestBuilder().setRequestId(ACTION_FETCH_PROUDCT_LIST)
        .setUrl(ApiUrls.getProductListUrl)
        .addParam("isWechat", Analytics.isWechatInstalled(AppHolder.context) ? 1 : 0)
        .setListener(this)
        .send(this);
        footerTip.setVisibility(View.INVISIBLE);
    }
    
    private void showProducts() {
        footerTip.setVisibility(View.VISIBLE);
        // The coordinator is cleared and refilled. addItems appends product coordinates to its
        // list, using the divider's item id 0.
        adapter.clear();
        ArrayList<Long> coordinates = adapter.getItems();
        if (productList != null && !productList.isEmpty()) {
            Long rpp = dividerDecoration.itemId(0);
            productAdapter.addItems(coordinates, productList, rpp, true);
        }
        // A null or empty product list leaves no rows, and then the empty overlay replaces the
        // list.
        if (coordinates.isEmpty()) {
            showEmpty();
        } else {
            listView.setVisibility(View.VISIBLE);
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
        }
        adapter.notifyDataSetChanged();
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.fl_root:
            // Both dialogs use DEFAULT_DIALOG_ID, so this dismisses the zoom dialog.
            dismissDialog(DEFAULT_DIALOG_ID);
            break;
        case R.id.ll_item_talk_product:
            // The bean comes from the key_bean tag set in TalkProductAdapter.
            selectedProduct = (TalkProductBean) v.getTag(R.id.key_bean);
            if (isBinding) {
                openBuyPage();
            } else {
                // The bind screen opens with key_view_type 1. Registering 8701 lets onEvent
                // continue to the pay page once binding is reported.
                new ActivityHost.ActivityLauncher(this, new BindMobileFragment())
                .put("key_view_type", 1)
                .start();
                registerEvent(8701);
            }
            break;
        case R.id.mRlNetError:
            // Retry hides the error overlay and reloads.
            networkErrorView.setVisibility(View.GONE);
            loadProducts();
            break;
        case R.id.right:
            showZoomDialog();
            break;
        default:
            super.onClick(v);
            break;
        }
    }
    
    private void openBuyPage() {
        // Opens the pay web page with the selected product's buyUrl as "data", the title "购买" and
        // type 3.
        new ActivityHost.ActivityLauncher(this, new PayWebFragment())
        .put("data", selectedProduct.buyUrl)
        .put("title", "购买")
        .put("type", 3)
        .start();
    }
    
    @Override
    public void onEvent(int tag, int actionType, Object data) {
        switch (tag) {
        case 8701:
            // Marks the account bound so later clicks skip binding, then opens the pay page for
            // the product clicked earlier.
            isBinding = true;
            openBuyPage();
            break;
        default:
            // Other events go to the base fragment.
            super.onEvent(tag, actionType, data);
            break;
        }
    }
    
    private void showZoomDialog() {
        if (zoomImageView == null) {
            zoomImageView = new RecycleImageView(rootView.getContext());
            zoomImageView.setImageResource(R.drawable.dialog_talk_intro);
        }
        showDialog(DEFAULT_DIALOG_ID, zoomImageView, true, R.style.MyDialog);
    }
    
    @Override
    public boolean onResponse(String taskId, ResponseData response) {
        hideLoading();
        // Ends the pull-to-refresh state along with the loading indicator.
        setRefreshState(false, listView);
        switch (response.requestId) {
        case ACTION_FETCH_PROUDCT_LIST:
            // isBinding is false when the field is missing.
            isBinding = response.getBoolean(false, new String[]{"res", "isBinding"});
            productList = response.getList(TalkProductBean.class , "res" ,"productList");
            showProducts();
            break;
        }
        return false;
    }
    
    @Override
    public void onRequestError(int action, int msgCode, String taskId, Throwable e) {
        hideLoading();
        switch (action) {
        // A failed list fetch shows the network-error overlay.
        case ACTION_FETCH_PROUDCT_LIST:
            showNetError();
            break;
        }
    }
    
    private void showNetError() {
        // The overlay is inflated only once and added to rootView with full-size RelativeLayout
        // params, so rootView must be a ViewGroup. Later calls just make it visible again. Its
        // retry area sends clicks to onClick.
        if (networkErrorView == null) {
            networkErrorView = LayoutInflater.from(rootView.getContext()).inflate(
                    R.layout.common_network_error, (ViewGroup) rootView, false);
            Closeables.ViewHelper.setClickListener(networkErrorView, R.id.mRlNetError, this);
            ((ViewGroup) rootView).addView(networkErrorView, new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            networkErrorView.setVisibility(View.VISIBLE);
        }
        listView.setVisibility(View.GONE);
    }
    
    private void showEmpty() {
        if (emptyView == null) {
            // The empty overlay reuses the network-error layout with new text and icon. Its click
            // listener is null, so tapping it does not reload.
            emptyView = LayoutInflater.from(rootView.getContext()).inflate(
                    R.layout.common_network_error, (ViewGroup) rootView, false);
            TextView tips = (TextView) emptyView.findViewById(R.id.mTvNetError);
            tips.setText("暂时没有可用次卡套餐");
            tips.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bg_lesson_null, 0, 0);
            tips.setCompoundDrawablePadding(AppHolder.dpToPx(30.0f));
            Closeables.ViewHelper.setClickListener(emptyView, R.id.mRlNetError, (View.OnClickListener) null);
            ((ViewGroup) rootView).addView(emptyView, new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
        // The error overlay is hidden so only the empty overlay shows.
        if (networkErrorView != null) {
            networkErrorView.setVisibility(View.GONE);
        }
        listView.setVisibility(View.GONE);
    }
    
    /**
     * Request id that onResponse and onRequestError switch on.
     */
    private static final int ACTION_FETCH_PROUDCT_LIST = 0;
    private static final int DEFAULT_DIALOG_ID = 0;
    
}

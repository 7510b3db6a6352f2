/*
 * Shows the classes a teacher has published, fetched in one request for the teacher uid passed as
 * the "data" argument. A ListCoordinator combines a divider adapter, a goods adapter and a course
 * adapter into one list, and refreshList rebuilds the coordinator's id list from goodsList and
 * classList after each response. When the result is empty, or the network check or the request
 * fails, an overlay view is inflated once into rootView and the list is hidden. onLoadMore with
 * direction 0 and a tap on the network error view both call loadData again.
 */
package com.telnevia.talk.profile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.openclass.ClassInfoBean;
import com.telnevia.talk.bean.openclass.GoodsListBean;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.openclass.HomeClassAdapter;
import com.telnevia.talk.openclass.RecommendAdapter;
import com.talk51.afast.utils.NetUtil;
import com.talk51.afast.view.pulltorefresh.ILoadingLayout;
import com.talk51.afast.view.pulltorefresh.PullToRefreshBase;
import com.talk51.afast.view.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;

import app.adapter.DividerAdapter;
import app.adapter.ListCoordinator;
import app.drawable.BarDrawable;
import app.frame.Analytics;
import app.frame.list.LoadMoreHelper;
import app.frame.Closeables.ViewHelper;

/**
 * 老师发布的课程
 *
 */
public class OpenClassFragment extends BaseTitleFragment implements ParamKeys,
RequestBuilder.RequestListener, RequestBuilder.RequestCallback, ApiCallback {
    /**
     * TYPE_CLASS_LIST tags the request sent in loadData and selects the branch taken in
     * onResponse.
     */
    public static final int TYPE_LESSON_LIST = 4600;
    public static final int TYPE_CLASS_LIST = 4601;
    private PullToRefreshListView listView;
    private ListCoordinator adapter;      // 适配器
    private DividerAdapter headerAdapter;
    private RecommendAdapter goodsAdapter;
    private HomeClassAdapter courseAdapter;
    private View noLessonView;          // 无课程显示页
    private View netErrorView;          // 网络错误显示页
    /**
     * Passed to both item adapters as their cache key.
     */
    private static final String cacheKey = "tj_openclass";
    private LoadMoreHelper loadingMore;                     // 加载更多
    /**
     * Read from the "data" argument and sent as teaUid.
     */
    private String teacherUid;
    private Context context;
    /**
     * Replaced with new lists by each response; refreshList checks them for null as well as for
     * empty.
     */
    private ArrayList<GoodsListBean> goodsList = new ArrayList<GoodsListBean>();
    private ArrayList<ClassInfoBean> classList = new ArrayList<ClassInfoBean>();


    /**
     * 视图的创建
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // rootView survives view recreation, so the adapters are built and the request is sent
        // only once per instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_base_list, container,
                    false);
            setTitles("返回", "发布的班课", null);
            // initAdapters runs first because it finds listView and sets the adapter, and
            // loadData's response needs both.
            initAdapters();
            loadArguments();
        }
        return rootView;
    }

    private void initAdapters() {
        adapter = new ListCoordinator();  //适配器
        goodsAdapter = new RecommendAdapter(this, cacheKey, false, false, false);
        courseAdapter = new HomeClassAdapter(this, cacheKey, true, false);
        //添加头部
        headerAdapter = new DividerAdapter();
        // Header item 0 is the edge bar that refreshList uses as the separator id; item 1 is a
        // side bar.
        headerAdapter.addItem(new BarDrawable.EdgeBarDrawable().setBands(-855310, 1, 1)
                .configure(-3355185, AppHolder.dpToPx(10.0F)));
        headerAdapter.addItem(new BarDrawable.SideBarDrawable().setEdges(-1, AppHolder.dpToPx(12.0F), 0)
                .configure(-3355185, 1));
        adapter.addAdapter(headerAdapter);
        adapter.addAdapter(goodsAdapter);
        adapter.addAdapter(courseAdapter);
        setupPullToRefresh();
        listView.setAdapter(adapter);
    }

    private void loadArguments() {
        context = this.getContext();
        Bundle bundle = getArguments();
        // With no arguments no request is made and the list stays blank.
        if (bundle != null) {
            teacherUid = bundle.getString("data");
            loadData();       // 加载数据
        }

    }

    /**
     * 加载数据
     */
    public void loadData() {
        // With no network, the error overlay is shown and no request is sent.
        if (!NetUtil.checkNet(context)) {
            showNetError();
        } else {
            new RequestBuilder()
                    .setListener(this)
                    .setRequestId(TYPE_CLASS_LIST)
                    .setUrl(ApiUrls.getTeacherCourseUrl)
                    .addParam("isWechat", Analytics.isWechatInstalled(AppHolder.context) ? 1 : 0)
                    .addParam("teaUid", teacherUid)
                    .send(this);
        }
    }

    /**
     * 设置下拉刷新
     *
     */
    private void setupPullToRefresh() {
        listView = (PullToRefreshListView) findView(R.id.mLv);
        // The ListView's own dividers are removed; separators come from headerAdapter rows
        // instead.
        listView.getRefreshableView().setDivider(null);
        setupRefreshList(listView);  // 刷新应用的控件
        // 设置加载更多
        loadingMore = new LoadMoreHelper();
        // The load-more footer uses the item_next_page_loading layout and reports through
        // onLoadMore.
        loadingMore.attach(listView.getRefreshableView(), R.layout.item_next_page_loading);
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        ILoadingLayout startLabels = listView.getLoadingLayoutProxy(false, true);
        startLabels.setPullLabel("上拉加载...");
        startLabels.setRefreshingLabel("正在加载...");
        startLabels.setReleaseLabel("松开加载更多...");
        listView.setScrollingWhileRefreshingEnabled(true);
    }

    @Override
    public void onLoadMore(int dir) {
        // Only direction 0 triggers a reload; any other direction is ignored.
        if (dir == 0) {
            loadData();
        }
    }

    /**
     * 按数据重建列表
     */
    private void refreshList() {
        // Clearing and refilling this id list is what changes the visible rows; each id is made
        // from an adapter and an item index.
        ArrayList<Long> indexList = adapter.getItems();
        indexList.clear();
        if (goodsList != null && goodsList.size() != 0) {
            // goodsAdapter appends the ids of its rows, given the id of divider item 0.
            goodsAdapter.addItems(indexList, goodsList, headerAdapter.itemId(0), true);
        }
        if (classList != null && classList.size() != 0) {
            if (goodsList != null && goodsList.size() != 0) {
                // A divider row is inserted between the goods rows and the course rows only when
                // both lists have items.
                indexList.add(headerAdapter.itemId(0));
            }
            courseAdapter.addItems(indexList, classList, headerAdapter.itemId(0));
            indexList.remove(indexList.size() - 1);
        }
        // An empty id list shows the no-class overlay; otherwise the list is shown and both
        // overlays are hidden.
        if (indexList.size() == 0) {
            showEmptyView();
        } else {
            listView.setVisibility(View.VISIBLE);
            if (noLessonView != null) {
                noLessonView.setVisibility(View.GONE);
            }
            if (netErrorView != null) {
                netErrorView.setVisibility(View.GONE);
            }
        }
        adapter.notifyDataSetChanged();   //通知更新
    }

    /**
     * 消息事件的处理
     */
    @Override
    public void onEvent(int type, int flag, Object data) {
        switch (type) {
            // flag 1 marks the goods item named by data as bought, and flags 2 and 3 mark the
            // course as appointed; the list is redrawn only when the adapter reports a match.
            case 8001:
                if (flag == 1) {
                    if (goodsAdapter.markBought((String) data)) {
                        adapter.notifyDataSetChanged();
                        break;
                    }
                } else {
                    if (flag == 2 || flag == 3) {
                        if (courseAdapter.markAppointed((String) data)) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                super.onEvent(type, flag, data);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The retry tap on the network error overlay hides it, shows the loading view and
            // requests again.
            case R.id.mRlNetError:
                if(netErrorView != null) {
                    netErrorView.setVisibility(View.GONE);
                }
                showLoading(true);
                loadData();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * 请求成功的回调
     *
     * @param tag  请求的标签
     * @param data 回调的数据
     */
    @Override
    public boolean onResponse(String tag, ResponseData data) {
        // Both callbacks end the refresh indicator and the loading view before anything else.
        setRefreshState(false, listView);
        hideLoading();
        switch (data.requestId) {
            case TYPE_CLASS_LIST: {
                // Both lists are replaced, not appended, from res.goodsList and res.courseList.
                goodsList = data.getList(GoodsListBean.class,
                        "res", "goodsList");
                classList = data.getList(ClassInfoBean.class,
                        "res", "courseList");
                refreshList();
            }
            break;
            default:
                break;
        }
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
        setRefreshState(false, listView);
        hideLoading();
        // Every request error shows the same network error overlay, whatever errno is.
        showNetError();
    }

    /**
     * 显示无课程的View
     */
    private void showEmptyView() {
        //无课程样式
        if (noLessonView == null) {
            // Inflated and added over the whole root on first use; later calls only make it
            // visible again.
            noLessonView = LayoutInflater.from(rootView.getContext()).inflate(R.layout.common_network_error,
                    (ViewGroup) rootView, false);
            TextView mTvNetError = (TextView) noLessonView.findViewById(R.id.mTvNetError);
            // Reuses the network error layout, with its text and icon replaced.
            mTvNetError.setText("暂无老师课程");
            mTvNetError.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bg_lesson_null, 0, 0);
            mTvNetError.setCompoundDrawablePadding(AppHolder.dpToPx(30.0F));
            // Clears the click listener on mRlNetError so that tapping the empty view does not
            // trigger a reload.
            ViewHelper.setClickListener(noLessonView, R.id.mRlNetError, (View.OnClickListener) null);
            ViewGroup vg = (ViewGroup) rootView;
            vg.addView(noLessonView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        } else {
            noLessonView.setVisibility(View.VISIBLE);
        }
        if (netErrorView != null) {
            netErrorView.setVisibility(View.GONE);
        }
        // INVISIBLE hides the list but keeps the space it takes up in the layout.
        listView.setVisibility(View.INVISIBLE);
    }

    /**
     * 显示网络错误的view
     */
    private void showNetError() {
        // Hides the loading view here as well, since the no-network path in loadData reaches this
        // without a request.
        hideLoading();
        if (netErrorView == null) {
            netErrorView = LayoutInflater.from(rootView.getContext()).inflate(R.layout.common_network_error,
                    (ViewGroup) rootView, false);
            ViewGroup vg = (ViewGroup) rootView;
            vg.addView(netErrorView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        } else {
            netErrorView.setVisibility(View.VISIBLE);
        }
        if (noLessonView != null) {
            noLessonView.setVisibility(View.GONE);
        }
        listView.setVisibility(View.INVISIBLE);
    }
}

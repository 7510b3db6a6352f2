/*
 * Shows open-class categories as a horizontal tab strip above a pager that holds one
 * OpenClassFragment2 page per category. The category list is first read from a PropertyCache, so
 * tabs can appear at once, and is then refreshed from the server. A successful response replaces
 * the list in place, rebuilds the views and writes the list back to the cache. Both adapters read
 * the same classTypes list, and the fragments list holds one slot per category that the pager
 * adapter fills as pages are created. Tab taps and page swipes both go through switchClassType,
 * which keeps the pager, the strip scroll and the highlighted tab in step.
 */
package com.telnevia.talk.openclass;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.activity.SentenceAct;
import com.telnevia.talk.bean.openclass.ClassTypeBean;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.core.AppCore;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.talk51.afast.utils.NetUtil;
import com.talk51.afast.utils.ToastUtils;

import java.util.ArrayList;

import app.util.PropertyCache;
import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.Closeables.ViewHelper;

public class ClassTypePagerFragment extends BaseTitleFragment implements ViewPager.OnPageChangeListener, View.OnClickListener, RequestBuilder.RequestListener2, ApiCallback {
    private static final String LOG_TAG = "ClassViewPagerFrag";
    private static final String EVENT_NAME = "tj_openclass";
    private ViewPager viewPager;
    private RecyclerView recyclerView;
    /**
     * Request id that onResponse and onRequestError match to pick out the category-list request.
     */
    private static final int CLASS_TYPE_REQUEST = 0;
    private View networkErrorView;
    private View emptyView;
    private Context context;
    private ClassTypeAdapter typeAdapter;
    private ClassPagerAdapter pagerAdapter;
    /**
     * The same list object is handed to ClassTypeAdapter, so it is changed in place with clear and
     * addAll; assigning a new list here would leave the tab strip bound to the old one.
     */
    private ArrayList<ClassTypeBean> classTypes;
    /**
     * One slot per category, null until the pager adapter creates or reattaches that page; its
     * size is the pager's page count.
     */
    private ArrayList<OpenClassFragment2> fragments;
    /**
     * Key under which the category list is stored in the PropertyCache named by LOG_TAG; it is
     * read in onCreateView and written after each successful fetch.
     */
    private static final String CACHE_KEY_TYPE = "cache_key_type";

    /**
     * Index of the selected page as last recorded by switchClassType; onPageSelected passes it as
     * the previous position.
     */
    private int currentPosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only once and reused afterwards, so the cache read and the network
        // request run once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_class_view_pager, container, false);
            context = getContext();
            PropertyCache propertyCache = new PropertyCache(AppCore.getContext(), LOG_TAG, true);
            propertyCache.load();
            ArrayList<ClassTypeBean> cacheTypes = propertyCache.getList(CACHE_KEY_TYPE, ClassTypeBean.class);
            // Falls back to an empty list when nothing is cached, so later size checks never see
            // null.
            classTypes = cacheTypes == null ? new ArrayList<>() : cacheTypes;
            fragments = new ArrayList<>();
            // initViews must run before loadClassTypes, because the error and empty views that
            // loading may show hide the pager and strip it assigns.
            initViews();
            loadClassTypes();
        }
        return rootView;
    }

    private void initViews() {
        recyclerView = (RecyclerView) findView(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setHasFixedSize(true);
        typeAdapter = new ClassTypeAdapter(classTypes);
        recyclerView.setAdapter(typeAdapter);

        viewPager = (ViewPager) findView(R.id.vp);
        viewPager.setOnPageChangeListener(this);
        pagerAdapter = new ClassPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        refreshViews();
    }

    private void loadClassTypes() {
        // When offline a toast is always shown, but the full-screen error view appears only when
        // there are no cached categories to display.
        if (!NetUtil.checkNet(context)) {
            ToastUtils.showShortToast(R.string.net_exception2);
            if (classTypes.size() == 0) {
                showNetworkError();
            }
            return;
        }
        showLoading(true);
        // isWechat is sent as 1 or 0 from Analytics.isWechatInstalled; the answer comes back to
        // onResponse or onRequestError under CLASS_TYPE_REQUEST.
        new RequestBuilder().setRequestId(CLASS_TYPE_REQUEST).setUrl(ApiUrls.getCourseTypeListUrl)
                .addParam("isWechat", Analytics.isWechatInstalled(AppHolder.context) ? 1 : 0)
                .setListener(this).send((Object) this);
    }

    private void refreshViews() {
        // Chooses between the empty view and the strip plus pager, hiding whichever overlay views
        // were created earlier.
        if (classTypes.size() == 0) {
            showEmptyView();
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.VISIBLE);
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            if (networkErrorView != null) {
                networkErrorView.setVisibility(View.GONE);
            }
        }
        // Resets the page slots to one null per category before notifying the pager, because
        // getCount reads fragments.size(); for example, three categories give three null slots,
        // which instantiateItem then refills.
        fragments.clear();
        for (int i = 0; i < classTypes.size(); i++) {
            fragments.add(null);
        }
        typeAdapter.notifyDataSetChanged();
        pagerAdapter.notifyDataSetChanged();
        hideLoading();
    }

    @Override
    public boolean onResponse(String tag, ResponseData data) {
        switch (data.requestId) {
            case CLASS_TYPE_REQUEST:
                // Categories are read from the res, cateList path of the response.
                ArrayList<ClassTypeBean> types = data.getList(ClassTypeBean.class, "res", "cateList");
                classTypes.clear();
                classTypes.addAll(types);
                refreshViews();

                // Written after refreshViews, so the next launch starts with this list before the
                // network answers.
                PropertyCache propertyCache = new PropertyCache(AppCore.getContext(), LOG_TAG, true);
                propertyCache.put(CACHE_KEY_TYPE, classTypes);
                propertyCache.save();
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onRequestError(int requestId, int type, String errorMessage, Throwable exception) {
        switch (requestId) {
            case CLASS_TYPE_REQUEST:
                hideLoading();
                // A failed fetch leaves any cached tabs on screen and shows the error view only
                // when there is nothing to show.
                if (classTypes.isEmpty()) {
                    showNetworkError();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hides the pager and strip, then shows the retry view, inflating it and adding it to the root
     * only on first use; its mRlNetError area sends taps to onClick, which reloads.
     */
    private void showNetworkError() {
        hideLoading();
        viewPager.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        if (networkErrorView == null) {
            networkErrorView = LayoutInflater.from(rootView.getContext()).inflate(R.layout.common_network_error, (ViewGroup) rootView, false);
            ViewHelper.setClickListener(networkErrorView, R.id.mRlNetError, this);
            ((ViewGroup) rootView).addView(networkErrorView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        } else {
            networkErrorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Follows the same pattern as showNetworkError but reuses the network-error layout with its
     * own text and drawable, and sets no click listener, so the empty state offers no retry.
     */
    private void showEmptyView() {
        hideLoading();
        viewPager.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        if (networkErrorView != null) {
            networkErrorView.setVisibility(View.GONE);
        }
        if (emptyView == null) {
            emptyView = LayoutInflater.from(rootView.getContext()).inflate(R.layout.common_network_error, (ViewGroup) rootView, false);
            TextView mTvNetError = (TextView) emptyView.findViewById(R.id.mTvNetError);
            mTvNetError.setText("暂无名师班课哦~");
            mTvNetError.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bg_lesson_null, 0, 0);
            mTvNetError.setCompoundDrawablePadding(AppHolder.dpToPx(30.0F));
            ((ViewGroup) rootView).addView(emptyView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mTvRight:
                Analytics.onEvent(EVENT_NAME, "我的班课");
                // Launches SentenceAct with code 8400 after logging the analytics event.
                new ActivityHost.ActivityLauncher(v.getContext(), SentenceAct.class, 8400).start();
                break;
            case R.id.mRlNetError:
                // Retry from the error view: both overlays are hidden and the request is sent
                // again; loadClassTypes shows the error view once more if still offline with an
                // empty list.
                if (networkErrorView != null) {
                    networkErrorView.setVisibility(View.GONE);
                }
                if (emptyView != null) {
                    emptyView.setVisibility(View.GONE);
                }
                loadClassTypes();
                break;
            case R.id.tv_type:
                // Each tab's TextView carries its own index as a tag, which bindItemView sets.
                int clickPosition = (int) v.getTag();
                switchClassType(viewPager.getCurrentItem(), clickPosition);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The field currentPosition here is the page that was selected before this change.
        switchClassType(currentPosition, position);
    }

    /**
     * The parameter currentPosition shadows the field and holds the previously selected index,
     * which is why the tab at that index is redrawn after the field is updated. The analytics
     * event is logged before the equality check, so tapping the already selected tab still logs
     * it.
     */
    private void switchClassType(int currentPosition, int position) {
        Analytics.onEvent(EVENT_NAME, "分类 " + classTypes.get(position).name);
        if (currentPosition == position) {
            return;
        }
        viewPager.setCurrentItem(position, true);
        // Scrolls the strip two tabs beyond the target in the direction of travel, so neighbouring
        // tabs stay in view; with five tabs, moving from 1 to 3 scrolls to min(5, 4) = 4, and
        // moving from 3 to 1 scrolls to max(-1, 0) = 0.
        if (currentPosition < position) {
            recyclerView.scrollToPosition(Math.min(position + 2, classTypes.size() - 1));
        } else {
            recyclerView.scrollToPosition(Math.max(position - 2, 0));
        }
        this.currentPosition = position;
        // Redraws the old and new tabs so bindItemView moves the highlight; bindItemView reads
        // viewPager.getCurrentItem(), which was already changed above.
        typeAdapter.notifyItemChanged(currentPosition);
        typeAdapter.notifyItemChanged(position);

        // The target page may not have been created yet, in which case its slot is still null.
        if ((fragments.get(position)) != null) {
            (fragments.get(position)).reloadIfEmpty();
        }
    }

    /**
     * Tab strip adapter bound to the fragment's classTypes list; taps on each tab go to the
     * fragment's onClick.
     */
    private class ClassTypeAdapter extends RecyclerView.Adapter<ClassTypeAdapter.ClassTypeViewHolder> {
        private ArrayList<ClassTypeBean> classTypes;

        public class ClassTypeViewHolder extends RecyclerView.ViewHolder {
            TextView typeText;
            ImageView indicatorView;

            private ClassTypeViewHolder(View itemView) {
                super(itemView);
                typeText = (TextView) itemView.findViewById(R.id.tv_type);
                indicatorView = (ImageView) itemView.findViewById(R.id.iv_indicator);
            }
        }

        public ClassTypeAdapter(ArrayList<ClassTypeBean> classTypes) {
            this.classTypes = classTypes;
        }

        @Override
        public int getItemCount() {
            return classTypes == null ? 0 : classTypes.size();
        }

        @Override
        public ClassTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ClassTypeViewHolder holder, int position) {
            bindItemView(holder, position);
        }

        public ClassTypeViewHolder createItemView(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_class_type, parent, false);
            // Only the text view is clickable, and it reports to the fragment, which reads its
            // position tag.
            view.findViewById(R.id.tv_type).setOnClickListener(ClassTypePagerFragment.this);
            return new ClassTypeViewHolder(view);
        }

        public void bindItemView(ClassTypeViewHolder holder, int position) {
            // A missing entry is left unbound, so a recycled view keeps whatever it showed before.
            if (classTypes == null || classTypes.get(position) == null) {
                return;
            }
            ClassTypeBean classType = classTypes.get(position);
            holder.typeText.setText(classType.name);
            holder.typeText.setTag(position);
            // The highlight follows the pager's current item: the selected tab gets darker text
            // and a visible indicator, the others get grey text and an invisible indicator that
            // still keeps its space.
            if (position == ClassTypePagerFragment.this.viewPager.getCurrentItem()) {
                holder.typeText.setTextColor(0xff333333);
                holder.indicatorView.setVisibility(View.VISIBLE);
            } else {
                holder.typeText.setTextColor(0xff777777);
                holder.indicatorView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Pager adapter that keeps the fragments list in step with the pages FragmentPagerAdapter
     * actually holds.
     */
    private class ClassPagerAdapter extends FragmentPagerAdapter {
        public ClassPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Reuses a page already stored in its slot; otherwise a new OpenClassFragment2 is
            // given its category before it is stored.
            OpenClassFragment2 fragment = fragments.get(position);
            if (fragment == null) {
                fragment = new OpenClassFragment2();
                fragment.setClassType(classTypes.get(position));
            }
            fragments.set(position, fragment);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // An existing page may be returned without getItem, so its slot and type are set here.
            OpenClassFragment2 fragment = (OpenClassFragment2) super.instantiateItem(container, position);
            fragment.setClassType(classTypes.get(position));
            fragments.set(position, fragment);
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages on screen are instantiated again after refreshViews, so their slots are refilled.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // Counts slots, not categories; refreshViews keeps the two sizes equal.
            return fragments == null ? 0 : fragments.size();
        }
    }
}

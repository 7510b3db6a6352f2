/*
 * Drives a looping, auto-scrolling banner of FocusBean items in a ViewPager and turns a tap on a
 * page into navigation chosen by the item's type. With two or more items the pager gets size + 2
 * pages, and the outer ones are copies of the last and first items. onPageSelected folds positions
 * back into 1..size through wrapPosition, and onPageScrollStateChanged jumps without animation to
 * the real page once scrolling stops, which makes the loop seamless. Auto-scroll runs through the
 * host: startAutoScroll queues this adapter as a Runnable, run advances one page, and the
 * resulting onPageSelected queues the next tick. setData supplies focusList, which the paging and
 * click code read.
 */
package com.telnevia.talk.view;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dashe.tallkk.R;
import com.telnevia.talk.activity.SentenceAct;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.listen.AlbumInfo;
import com.telnevia.talk.bean.openclass.ClassInfoBean;
import com.telnevia.talk.bean.openclass.FocusBean;
import com.telnevia.talk.bean.openclass.GoodsListBean;
import com.telnevia.talk.listen.ListenHomeFragment;
import com.telnevia.talk.openclass.SetEnglishNameFragment;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.talk51.afast.utils.DimensionPixelUtil;
import com.talk51.afast.utils.NetUtil;
import com.talk51.afast.view.RecycleImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.frame.ActivityHost;
import app.frame.ActivityHost.ActivityLauncher;
import app.frame.JsonUtils;
import app.frame.Analytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class FocusBannerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener, View.OnClickListener, ParamKeys, Runnable {
    private static final int AUTO_SCROLL_INTERVAL = 5000;
    private boolean autoScroll;
    /**
     * Pager page index, kept within 1..size by wrapPosition after each change; onClick uses it to
     * pick the tapped item.
     */
    public int current = 0;
    /**
     * One indicator dot per item, in list order; filled by buildIndicators.
     */
    private List<View> dotViews = new ArrayList();
    private String focusEventName;
    private ArrayList<FocusBean> focusList;
    private Context context;
    private ActivityHost host;
    private LinearLayout indicatorLayout;
    private DisplayImageOptions imageLoader;
    private String pageName;
    private ListenHomeFragment playerListener;
    /**
     * Views removed by destroyItem, reused by instantiateItem before any new view is inflated.
     */
    private ArrayList<View> recycledViews = new ArrayList();
    private ViewPager viewPager;

    public FocusBannerAdapter(ActivityHost host, ViewPager viewPager, String pageName, String focusEventName) {
        this.context = host.getActivity();
        this.host = host;
        this.viewPager = viewPager;
        // Registers this adapter as the pager's single page change listener, replacing any
        // listener set earlier.
        this.viewPager.setOnPageChangeListener(this);
        this.imageLoader = ImageLoaderHelper.buildOptions(R.drawable.icon_album_img);
        this.pageName = pageName;
        this.focusEventName = focusEventName;
    }

    public void setData(ArrayList<FocusBean> list, boolean autoScroll, LinearLayout indicatorLayout, ListenHomeFragment playerListener) {
        this.autoScroll = autoScroll;
        this.focusList = list;
        this.indicatorLayout = indicatorLayout;
        this.playerListener = playerListener;
        // Notifies first, so the pager already has the new page count when buildIndicators selects
        // page 1.
        notifyDataSetChanged();
        // startAutoScroll below runs in both cases; run itself does nothing for fewer than two
        // items.
        if (autoScroll) {
            buildIndicators();
        }
        startAutoScroll();
    }

    private void startAutoScroll() {
        if (this.host != null) {
            // Clears the queued run of this adapter before queuing a fresh one
            // AUTO_SCROLL_INTERVAL ms ahead, which restarts the countdown on every call instead of
            // stacking ticks.
            this.host.removeMessage(ActivityHost.MSG_RUN, (Runnable) this);
            this.host.sendMessage(ActivityHost.MSG_RUN, 0, (Runnable) this, AUTO_SCROLL_INTERVAL);
        }
    }

    public void buildIndicators() {
        // A null or empty list leaves the indicators as they are.
        if (this.focusList != null && this.focusList.size() != 0) {
            this.indicatorLayout.removeAllViews();
            this.dotViews.clear();
            for (int i = 0; i < this.focusList.size(); i++) {
                ImageView dot = new ImageView(this.context);
                // Each dot is 8 dp square with 4 dp margins on both sides, converted to pixels for
                // the current screen density.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DimensionPixelUtil.dip2px(this.context, 8.0f), DimensionPixelUtil.dip2px(this.context, 8.0f));
                params.leftMargin = DimensionPixelUtil.dip2px(this.context, 4.0f);
                params.rightMargin = DimensionPixelUtil.dip2px(this.context, 4.0f);
                this.indicatorLayout.addView(dot, params);
                this.dotViews.add(dot);
            }
            // Page 1 is the first real item; page 0 is the copy of the last one.
            this.viewPager.setCurrentItem(1);
            updateDots(0);
            // 0 is View.VISIBLE and 8 is View.GONE, which also frees the row's layout space.
            this.indicatorLayout.setVisibility(this.autoScroll ? 0 : 8);
        }
    }

    /**
     * Marks the first "open_course" item whose ext JSON holds courseId as appointed: the bean is
     * parsed, its appointId is set to 1, and it is serialized back into ext, so a later
     * handleAction on that item sees the new value. Returns false for an empty id, an empty list
     * or no match.
     */
    public boolean markCourseAppointed(String courseId) {
        if (TextUtils.isEmpty(courseId) || this.focusList == null || this.focusList.size() <= 0) {
            return false;
        }
        Iterator it = this.focusList.iterator();
        while (it.hasNext()) {
            FocusBean focus = (FocusBean) it.next();
            if ("open_course".equals(focus.type)) {
                ClassInfoBean bean = JsonUtils.fromJson(focus.ext, ClassInfoBean.class);
                if (bean != null && courseId.equals(bean.courseId)) {
                    bean.appointId = 1;
                    focus.ext = JsonUtils.toJson(bean);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A single item gets one page and no loop; more items get two extra edge pages, so 3 items
     * give 5 pages.
     */
    @Override
    public int getCount() {
        if (this.focusList == null || this.focusList.size() == 0) {
            return 0;
        }
        if (this.focusList.size() == 1) {
            return 1;
        }
        return this.focusList.size() + 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        // Detached views go into recycledViews and keep their click listener, so instantiateItem
        // can reuse them as they are.
        container.removeView(view);
        this.recycledViews.add(view);
    }

    /**
     * POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged, so new
     * data from setData is always shown.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;
        if (this.recycledViews.size() > 0) {
            view = this.recycledViews.get(0);
            this.recycledViews.remove(0);
        } else {
            view = View.inflate(this.context, R.layout.item_listen_viewpager, null);
            view.setOnClickListener(this);
        }
        // With 3 items, pages 0..4 map to items 2, 0, 1, 2, 0: page 0 is the last item, pages 1..3
        // are items 0..2, and page 4 falls through with realPos 0.
        int realPos = 0;
        if (position == 0) {
            realPos = this.focusList.size() - 1;
        } else if (position <= this.focusList.size()) {
            realPos = position - 1;
        }
        if (realPos >= 0 && realPos < this.focusList.size()) {
            ((RecycleImageView) view.findViewById(R.id.mIvBg)).init(this.focusList.get(realPos).url, this.imageLoader);
            container.addView(view);
        }
        return view;
    }

    /**
     * Chooses the action from item.type and reads its parameters from the ext JSON. A null item,
     * an empty type or an unknown type does nothing, and most branches also do nothing when a
     * required field is empty. Most types open SentenceAct with a numeric screen code, while
     * "topic_index" and "user_center" send host event 1910 with 1 or 2 instead.
     */
    public void handleAction(FocusBean item) {
        if (item != null && !TextUtils.isEmpty(item.type)) {
            Intent intent;
            Context context = this.context;
            String str = item.type;
            if (str.equals("album") || str.equals("listen_album")) {
                if (!TextUtils.isEmpty(item.ext)) {
                    String albumId = JsonUtils.getString(item.ext, "albumId");
                    if (!TextUtils.isEmpty(albumId)) {
                        // "album" passes type 1 and "listen_album" passes type 2, with the same
                        // albumId.
                        new ActivityLauncher(context, SentenceAct.class, 5300).put("albumId", albumId).put("type", str.equals("album") ? 1 : 2).start();
                    }
                }
            } else if (str.equals("audio")) {
                if (!TextUtils.isEmpty(item.ext)) {
                    AlbumInfo.Audio audio = JsonUtils.fromJson(item.ext, AlbumInfo.Audio.class);
                    // id, mp3Url, lrcUrl and nameCn must all be non-empty before the one-item list
                    // goes to the player.
                    if (audio != null && !(TextUtils.isEmpty(audio.id) || TextUtils.isEmpty(audio.mp3Url) || TextUtils.isEmpty(audio.lrcUrl) || TextUtils.isEmpty(audio.nameCn))) {
                        ArrayList audioList = new ArrayList(1);
                        audioList.add(audio);
                        if (this.playerListener != null) {
                            this.playerListener.gotoSentence(3, audioList, 0);
                        }
                    }
                }
            } else if (str.equals("lesson_index")) {
                SentenceAct.gotoFrag(context, 2800);
            } else if (str.equals("topic_index")) {
                this.host.sendEvent(1910, 1, null);
            } else if (str.equals("lesson_select")) {
                SentenceAct.gotoFrag(context, 2800);
            } else if (str.equals("user_center")) {
                this.host.sendEvent(1910, 2, null);
            } else if (str.equals("msg_index")) {
                SentenceAct.gotoFrag(context, 3100);
            } else if (str.equals("task_index")) {
                SentenceAct.gotoFrag(context, 3400);
            } else if (str.equals("web")) {
                // A web page needs a title and a non-empty webUrl in ext; both go to SentenceAct
                // as Intent extras.
                if (!(TextUtils.isEmpty(item.ext) || TextUtils.isEmpty(item.title))) {
                    String url = JsonUtils.getString(item.ext, "webUrl");
                    if (!TextUtils.isEmpty(url)) {
                        intent = new Intent(context, SentenceAct.class);
                        intent.putExtra("kFID", 4400);
                        intent.putExtra("title", item.title);
                        intent.putExtra("url", url);
                        intent.putExtra("flags", 1);
                        context.startActivity(intent);
                    }
                }
            } else if (str.equals("feed_back")) {
                SentenceAct.gotoFrag(context, 6000);
            } else if (str.equals("lesson_detail")) {
                String lessonId = JsonUtils.getString(item.ext, "lessonId");
                if (!TextUtils.isEmpty(lessonId)) {
                    new ActivityLauncher(context, SentenceAct.class, 2000).put("lessonId", lessonId).start();
                }
            } else if (str.equals("lesson_category")) {
                String gradeId = JsonUtils.getString(item.ext, "categoryId");
                // Falls back to 0 when categoryId is missing or not a number, because
                // Integer.valueOf throws NumberFormatException and that is caught.
                Integer gradeNum = Integer.valueOf(0);
                try {
                    gradeNum = Integer.valueOf(gradeId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                new ActivityLauncher(context, SentenceAct.class, 2800).put("type", 1).put("id", gradeNum).start();
            } else if (str.equals("lesson_album")) {
                String albumId = JsonUtils.getString(item.ext, "lessonAlbumId");
                String albumName = JsonUtils.getString(item.ext, "lessonAlbumName");
                new ActivityLauncher(context, SentenceAct.class, 2800).put("type", 2).put("id", albumId).put("title", albumName).start();
            } else if (str.equals("open_course")) {
                // The network is checked before parsing; without a connection only a toast is
                // shown.
                if (NetUtil.checkNet(this.context)) {
                    ClassInfoBean infoBean = JsonUtils.fromJson(item.ext, ClassInfoBean.class);
                    if (infoBean != null) {
                        new ActivityLauncher(this.host, new SetEnglishNameFragment()).put("data", infoBean.openClass2Msg(null)).start();
                    }
                } else {
                    this.host.showToast("无网络连接");
                }
            } else if (str.equals("class_lesson")) {
                GoodsListBean goodBean = JsonUtils.fromJson(item.ext, GoodsListBean.class);
                if (goodBean != null) {
                    new ActivityLauncher(this.host.getContext(), SentenceAct.class, 8000).put("data", goodBean.buyUrl).put("title", "课程介绍").put("type", 1).put("id", goodBean.goodsId).put("key_time", goodBean.startTimeL).start();
                }
            } else if (str.equals("one_to_one")) {
                new ActivityLauncher(context, SentenceAct.class, 8600).start();
            } else if (str.equals("all_class_lesson")) {
                new ActivityLauncher(context, SentenceAct.class, 7700).start();
            } else if (str.equals("forum_post")) {
                String postId = JsonUtils.getString(item.ext, "postId");
                if (!TextUtils.isEmpty(postId)) {
                    new ActivityLauncher(context, SentenceAct.class, 6800).put("data", postId).start();
                }
            }
        }
    }

    /**
     * Highlights dot index position and grays the others. position is current - 1, so page 1
     * lights dot 0, and an index outside 0..n-1 grays every dot.
     */
    private void updateDots(int position) {
        int n = this.dotViews.size();
        for (int i = 0; i < n; i++) {
            if (i == position) {
                this.dotViews.get(position).setBackgroundResource(R.drawable.icon_dot_yellow);
            } else {
                this.dotViews.get(i).setBackgroundResource(R.drawable.icon_dot_gray);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // wrapPosition keeps the index in 1..size, so item position - 1 stays in range; on edge
        // page 0 of 3 items, position 3 picks item 2, which matches the image shown.
        int position = wrapPosition(this.current);
        handleAction(this.focusList.get(position - 1));
        // The analytics label counts from 1, using the same number as position.
        Analytics.onEvent(this.pageName, "第" + position + "张焦点图");
        if (this.focusEventName != null) {
            Analytics.onEvent(this.focusEventName, "焦点图");
        }
    }

    @Override
    public void run() {
        // A single item has no loop pages, so it never auto-scrolls.
        if (this.focusList != null && this.focusList.size() >= 2) {
            this.current++;
            // Example with size 3: current 3 becomes 4, 4 % 5 stays 4, the pager scrolls forward
            // to page 4, and wrapPosition turns current into page 1.
            this.current %= this.focusList.size() + 2;
            // Scrolls with animation; setCurrentItem fires onPageSelected, which restarts the
            // countdown and keeps auto-scroll going, because run does not requeue itself.
            this.viewPager.setCurrentItem(this.current);
            this.current = wrapPosition(this.current);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Folds edge pages onto real ones before the dots and the click handling use current.
        this.current = wrapPosition(position);
        // Any page change, whether by hand or by run, restarts the countdown.
        startAutoScroll();
        updateDots(this.current - 1);
        if (position != this.current) {
        }
    }

    // Maps the extra edge pages of the looping pager back onto the real pages 1..size.
    private int wrapPosition(int position) {
        if (position == 0) {
            position = this.focusList.size();
        } else if (position > this.focusList.size()) {
            return 1;
        }
        return position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        switch (state) {
            case 0:
                // Idle (state 0): if the pager rests on an edge copy, it jumps without animation
                // to the matching real page, for example from page 4 of 3 items to page 1.
                if (this.current != this.viewPager.getCurrentItem()) {
                    this.viewPager.setCurrentItem(this.current, false);
                    return;
                }
                return;
            // Settling (state 2) cancels the queued tick; onPageSelected queues a new one when the
            // page changes.
            case 2:
                stopAutoScroll();
                return;
            default:
                return;
        }
    }

    /**
     * Public so that the owner can pause the banner; startAutoScroll or a page change resumes it.
     */
    public void stopAutoScroll() {
        if (this.host != null) {
            this.host.removeMessage(ActivityHost.MSG_RUN, (Runnable) this);
        }
    }
}

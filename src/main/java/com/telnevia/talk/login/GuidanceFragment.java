/*
 * Shows a three-page onboarding pager with a row of dots marking the current page, and buttons
 * that open LoginFragment with different login_type values. The pages list is filled each time the
 * view is created and emptied in onDestroyView, with the current index saved so the dots can be
 * restored; GuidePagerAdapter reads that list directly. GuidePage holds one inflated page layout
 * and can play a frame animation by posting itself through the host's message queue under TASK_ID.
 */
package com.telnevia.talk.login;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dashe.tallkk.R;
import com.talk51.afast.view.RecycleImageView;

import java.util.ArrayList;

import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.PageCallback;

/**
 * 新手引导
 */

public class GuidanceFragment extends ActivityHost implements ViewPager.OnPageChangeListener, View.OnClickListener, PageCallback {
    public static final int PAGE_ID = 1100;

    private static final String PAGE_TRACK_TAG = "tj_pv_sprog";

    private ViewPager pager;
    private RelativeLayout btnContainer;
    private LinearLayout dotsGroup;
    

    /**
     * Shared with GuidePagerAdapter, which reads its size and views; onPageSelected indexes dots
     * by the same positions, so it holds three entries to match them.
     */
    ArrayList<GuidePage> pages = new ArrayList<GuidePage>();
    private int currentPage = 0;
    /**
     * Filled once by initDots and indexed by page position in onPageSelected.
     */
    private ImageView[] dots = null;

    /**
     * Index saved by releasePages and reapplied to the dots when the pages are rebuilt.
     */
    private int savedPage = 0;
    private int initialPage = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Analytics.onEvent(PAGE_TRACK_TAG, "进入");

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_guidance_main, null);
            setPageName("引导页面");

            btnContainer = (RelativeLayout) rootView.findViewById(R.id.mRlBtn);
            dotsGroup = (LinearLayout) rootView.findViewById(R.id.mLlGroup);
            
            pager = (ViewPager)rootView.findViewById(R.id.vp_page);
            pager.setOnPageChangeListener(this);
            initDots();
        }
        // Runs outside the inflate check because onDestroyView empties the list and detaches the
        // adapter, so a reused root view still needs new pages.
        initPages();

        return rootView;
    }

    /**
     * Built at field initialisation; it stays usable across rebuilds because it reads the host's
     * live pages list.
     */
    PagerAdapter pagerAdapter = new GuidePagerAdapter(this);

    

    private void initPages() {
        GuidePage page1 = new GuidePage(R.layout.item_gui);
        GuidePage page2 = new GuidePage(R.layout.item_gui2);
        GuidePage page3 = new GuidePage(R.layout.item_gui3);
        
        pages.add(page1);
        pages.add(page2);
        pages.add(page3);

        pager.setAdapter(pagerAdapter);
        // Marks the saved page's dot; savedPage is 0 on the first build.
        onPageSelected(savedPage);
    }

    /**
     * 释放所有资源
     */
    private void releasePages() {
        // Read from the pager before the adapter is detached.
        savedPage = pager.getCurrentItem();
        pager.setAdapter(null);
        pages.clear();
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.onEvent(PAGE_TRACK_TAG, "新手引导页进入");
    }

    @Override
    public void onDestroyView() {
        // Drops any pending frame task before the pages it would draw are released.
        removeMessage(GuidePage.TASK_ID);
        releasePages();
        super.onDestroyView();
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int position) {
        // Clears the old dot before lighting the new one; when position equals currentPage the dot
        // ends up red.
        dots[currentPage].setImageResource(R.drawable.guide_dot_normal);
        dots[position].setImageResource(R.drawable.guide_dot_red);
        currentPage = position;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_reg:
            Analytics.onEvent(PAGE_TRACK_TAG, "注册");
            new ActivityLauncher(this, new LoginFragment())
                    .put("login_type", 1203)
                    .start();
            break;
        case R.id.btn_login:
            Analytics.onEvent(PAGE_TRACK_TAG, "登录");
            new ActivityLauncher(this, new LoginFragment())
                    .put("login_type", 1202)
                    .start();
            break;
        }
    }

    /**
     * 初始化轮换点
     */
    private void initDots() {
        // Clears dots left from an earlier build so the row holds only the new ones.
        if(dotsGroup.getChildCount()>0){
            dotsGroup.removeAllViews();
        }
        // Matches the three pages created in initPages.
        final int count = 3;
        this.dots = new ImageView[count];
        for (int i = 0; i < count; i++) {
            if(rootView == null){
                break;
            }
            ImageView dot = new ImageView(rootView.getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // 4 dp on each side, so neighbouring dots sit 8 dp apart.
            params.leftMargin = params.rightMargin = AppHolder.dpToPx(4.0F);
            dot.setLayoutParams(params);
            if (i == 0) {
                dot.setImageResource(R.drawable.guide_dot_red);
            } else {
                dot.setImageResource(R.drawable.guide_dot_normal);
            }
            dots[i] = dot;
            dotsGroup.addView(dots[i]);
        }
    }

    /**
     * One onboarding page; as a Runnable it is posted to the host's message queue to step its
     * frame animation.
     */
    class GuidePage implements Runnable {
        static final int TASK_ID = 101;
        /**
         * Milliseconds per animation frame, also used as the repost delay.
         */
        static final int DURATION = 40;
        public View view;
        public RecycleImageView backImage;

        // 帧
        public RecycleImageView frameView;
        private int lastFrame = 0;
        private long startTime;

        private ArrayList<Integer> frames;
        private int frameCount;

        public GuidePage(int layoutId) {
            view = View.inflate(getActivity(), layoutId, null);
        }

        public GuidePage(int layoutId, int imageId, ArrayList<Integer> frames, int frameEndIndex, int startIndex, int endIndex) {
            this.frames = frames;
            this.frameCount = frameEndIndex;

            view = View.inflate(getActivity(), layoutId, null);

            backImage = (RecycleImageView)view.findViewById(R.id.mRLBack);
            backImage.init(imageId, null);
        }

        @Override
        public void run() {
            // Elapsed time in whole frames: the long division truncates first, so 130 ms after
            // startAnimation gives 130 / 40 = 3, frame 3.
            int frameIndex = Math.round((SystemClock.uptimeMillis() - startTime) / DURATION);
            if (frameIndex > -1 && frameIndex < frames.size()) {
                // 只有不同帧才换图
                if (frameIndex != lastFrame)
                    frameView.init(frames.get(frameIndex), null);
                // 绘制下一帧
                sendMessage(TASK_ID, 0, this, DURATION);
            } else {
                // Past the last frame, reposting stops and frameCount's image is shown.
                showLastFrame();
            }
        }

        public void startAnimation(int startIndex) {
            // Drops any queued run of this page first so one animation loop at most is active per
            // page.
            removeMessage(TASK_ID, GuidePage.this);
            sendMessage(TASK_ID, 0, this, 0);
            startTime = SystemClock.uptimeMillis();
        }

        public void showLastFrame() {
            removeMessage(TASK_ID, this);
            frameView.init(frameCount, null);
        }
    }
}

/*
 * Shows the screen for a finished daily study goal, built once from the session's study stats.
 * Today's minutes against the target fill a large ring. Seven Monday-first day slots are filled
 * from per-day values packed in a "target" property cache. A consecutive-days count is shown too.
 * Tapping share swaps in a share layout, captures a screenshot, restores the layout and hands text
 * plus image to the share builder. Event 103 with a positive param sends an achievement request
 * whose response (id 1) hides the coin view. onDestroy sends event 9006 when the page was opened
 * with "type" true.
 */
package com.telnevia.talk.home;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dashe.tallkk.R;

import java.util.Calendar;
import java.util.Random;

import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.Closeables.ViewHelper;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.cache.store.UserKeys.UserSession;
import com.telnevia.talk.core.AppCore;
import com.telnevia.talk.drawable.RingProgressDrawable;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.target.StudyTarget;
import com.telnevia.talk.target.TargetShareFragment;
import com.telnevia.talk.util.ScreenCapture;
import app.util.PropertyCache;

/**
 * 每日目标完成界面 
 * 
 */
public class DailyGoalFinishFragment extends ActivityHost implements ParamKeys, RequestBuilder.RequestCallback {
    
    /**
     * Every analytics call on this page uses this event name, with the user action as the second
     * argument.
     */
    private static final String EVENT_FINISH_DAILY_GOAL = "tj_finish_daily_goal";
    
    private static final int ACH_TYPE_STUDY_GOAL = 0x01;
    
    /**
     * Its text is swapped only for the duration of the share screenshot.
     */
    private TextView titleView;
    
    /**
     * 学习目标进度
     */
    private ImageView learnTimeIcon;
    
    /**
     * Hidden while the screenshot is captured; clicking it closes the page.
     */
    private TextView leftView;
    
    /**
     * Shows the consecutive-days count computed in bindGoalProgress.
     */
    private TextView countView;
    
    /**
     * 实际完成学习时间
     */
    private TextView tagTimeView;
    
    /**
     * 目标时间
     */
    private TextView timeTargetView;
    
    /**
     * Visible only while the share screenshot is being captured.
     */
    private TextView qrView;
    
    /**
     * Hidden once the achievement request succeeds.
     */
    private View coinView;
    
    /**
     * Hidden during capture so the screenshot leaves out the share row; clicking it starts
     * sharing.
     */
    private View shareView;
    
    /**
     * Seven label ids for Monday (index 0) through Sunday (index 6), parallel to learnIconIds,
     * which updateDayProgress indexes with the same slot.
     */
    private int[] learnTextIds;

    private int[] learnIconIds;

    /**
     * 关闭页面时是否需要发送通知
     */
    private boolean fromSummary;
    
    /**
     * Set in bindGoalProgress and read again by onClick for totalDays, so sharing relies on
     * onCreateView having bound the page first.
     */
    private StudyTarget stats;
    
    /**
     * 用于领取成就显示的日期
     */
    private String achDate;
    
    /**
     * 成就领取标记
     */
    private boolean rewardClaimed;
    
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
        // Inflation and binding run only once, and later calls return the cached rootView without
        // refreshing the progress.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_finish_today_goal, parent, false);
            
            Bundle args = getArguments();
            if (args != null) {
                // A missing "type" argument leaves this false, so onDestroy sends no event.
                fromSummary = args.getBoolean("type", false);
            }
            
            setPageName("每日目标完成");
            Analytics.onEvent(EVENT_FINISH_DAILY_GOAL, "页面进入");
            
            initViews();
            bindGoalProgress();
        }
        return rootView;
    }
    
    private void initViews() {
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        
        // 环形进度条
        learnTimeIcon = (ImageView) rootView.findViewById(R.id.mIvLearnTime);
        leftView = (TextView) rootView.findViewById(R.id.tv_left);
        countView = (TextView) rootView.findViewById(R.id.tv_count);
        
        // 完成目标时间
        tagTimeView = (TextView) rootView.findViewById(R.id.mTvTagTime);
        
        // 制定目标时间
        timeTargetView = (TextView) rootView.findViewById(R.id.mTvTimeTarget);
        
        qrView = (TextView) rootView.findViewById(R.id.tv_qr);
        
        coinView = rootView.findViewById(R.id.tv_coin);
        shareView = rootView.findViewById(R.id.ll_share);
        
        learnTextIds = new int[] {
                R.id.tv_learn_1, R.id.tv_learn_2, R.id.tv_learn_3,
                R.id.tv_learn_4, R.id.tv_learn_5, R.id.tv_learn_6, R.id.tv_learn_7
        };

        learnIconIds = new int[] {
                R.id.iv_learn_1, R.id.iv_learn_2, R.id.iv_learn_3,
                R.id.iv_learn_4, R.id.iv_learn_5, R.id.iv_learn_6, R.id.iv_learn_7
        };
    }
    
    @SuppressLint("NewApi")
    private void bindGoalProgress() {
        // Converts Calendar's Sunday-first numbering to a Monday-first slot; for example, Thursday
        // maps to 3 and Sunday to 6.
        int week = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        int weekIndex;
        switch (week) {
            case Calendar.MONDAY:
                weekIndex = 0;
                break;
            case Calendar.TUESDAY:
                weekIndex = 1;
                break;
            case Calendar.WEDNESDAY:
                weekIndex = 2;
                break;
            case Calendar.THURSDAY:
                weekIndex = 3;
                break;
            case Calendar.FRIDAY:
                weekIndex = 4;
                break;
            case Calendar.SATURDAY:
                weekIndex = 5;
                break;
            case Calendar.SUNDAY:
                weekIndex = 6;
                break;
            
            default:
                weekIndex = 0;
                break;
        }
        
        stats = UserSession.getStudyData();
        // Uses the same day-number scale as the cache keys and the firstPassDate/firstFailDate
        // fields below.
        int day = stats.today;
        
        // Target and times are in seconds and integer division truncates to minutes, so 1799 s
        // shows as 29.
        int targetMinutes = stats.target / 60;
        int realMinutes = stats.times / 60;
        // 实际学习时间不能大于目标时间
        realMinutes = Math.min(realMinutes, targetMinutes);
        
        tagTimeView.setText(String.valueOf(realMinutes));
        timeTargetView.setText(targetMinutes + "分钟");
        
        RingProgressDrawable progressDraw = new RingProgressDrawable(learnTimeIcon.getContext(), 0xFF54C093,
                0xFFCCEF8D, 0.07027027f);
        learnTimeIcon.setImageDrawable(progressDraw);
        float progress;
        // For example, times 900 and target 1800 give 0.5; reaching or passing the target,
        // including a target of 0, gives a full ring without dividing.
        if (stats.times < stats.target) {
            progress = stats.times / (float) stats.target;
        } else {
            progress = 1.0f;
        }
        progressDraw.setProgress(progress, 1000);
        
        // 显示今天的完成情况
        updateDayProgress(weekIndex, stats.times, stats.target);
        
        // 显示本周之前几天的完成情况
        PropertyCache targetCache = new PropertyCache(AppCore.getContext(), "target", true);
        // The cache must be loaded before getInt returns stored values.
        targetCache.load();
        // On Thursday (weekIndex 3), i runs 3, 2, 1 and reads keys day-3..day-1 into slots 0..2;
        // on Monday nothing is read. Slots after today are left as laid out.
        for (int i = weekIndex; i > 0; i--) {
            // 高16位为完成时长(s)，低16位为目标时长(s)
            int targetTime = targetCache.getInt(String.valueOf(day - i), 0);
            // The mask drops sign-extended bits from the shift; for example, 0x02580708 gives 600
            // s done against a 1800 s target. A missing key yields 0 and is drawn as an empty day.
            int realTime = (targetTime >> 16) & 0xFFFF; // 高16位，实际完成时长
            
            updateDayProgress(weekIndex - i, realTime, targetTime & 0xFFFF);// 低16位，目标完成时长
        }
        
        int consecutiveDays;
        // The streak counts from firstPassDate only when it is later than the last failure: today
        // 120 and firstPassDate 117 give 4 days. Otherwise the streak shows 1.
        if (stats.firstPassDate > stats.firstFailDate) {
            consecutiveDays = day - stats.firstPassDate + 1;
        } else {
            consecutiveDays = 1;
        }
        
        countView.setText("已连续" + consecutiveDays + "天完成目标！");
    }
    
    @SuppressLint("NewApi")
    private void updateDayProgress(int day, int time, int target) {
        int iconId = learnIconIds[day];
        int textId = learnTextIds[day];
        
        if (time == 0) {
            ViewHelper.setText(rootView, textId, String.valueOf(0));
            ViewHelper.setImageResource(rootView, iconId, R.drawable.bg_circle_pink_3dp);
        } else {
            // 完成进度超出显示范围
            if (time > target) {
                // The cap keeps the ring fraction at most 1 and the label from exceeding the
                // target.
                time = target;
            }
            
            int realTime = time / 60;
            ViewHelper.setText(rootView, textId, String.valueOf(realTime));
            
            RingProgressDrawable drawable = new RingProgressDrawable(getContext(),
                    0xFFFFFFFF, 0xffFFFFFF, 0.071428575f);
            ViewHelper.setImageDrawable(rootView, iconId, drawable);
            drawable.setProgress((float) time / target, 1000);
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_share:
                Analytics.onEvent(EVENT_FINISH_DAILY_GOAL, "分享");
                
                // The share text is built before the layout changes; a random entry from
                // TargetShareFragment.shareTexts is appended after the total study days.
                String content = "我完成今天的学习目标啦，累计学习了" + stats.totalDays + "天 。"
                        + TargetShareFragment.shareTexts[new Random()
                                .nextInt(TargetShareFragment.shareTexts.length)];
                
                // 显示二维码、隐藏左侧文案、分享布局
                titleView.setText("每日目标已完成！");
                // These changes must be in place when ScreenCapture runs, so the image shows the
                // QR text instead of the share row and back label.
                shareView.setVisibility(View.INVISIBLE);
                leftView.setVisibility(View.INVISIBLE);
                qrView.setVisibility(View.VISIBLE);
                
                // 截图
                Bitmap image = ScreenCapture.capture(rootView);
                
                // 还原
                titleView.setText("恭喜你，完成每日目标！");
                // The restore happens before the share sheet opens, so the visible page returns to
                // its normal state.
                shareView.setVisibility(View.VISIBLE);
                qrView.setVisibility(View.INVISIBLE);
                leftView.setVisibility(View.VISIBLE);
                
                // 分享
                shareBuilder(2).setText(content).setImage(image).show();
                break;
            
            case R.id.tv_left:
                Analytics.onEvent(EVENT_FINISH_DAILY_GOAL, "返回");
                close(true);
                break;
            
            default:
                super.onClick(v);
                break;
        }
    }
    
    @Override
    public void onDestroy() {
        if (fromSummary) {
            // Sent only when the page was opened with "type" true, and before super.onDestroy
            // runs.
            sendEvent(9006, 0, null);
        }
        
        super.onDestroy();
    }

    @Override
    public void onEvent(int event, int param, Object data) {
        switch (event) {
            case 103:
                // The request goes out only for a positive param and while no claim has succeeded;
                // achDate is computed once and reused on later requests.
                if (param > 0 && !rewardClaimed) {
                    if (TextUtils.isEmpty(achDate)) {
                        Calendar calendar = Calendar.getInstance();
                        // The month is made 1-based and concatenated with the day of month without
                        // padding: March 5 gives "35", December 15 gives "1215".
                        achDate = String.valueOf(calendar.get(Calendar.MONTH) + 1) + calendar.get(Calendar.DATE);
                    }
                    // Request id 1 is what onResponse matches, with this fragment as the listener.
                    new RequestBuilder().setMethod(1).setRequestId(1).setUrl(ApiUrls.shareAchievementUrl).addParam("achType", "studyGoal")
                                .addParam("achLevel", achDate).setListener(this).send((Object) this);
                }
                break;
            
            default:
                super.onEvent(event, param, data);
                break;
        }
    }

    @Override
    public boolean onResponse(String url, ResponseData responseData) {
        switch (responseData.requestId) {
            case 1:
                // The flag is set only by a successful response, so later 103 events send no
                // further requests.
                rewardClaimed = true;
                showToast("已获取20金币");
                coinView.setVisibility(View.GONE);
                break;
            
            default:
                break;
        }
        // Returns false for every request id.
        return false;
    }
}

/*
 * Drives two home-screen blocks, each wrapped in its own SingleViewAdapter: a daily study-target
 * card and a footer. refresh reads the current StudyTarget and shows the identity level, time
 * studied against the goal, a ring progress drawable and the count of study days. It saves the
 * target whenever the stored day count changes. Clicks log an analytics event and then open
 * SentenceAct or TargetShareFragment, or show a toast. onHintClick picks a DailyTargetHintFragment
 * variant from the target's status.
 */
package com.telnevia.talk.home;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.activity.SentenceAct;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.cache.store.UserKeys;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.drawable.RingProgressDrawable;
import com.telnevia.talk.target.DailyTargetHintFragment;
import com.telnevia.talk.target.StudyTarget;
import com.telnevia.talk.target.TargetShareFragment;
import com.telnevia.talk.view.AnimTextView;
import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.Closeables;

/**
 * 首页 - 目标 + 脚部
 */
public class TargetFootHolder implements View.OnClickListener, ParamKeys, ApiCallback {

    public SingleViewAdapter targetHolder;
    public SingleViewAdapter footHolder;
    RingProgressDrawable progressDrawable;
    private View targetView;
    private View footView;
    private TextView timeText;
    private TextView targetTimeText;
    private TextView identityText;
    private TextView shareText;
    /**
     * Labels for target.level values 1 to 5.
     */
    private String[] levels = new String[]{"小学", "初中", "高中", "大学", "上班族"};
    private AnimTextView diffTimeText;
    private ImageView learnTimeIcon;
    private boolean firstBind = true;
    private StudyTarget target;

    private ActivityHost host;


    public TargetFootHolder(ActivityHost host) {
        this.target = UserKeys.UserSession.getStudyData();
        this.host = host;
        footView = View.inflate(this.host.getContext(), R.layout.item_home_footview, null);
        targetView = View.inflate(this.host.getContext(), R.layout.item_recommend_target, null);
        targetHolder = new SingleViewAdapter(targetView);
        footHolder = new SingleViewAdapter(footView);
        identityText = (TextView) footView.findViewById(R.id.mTvIdentity);
        Closeables.ViewHelper.setClickListener(footView, R.id.mTvMore, this);
        Closeables.ViewHelper.setClickListener(footView, R.id.mBtnId, this);

        timeText = (TextView) targetView.findViewById(R.id.mTvTagTime);
        targetTimeText = (TextView) targetView.findViewById(R.id.mTvTimeTarget);
        shareText = (TextView) targetView.findViewById(R.id.mTvShare);
        diffTimeText = (AnimTextView) targetView.findViewById(R.id.mTvDiffTime);
        learnTimeIcon = (ImageView) targetView.findViewById(R.id.mIvLearnTime);

        shareText.setOnClickListener(this);
        Closeables.ViewHelper.setClickListener(targetView, R.id.mRlTargetTime, this);

        refresh();
    }

    /** Follows the signed-in learner's study target, which changes with the learner. */
    public void attach() {
        target = UserKeys.UserSession.getStudyData();
    }

    public void refresh() {
        int level = target.level;
        // Levels are 1-based. 0, negative values and values above 5 fall back to the fixed label.
        int levelIndex = level - 1;
        if (levels.length > levelIndex && levelIndex > -1) {
            if (identityText != null) {
                identityText.setText("当前身份:" + levels[levelIndex]);
            }
        } else {
            if (identityText != null) {
                identityText.setText("当前身份:高中");
            }
        }

        // The drawable is created once and kept, so each refresh can compare against the progress
        // it already holds.
        if (progressDrawable == null) {
            progressDrawable =
                    new RingProgressDrawable(shareText.getContext(), 0xFFFF5555, 0xFFFFCC00,
                            0.07619048F);
        }
        learnTimeIcon.setImageDrawable(progressDrawable);

        // Studied time is capped at the goal before display, with both values divided by 60 into
        // minutes. Times 900 and target 1200 show 15 of 20 minutes.
        timeText.setText("" + Math.min(target.times / 60, target.target / 60));
        targetTimeText.setText(target.target / 60 + "分钟");
        // Ratio of studied time to target time, capped at 1: 900 / 1200 gives 0.75. With a target
        // of 0 and some time studied, the float division gives infinity, which the cap turns into
        // 1.
        float progress = target.times * 1.0f / (target.target * 1.0f);
        if (progress > 1) {
            progress = 1;
        }
        // The ring moves only when the ratio differs from the drawable's current progress, and
        // then only after a 1000 ms delay through ProgressRunnable.
        if (progress != progressDrawable.progress) {
            learnTimeIcon.postDelayed(new ProgressRunnable(this, progress), 1000);
        }
        // The selected state uses the same goal-reached check that onClick applies before allowing
        // a share.
        shareText.setSelected(target.target <= target.times);

        // The day count shown is at least 1. oldTotalDays remembers the count last recorded, and
        // -1 means none has been recorded yet.
        int daysCount = Math.max(target.totalDays, 1);
        if (target.oldTotalDays == -1) {
            // Only this holder's first refresh uses showText; later refreshes just set the text.
            if (firstBind) {
                firstBind = false;
                target.save();
                diffTimeText.showText("" + daysCount, true);
            } else {
                diffTimeText.setText("" + daysCount);
                diffTimeText.setText("" + daysCount);
            }
            target.oldTotalDays = target.totalDays;
            target.save();
        } else if (target.oldTotalDays != target.totalDays) {
            diffTimeText.animateText("" + target.oldTotalDays, "" + daysCount);
            target.oldTotalDays = target.totalDays;
            target.save();
        } else {
            diffTimeText.setText("" + daysCount);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mTvShare: {
                Analytics.onEvent("tj_home", "分享");
                // Sharing opens only once the day's target time is reached; otherwise a toast is
                // shown.
                if (target.target <= target.times) {
                    new ActivityHost.ActivityLauncher(host, new TargetShareFragment()).start();
                } else {
                    host.showToast("先完成今天的学习目标吧");
                }
            }
            break;
            case R.id.mTvMore:
                Analytics.onEvent("tj_home", "更多课程");
                new ActivityHost.ActivityLauncher(v.getContext(),
                        SentenceAct.class, 2800).put("type", 0).start();
                break;
            case R.id.mBtnId:
                Analytics.onEvent("tj_home", "选择我的身份");
                new ActivityHost.ActivityLauncher(v.getContext(),
                        SentenceAct.class, 5600).put("targetId", 3).start();
                break;
            case R.id.mRlTargetTime:
                Analytics.onEvent("tj_home", "每日目标圆圈");
                new ActivityHost.ActivityLauncher(v.getContext(),
                        SentenceAct.class, 5600).put("targetId", 2).start();
                break;
        }
    }

    public void onHintClick() {
        // Status 0 shows nothing, and statuses 1 and 2 map to hint types 1 and 2. Status 3 also
        // sets isSet to 1 and saves before showing hint 3. Any other status shows nothing.
        int targetStatus = target.checkStatus();
        int hintType = 1;
        switch (targetStatus) {
            case 0:
                return;
            case 1:
                break;
            case 2:
                hintType = 2;
                break;
            case 3:
                target.isSet = 1;
                target.save();
                hintType = 3;
                break;
            default:
                hintType = -1;
                break;
        }
        if (hintType != -1) {
            new ActivityHost.ActivityLauncher(host, new DailyTargetHintFragment())
                    .put("hintType", hintType)
                    .start();
        }
    }

}

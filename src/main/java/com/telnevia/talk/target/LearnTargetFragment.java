/*
 * Lets the user pick a grade level and sex on a personal page and a daily study duration on a
 * target page, then stores the choices in the session's StudyTarget. The mode from the arguments
 * decides which of the two layouts initViews inflates into a plain FrameLayout, and
 * loadTargetState then fills those pages from stored data. Each page uses a SeekBar whose progress
 * moves in steps of 10, one step per choice. onProgressChanged snaps the value to a step,
 * updateLevelColors highlights the chosen label, and then either the avatar animations or the
 * progress ring follow. saveTarget writes only values that changed, stamps the time, saves, sends
 * an event and reports the result.
 */
package com.telnevia.talk.target;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.cache.store.UserKeys;
import com.telnevia.talk.drawable.ProgressRingDrawable;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.TimeUtil;

import app.frame.Analytics;

/**
 * [学习目标--或者个人资料]
 */
public class LearnTargetFragment extends BaseTitleFragment implements Animation.AnimationListener, SeekBar.OnSeekBarChangeListener {
    private static final String PV_TARGET_SET = "tj_target_set";
    private static final String PV_PERSONAL_DATA = "tj_pv_personaldata";
    private static final String PV_LEARN_TARGET = "tj_pv_learn_target";

    private static final int LEVEL_TARGET = 2;// 学习目标
    private static final int LEVEL_PERSONAL = 1;// 个人资料

    public static final String ARG_TARGET_ID = "targetId";
    public static final int MODE_BOTH = 0; // 两者都显示
    public static final int MODE_PERSONAL = LEVEL_PERSONAL; // 只显示资料
    public static final int MODE_TARGET = LEVEL_TARGET; // 只显示目标
    public static final int MODE_SUMMARY = 3;
    public static final int REQUEST_SENTENCE = 5600;
    public static final int REQUEST_SAVE_TARGET = 5601;

    private static final int COLOR_ORANGE = Color.rgb(253, 131, 0);
    private static final int COLOR_DARK_GRAY = Color.rgb(51, 51, 51);
    private static final int COLOR_GRAY = Color.rgb(153, 153, 153);

    private RelativeLayout mRlPersonal;
    private RelativeLayout mRlTarget;
    private TextView mTvLeftTarget;
    private TextView mTvLeftPerdonal;

    // 学习目标时长(秒)
    private int[] mTargetArray = {300, 600, 1200, 1800, 2700};
    /**
     * Indexed like mTargetArray: entry i labels the choice at SeekBar progress i*10.
     * mPerdonalLevelViews holds the five grade labels in the same way.
     */
    private TextView[] mLevelViews = new TextView[5];
    private TextView[] mPerdonalLevelViews = new TextView[5];
    private TextView[] mUnitViews = new TextView[5];
    private long lastSavedTime = 0;
    private int mLevel = 0;// 当前页面 0 资料 1 目标
    /**
     * The last mSbar1 progress that played the avatar animation from a programmatic change. It
     * starts at 0, so tapping the first grade label does nothing until another grade has been
     * recorded.
     */
    private int mLastNeedProgress;
    /**
     * After applyPersonalData this holds the 0-based index (stored level minus 1, or 2 when no
     * level is stored). After updateLevelColors it becomes mlearn_select + 1, the 1-based value
     * that savePersonal stores.
     */
    private int mlearn_save = -1;// 要保存的年级
    /**
     * A 0-based grade index in the range 0..4. It indexes the grade labels and both avatar arrays.
     */
    private int mlearn_select = 2;// 当前选中年级
    /**
     * An index into mTargetArray. updateLevelColors reads it as the previous selection before
     * overwriting it, so it must already be in 0..4 when an mSbar2 change arrives.
     */
    private int mTimeSelect = -1;// 学习目标当前选中位置
    private int targetId = 1;// 显示模式
    /**
     * 1 selects the male avatar array. Any other value selects the female array.
     */
    private int mSexType = 1;// 男女
    // 学习目标环形的角度
    private float mEndAngle = 30;
    // 学习目标上一次选中目标的位置
    private int mTargetSelected = -1;
    // 学习资料上一次选中的性别
    private int mPerdonalSex = -1;

    /**
     * The stored 1-based level as loaded. saveTarget compares it with mlearn_save to skip
     * unchanged saves. It stays -1 when no level is stored.
     */
    private int mLearnSave = -1;
    // 动画
    private AnimationSet animationSet;
    private Button mBtnPre;
    private Button mBtnNext;
    private RelativeLayout mRlTitle1, mRlTitle2;
    private ImageView mIvLearnTime1, mIvLearnTime1Next;
    private SeekBar mSbar1, mSbar2;

    private int[] mavatarPic = new int[]{R.drawable.icon_user_male1, R.drawable.icon_user_male2, R.drawable.icon_user_male3,
            R.drawable.icon_user_male4, R.drawable.icon_user_male5};
    private int[] favatarPic = new int[]{R.drawable.icon_user_female1, R.drawable.icon_user_female2,
            R.drawable.icon_user_female3, R.drawable.icon_user_female4, R.drawable.icon_user_female5};

    private ImageView mIvClock;

    /**
     * At field setup mTimeSelect is still -1, so this starts at -10. applyTargetData recomputes it
     * before use.
     */
    private int mProgress2 = mTimeSelect * 10;
    /**
     * 首次自动设置目标进度时不播放环形动画
     */
    private boolean mIsAutoAnimation = true;
    private ProgressRingDrawable drawable;

    /**
     * Starts at 2 * 10 = 20. applyPersonalData recomputes it before use.
     */
    private int mProgress1 = mlearn_select * 10;

    @Override
    public View onCreateView(LayoutInflater mInflater, ViewGroup mContainer, Bundle savedInstanceState) {
        // initViews must run before loadTargetState because the apply methods write to the
        // SeekBars, images and ring drawable created there.
        if (rootView == null) {
            Analytics.onEvent(PV_TARGET_SET, "");
            rootView = new FrameLayout(getActivity());
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            rootView.setLayoutParams(params);
            Bundle extra = getArguments();
            if (extra != null) {
                // When arguments exist but lack the key, getInt yields 0 (MODE_BOTH), replacing
                // the default of 1.
                targetId = extra.getInt(ARG_TARGET_ID);
            }
            initViews();
            loadTargetState();
            setLeftText("");
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // mLevel becomes 1 only after mBtnNext moves to the target page, so the event matches the
        // page being shown.
        if (mLevel == 0) {
            Analytics.onEvent(PV_PERSONAL_DATA, "");
        } else {
            Analytics.onEvent(PV_LEARN_TARGET, "学习目标进入");
        }
    }

    private void loadTargetState() {
        StudyTarget data = UserKeys.UserSession.getStudyData();
        // Each mode applies only the pages that initViews built, because the other page's views
        // are null. MODE_SUMMARY loads the same data as MODE_PERSONAL.
        switch (targetId) {
            case MODE_BOTH:
                applyPersonalData(data);
                applyTargetData(data);
                break;
            case MODE_TARGET:
                applyTargetData(data);
                break;
            case MODE_PERSONAL:
                applyPersonalData(data);
                break;
            case MODE_SUMMARY:
                applyPersonalData(data);
                break;
        }
        // data is used here without a null check, as in every other branch.
        lastSavedTime = data.lastModifyTime;
    }

    /**
     * 设置目标数据
     */
    private void applyTargetData(StudyTarget studyTarget) {
        // Looks up the stored target among the five durations. If none matches, the index falls
        // back to 0 (300 s). mTargetSelected is set only for a match with isSet == 1; otherwise it
        // stays -1, so a later save is not skipped.
        for (int i = 0; i < mTargetArray.length; i++) {
            if (mTargetArray[i] == studyTarget.target) {
                mTimeSelect = i;
                break;
            }
        }
        if (mTimeSelect == -1) {
            mTimeSelect = 0;
        } else if (studyTarget.isSet == 1) {
            mTargetSelected = mTimeSelect;
        }
        mProgress2 = mTimeSelect * 10;
        // Integer division turns seconds into degrees. For example, 1200 s gives 120°, and the
        // ring fraction below is 120 / 360 ≈ 0.33; 2700 s gives 270°, or 0.75.
        mEndAngle = mTargetArray[mTimeSelect] / 10;
        mSbar2.setProgress(mProgress2);
        float roate = mEndAngle / 360.0F;
        // A duration of 0 places the ring directly without animating it.
        drawable.animateTo(roate, 0);
        // Here mTimeSelect already equals the new index, so un-highlighting the "previous" label
        // and highlighting the current one touch the same views.
        updateLevelColors(mSbar2);
    }

    /**
     * 设置性别和年级数据
     */
    private void applyPersonalData(StudyTarget studyTarget) {
        // 年纪选择
        if (studyTarget.level > 0) {
            // The stored level is 1-based and becomes a 0-based index. When no level is stored (0
            // or less), index 2 is selected.
            mlearn_save = studyTarget.level - 1;
            mLearnSave = studyTarget.level;
        } else {
            mlearn_save = 2;
        }
        // 性别选择
        if (studyTarget.sex == 0) {
            // A stored sex of 0 means none was chosen. mSexType then defaults to 1, and
            // mPerdonalSex stays -1 so a save is not skipped.
            mSexType = 1;
        } else {
            mSexType = studyTarget.sex;
            mPerdonalSex = mSexType;
        }
        mlearn_select = mlearn_save;
        mProgress1 = mlearn_select * 10;
        // This flip offsets the toggle in toggleLearnTimeImage below. For example, a stored sex of
        // 2 gives 2, becomes 1 here, and returns to 2 after the toggle; a stored 0 ends as 1.
        mSexType = mSexType != 1 ? 1 : 2;
        // These images use the temporarily flipped value. The collapse animation started by
        // toggleLearnTimeImage resets both images to the final sex in onAnimationEnd.
        if (mIvLearnTime1 != null) {
            mIvLearnTime1.setImageResource(mSexType == 1 ? mavatarPic[mlearn_select] : favatarPic[mlearn_select]);
            mIvLearnTime1Next.setImageResource(mSexType == 1 ? mavatarPic[mlearn_select] : favatarPic[mlearn_select]);
        }
        mSbar1.setProgress(mProgress1);
        updateLevelColors(mSbar1);
        toggleLearnTimeImage();
    }

    private void initViews() {
        // In MODE_BOTH both layouts are stacked in the FrameLayout, and showPage(true) hides the
        // target page so the personal page shows first.
        switch (targetId) {
            case MODE_BOTH:
                initPersonalPage();
                // 初始化目标视图
                initTargetPage();
                showPage(true);
                mTvLeftTarget.setVisibility(View.VISIBLE);
                mTvLeftPerdonal.setVisibility(View.VISIBLE);
                mRlTitle1.setBackgroundColor(Color.rgb(255, 255, 255));
                mRlTitle2.setBackgroundColor(Color.rgb(255, 255, 255));
                break;
            case MODE_TARGET:
                initTargetPage();
                mRlTitle2.setBackgroundColor(Color.rgb(255, 255, 255));
                mTvLeftTarget.setVisibility(View.VISIBLE);
                // Target-only mode has no personal page to return to, so the previous button is
                // hidden.
                mBtnPre.setVisibility(View.GONE);
                break;
            case MODE_PERSONAL:
                initPersonalPage();
                mBtnNext.setText("");
                break;
            case MODE_SUMMARY:
                initPersonalPage();
                mRlTitle1.setBackgroundColor(Color.rgb(255, 255, 255));
                mTvLeftPerdonal.setVisibility(View.VISIBLE);
                mBtnNext.setText("");
                break;
        }
    }

    /**
     * 初始化资料页
     */
    private void initPersonalPage() {
        mRlPersonal = (RelativeLayout) View.inflate(rootView.getContext(), R.layout.frag_person_data, null);
        ((ViewGroup) rootView).addView(mRlPersonal);
        mSbar1 = (SeekBar) mRlPersonal.findViewById(R.id.mSbar1);
        mBtnNext = (Button) mRlPersonal.findViewById(R.id.mBtnNext);
        mRlTitle1 = (RelativeLayout) mRlPersonal.findViewById(R.id.mRlTitle1);
        // The grade labels are stored in order, so label i matches mSbar1 progress i*10 and avatar
        // index i.
        mPerdonalLevelViews[0] = (TextView) mRlPersonal.findViewById(R.id.mTvGradeLevel1);
        mPerdonalLevelViews[1] = (TextView) mRlPersonal.findViewById(R.id.mTvGradeLevel2);
        mPerdonalLevelViews[2] = (TextView) mRlPersonal.findViewById(R.id.mTvGradeLevel3);
        mPerdonalLevelViews[3] = (TextView) mRlPersonal.findViewById(R.id.mTvGradeLevel4);
        mPerdonalLevelViews[4] = (TextView) mRlPersonal.findViewById(R.id.mTvGradeLevel5);
        mTvLeftPerdonal = (TextView) mRlPersonal.findViewById(R.id.tv_left_p);
        mIvLearnTime1 = (ImageView) mRlPersonal.findViewById(R.id.mIvLearnTime1);
        mIvLearnTime1Next = (ImageView) mRlPersonal.findViewById(R.id.mIvLearnTime1Next);
        mSbar1.setOnSeekBarChangeListener(this);
    }

    /**
     * 初始化目标页
     */
    private void initTargetPage() {
        mRlTarget = (RelativeLayout) View.inflate(rootView.getContext(), R.layout.frag_learn_target, null);
        ((ViewGroup) rootView).addView(mRlTarget);
        mTvLeftTarget = (TextView) mRlTarget.findViewById(R.id.tv_left);
        mBtnPre = (Button) mRlTarget.findViewById(R.id.mBtnPre);
        mSbar2 = (SeekBar) mRlTarget.findViewById(R.id.mSbar);
        mIvClock = (ImageView) mRlTarget.findViewById(R.id.mIvClock);
        int arcColor = Color.rgb(127, 69, 82);
        int ringColor = Color.rgb(60, 61, 80);
        // This ring drawable is what applyTargetData and animateProgressRing drive. It exists only
        // when the target page is built.
        drawable = new ProgressRingDrawable(rootView.getContext(), ringColor, arcColor,
                R.drawable.icon_target_point2, R.drawable.icon_target_point1);
        mIvClock.setImageDrawable(drawable);
        mRlTitle2 = (RelativeLayout) mRlTarget.findViewById(R.id.mRlTitle);
        mLevelViews[0] = (TextView) mRlTarget.findViewById(R.id.mTvLevel1);
        mLevelViews[1] = (TextView) mRlTarget.findViewById(R.id.mTvLevel2);
        mLevelViews[2] = (TextView) mRlTarget.findViewById(R.id.mTvLevel3);
        mLevelViews[3] = (TextView) mRlTarget.findViewById(R.id.mTvLevel4);
        mLevelViews[4] = (TextView) mRlTarget.findViewById(R.id.mTvLevel5);
        mUnitViews[0] = (TextView) mRlTarget.findViewById(R.id.mTvUnit1);
        mUnitViews[1] = (TextView) mRlTarget.findViewById(R.id.mTvUnit2);
        mUnitViews[2] = (TextView) mRlTarget.findViewById(R.id.mTvUnit3);
        mUnitViews[3] = (TextView) mRlTarget.findViewById(R.id.mTvUnit4);
        mUnitViews[4] = (TextView) mRlTarget.findViewById(R.id.mTvUnit5);
        mBtnPre.setVisibility(View.VISIBLE);
        mSbar2.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_left:
                // In MODE_BOTH the back label returns to the personal page. In target-only mode it
                // closes the page.
                if (targetId == MODE_BOTH) {
                    resetToPersonal();
                }
                if (targetId == MODE_TARGET) {
                    close(true);
                }
                break;
            case R.id.mBtnPre:
                resetToPersonal();
                Analytics.onEvent(PV_PERSONAL_DATA, "");
                break;
            case R.id.mBtnNext:
                // Personal-only and summary modes finish here by saving and closing. In MODE_BOTH
                // the button switches to the target page and sets mLevel to 1, so onResume and
                // onBackPressed treat that page as current.
                if (targetId == MODE_PERSONAL || targetId == MODE_SUMMARY) {
                    saveTarget();
                    close(true);
                } else {
                    if (targetId == MODE_BOTH) {
                        showPage(false);
                    }
                    mLevel = 1;
                    Analytics.onEvent(PV_TARGET_SET, "个人资料页-下一步");
                    Analytics.onEvent(PV_LEARN_TARGET, "学习目标进入");
                }
                break;

            // There is no break here: after saving and logging, execution falls into the tv_left_p
            // case and closes the page.
            case R.id.mBtnComplete:
                saveTarget();
                Analytics.onEvent(PV_TARGET_SET, "每日学习目标页-完成");
            case R.id.tv_left_p:// 返回
                close(true);
                break;
            case R.id.mIvLearnTime1:
                toggleLearnTimeImage();
                break;
            case R.id.mTvGradeLevel1:
                // Each grade label moves mSbar1 to its step and plays the avatar animation, unless
                // mLastNeedProgress already holds that step.
                if (mLastNeedProgress != 0) {
                    mSbar1.setProgress(0);
                    playAvatarAnimation();
                }

                break;
            case R.id.mTvGradeLevel2:
                if (mLastNeedProgress != 10) {
                    mSbar1.setProgress(10);
                    playAvatarAnimation();
                }
                break;
            case R.id.mTvGradeLevel3:
                if (mLastNeedProgress != 20) {
                    mSbar1.setProgress(20);
                    playAvatarAnimation();
                }
                break;
            case R.id.mTvGradeLevel4:
                if (mLastNeedProgress != 30) {
                    mSbar1.setProgress(30);
                    playAvatarAnimation();
                }
                break;
            case R.id.mTvGradeLevel5:
                if (mLastNeedProgress != 40) {
                    mSbar1.setProgress(40);
                    playAvatarAnimation();
                }
                break;
            // setProgress runs the listener synchronously, which updates mTimeSelect, so the ring
            // then animates over 300 ms toward the newly chosen duration.
            case R.id.ll1:
                mSbar2.setProgress(0);
                animateProgressRing(300);
                break;
            case R.id.ll2:
                mSbar2.setProgress(10);
                animateProgressRing(300);
                break;
            case R.id.ll3:
                mSbar2.setProgress(20);
                animateProgressRing(300);
                break;
            case R.id.ll4:
                mSbar2.setProgress(30);
                animateProgressRing(300);
                break;
            case R.id.ll5:
                mSbar2.setProgress(40);
                animateProgressRing(300);
                break;
        }
    }

    private void toggleLearnTimeImage() {
        // Flips between 1 and 2; any other value becomes 1. The collapse animation's end handler
        // then shows the avatar for the new value.
        mSexType = mSexType == 1 ? 2 : 1;
        playCollapseAnimation();
    }

    private void resetToPersonal() {
        showPage(true);
        // Restores mSbar1 to the current grade and sets mLevel to 0, so back presses and analytics
        // treat the personal page as current again.
        mProgress1 = mlearn_select * 10;
        mSbar1.setProgress(mProgress1);
        mLevel = 0;
    }

    /**
     * 当seekbar的Progress发生改变之后
     */
    private void updateLevelColors(SeekBar seekBar) {
        // Progress 0..40 maps to an index 0..4. For example, 30 gives 3.
        int currentLevel = seekBar.getProgress() / 10;
        if (seekBar == mSbar2) {// 目标
            // 取消上次的点
            mLevelViews[mTimeSelect].setTextColor(COLOR_DARK_GRAY);
            // The old label is reset before the new one is coloured, so when both indexes are
            // equal the label ends orange.
            mLevelViews[currentLevel].setTextColor(COLOR_ORANGE);
            mUnitViews[mTimeSelect].setTextColor(COLOR_GRAY);
            mUnitViews[currentLevel].setTextColor(COLOR_ORANGE);
            mTimeSelect = currentLevel;
        } else if (seekBar == mSbar1) {// 资料
            mPerdonalLevelViews[mlearn_select].setTextColor(COLOR_DARK_GRAY);
            mPerdonalLevelViews[currentLevel].setTextColor(COLOR_ORANGE);
            mlearn_select = currentLevel;
            // For example, progress 20 gives mlearn_select 2 and mlearn_save 3.
            mlearn_save = mlearn_select + 1;
        }
    }

    /**
     * [显示资料或者目标]
     */
    private void showPage(boolean personal) {
        // The null checks let the single-page modes call this, since in those modes one of the two
        // layouts was never inflated.
        if (personal) {
            if (mRlPersonal != null) {
                mRlPersonal.setVisibility(View.VISIBLE);
            }
            if (mRlTarget != null) {
                mRlTarget.setVisibility(View.GONE);
            }
        } else {
            if (mRlTarget != null) {
                mRlTarget.setVisibility(View.VISIBLE);
            }
            if (mRlPersonal != null) {
                mRlPersonal.setVisibility(View.GONE);
            }
        }
    }

    private void saveTarget() {
        StudyTarget data = UserKeys.UserSession.getStudyData();
        switch (targetId) {
            case MODE_BOTH:
                // Returns before timestamping, saving or notifying when every choice equals what
                // was loaded. The -1 starting values mean a first-time choice always counts as a
                // change.
                if (mLearnSave == mlearn_save && mPerdonalSex == mSexType && mTargetSelected == mTimeSelect) {
                    return;
                }
                savePersonal(data);
                saveTargetData(data);
                break;
            case MODE_TARGET:
                if (mTargetSelected == mTimeSelect) {
                    return;
                }
                saveTargetData(data);
                break;
            case MODE_SUMMARY:
            case MODE_PERSONAL:
                if (mLearnSave == mlearn_save && mPerdonalSex == mSexType) {
                    return;
                }
                savePersonal(data);
                break;
        }
        // 保存数据
        data.lastModifyTime = TimeUtil.currentTime();
        data.save();
        sendEvent(REQUEST_SAVE_TARGET, 1, null);
        // target is stored in seconds and reported in minutes. For example, 1200 / 60 = 20.
        TimeUtil.reportTarget(data.level, data.target / 60, data.sex, data.lastModifyTime);
    }

    private void saveTargetData(StudyTarget data) {
        // Reads the index from the SeekBar and syncs mTimeSelect to it. For example, progress 30
        // gives index 3, which stores 1800 s.
        int time = mSbar2.getProgress() / 10;
        mTimeSelect = time;
        data.target = mTargetArray[time];
        data.isSet = 1;
    }

    private void savePersonal(StudyTarget data) {
        // mlearn_save is stored as-is. After any grade change through mSbar1, it holds the 1-based
        // level.
        data.level = mlearn_save;
        data.sex = mSexType;
    }

    private void animateProgressRing(int duration) {
        // Uses the same seconds-to-degrees formula as applyTargetData. For example, index 4 gives
        // 2700 / 10 = 270, a fraction of 0.75. mEndAngle keeps the last angle.
        float endAngle = mTargetArray[mTimeSelect] / 10;
        float roate = endAngle / 360.0F;
        drawable.animateTo(roate, duration);
        mEndAngle = endAngle;
    }

    /**
     * [年级形象的动画]
     */
    private void playAvatarAnimation() {
        animationSet = new AnimationSet(true);
        // The current avatar slides left by 1.5 of its width while shrinking to 0.8 about its
        // bottom-right corner. Fill-after keeps it in that end state.
        TranslateAnimation translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, -1.5f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        translate.setDuration(300);
        translate.setFillAfter(true);
        animationSet.addAnimation(translate);
        animationSet.setFillAfter(true);
        // 缩小动画
        ScaleAnimation scale = new ScaleAnimation(1.0f, 0.8f, 1f, 0.8f, Animation.RELATIVE_TO_SELF, 1,
                Animation.RELATIVE_TO_SELF, 1);
        scale.setFillAfter(true);
        scale.setDuration(300);
        scale.setStartOffset(0l);
        animationSet.addAnimation(scale);
        mIvLearnTime1.startAnimation(animationSet);
        // 卡通图片动画
        AnimationSet animationSet2 = new AnimationSet(true);
        // The incoming view takes the newly selected avatar first, then slides in from one width
        // to the right and grows from 0.8 back to full size. Both moves last 300 ms.
        mIvLearnTime1Next.setImageResource(mSexType == 1 ? mavatarPic[mlearn_select] : favatarPic[mlearn_select]);
        TranslateAnimation translate2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        translate2.setDuration(300);
        translate2.setFillAfter(true);
        animationSet2.addAnimation(translate2);
        // 放大动画
        ScaleAnimation scale2 = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, Animation.RELATIVE_TO_SELF, 1,
                Animation.RELATIVE_TO_SELF, 1);
        scale2.setFillAfter(true);
        scale2.setDuration(300);
        scale2.setStartOffset(0l);
        animationSet2.addAnimation(scale2);
        mIvLearnTime1Next.startAnimation(animationSet2);
        // Only the outgoing set has the listener, so onAnimationEnd swaps mIvLearnTime1's image
        // once per transition.
        animationSet.setAnimationListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Snaps to the nearest step. For example, 17 gives (22 / 10) * 10 = 20, and 14 gives 10.
        // That setProgress re-enters this method with a multiple of 10, where the else branch does
        // the work.
        if ((progress % 10) != 0) {
            seekBar.setProgress(((progress + 5) / 10) * 10);
        } else {
            updateLevelColors(seekBar);
            if (fromUser) {
                if (seekBar == mSbar2) {// 手动滑动
                    animateProgressRing(300);
                } else if (seekBar == mSbar1) {
                    playAvatarAnimation();
                }
            } else {
                if (seekBar == mSbar2) {
                    // The first programmatic mSbar2 change, from loading the stored target, places
                    // the ring with no animation. Later programmatic changes animate over 300 ms.
                    if (mIsAutoAnimation) {// 自动滑动
                        animateProgressRing(0);
                        mIsAutoAnimation = !mIsAutoAnimation;
                    } else {
                        if (!mIsAutoAnimation) {
                            animateProgressRing(300);
                        }
                    }
                } else if (seekBar == mSbar1 && mLastNeedProgress != progress) {
                    playAvatarAnimation();
                    mLastNeedProgress = progress;
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private void playCollapseAnimation() {
        // Squeezes the width to 0 about the centre over 200 ms. The same Animation object drives
        // both views, and its listener sends onAnimationEnd into the else branch.
        ScaleAnimation some = new ScaleAnimation(1.0f, 0.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        some.setDuration(200);
        some.setAnimationListener(this);
        some.setFillAfter(true);
        mIvLearnTime1.startAnimation(some);
        mIvLearnTime1Next.setAnimation(some);
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // 设置图片
        if (animation == animationSet) {
            mIvLearnTime1.setImageResource(mSexType == 1 ? mavatarPic[mlearn_select] : favatarPic[mlearn_select]);
        } else {
            mIvLearnTime1.setImageResource(mSexType == 1 ? mavatarPic[mlearn_select] : favatarPic[mlearn_select]);
            mIvLearnTime1Next.setImageResource(mSexType == 1 ? mavatarPic[mlearn_select] : favatarPic[mlearn_select]);
            // Expands the width from 0 back to 1 over 300 ms, which completes the flip to the
            // avatar for the current sex and grade.
            ScaleAnimation some2 = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            some2.setDuration(300);
            some2.setFillAfter(true);
            mIvLearnTime1.startAnimation(some2);
            mIvLearnTime1Next.startAnimation(some2);
        }

    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only on MODE_BOTH's target page, where it returns to the personal page.
        // Returning false leaves the back press to the host.
        if (targetId == MODE_BOTH && mLevel == 1) {
            resetToPersonal();
            return true;
        }
        return false;
    }
}

/*
 * Builds and binds the cards of a mission list. BaseMissionItem inflates a layout and fills the
 * names, the background and up to five ranking slots. MiniMissionItem adds teacher details.
 * MissionItem adds four stacked panels (locked, start, downloading, operations), and its download
 * bits choose which one shows. A MissionItem must be bound before its download or refresh methods
 * run, since those methods read mission. Downloads report through the ProgressBarTask callbacks.
 * Once both parts are on disk, playStartAnimation starts a chain of listeners and posted tasks
 * that swaps the start panel for the buttons and, in the old layout, fades in the stats.
 */
package com.telnevia.talk.exercise.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.AppConfig;
import com.telnevia.talk.bean.acc.UserExtra;
import com.telnevia.talk.bean.lesson.AudioClassInfoBean;
import com.telnevia.talk.bean.lesson.MissionBean;
import com.telnevia.talk.bean.lesson.MissionRankBean;
import com.telnevia.talk.bean.ranking.MissionRankRep;
import com.telnevia.talk.cache.store.SentenceCache;
import com.telnevia.talk.cache.store.UserKeys.UserSession;
import com.telnevia.talk.core.AppCore;
import com.telnevia.talk.download.DownloadTaskFactory;
import com.telnevia.talk.drawable.RoundedBorderDrawable;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.telnevia.talk.util.ToastHelper;
import com.telnevia.talk.view.ProgressTask.ProgressBarTask;
import com.talk51.afast.log.Logger;
import com.talk51.afast.view.RecycleImageView;

import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.Closeables;
import app.frame.Closeables.AppHolder;
import app.frame.Closeables.ViewHelper;
import app.frame.JsonUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class MissionViews implements Closeables {

    /**
     * Shows a positive count as text. Zero or a negative count hides the view with INVISIBLE, so
     * it keeps its space and the neighbouring views do not shift.
     */
    public static void showCount(TextView tv, int count) {
        if (count > 0) {
            tv.setText(String.valueOf(count));
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Card variant that adds a teacher's name, profile and avatar to the common mission fields. It
     * never sets maskView, so setClickableState does nothing for it.
     */
    public static class MiniMissionItem extends BaseMissionItem {

        private TextView teacherNameView;
        private TextView teacherDescView;
        private RecycleImageView teacherAvatarView;

        public MiniMissionItem(ActivityHost page) {
            super(page, R.layout.page_mission_mini_class);
            teacherNameView = (TextView) rootView.findViewById(R.id.mTvTeaName);
            teacherDescView = (TextView) rootView.findViewById(R.id.mTvTeaDesc);
            teacherAvatarView = (RecycleImageView) rootView.findViewById(R.id.mIvTea);

            // Shows the third rank slot from the start; MissionItem does the same for the fifth
            // slot.
            rankTopLayouts[2].setVisibility(View.VISIBLE);
            setItemBackground(0xfff7575a);
        }

        /**
         * A null bean leaves the card untouched. A missing extra still binds the mission fields
         * but leaves the teacher views as they were.
         */
        public void bindTeacher(MissionBean bean, int missionIndex) {
            if (bean == null) {
                return;
            }
            bindMission(bean, missionIndex);
            MissionBean.Extra extra = bean.extra;
            if (extra != null) {
                teacherNameView.setText(extra.teacherName);
                teacherDescView.setText(extra.teacherProfile);
                teacherAvatarView.init(extra.teacherAvatar, defaultAvatarOptions);
            }
        }
    }

    /**
     * Card for a mission whose files must be on disk before it can be used. Four panels share one
     * spot, and showPanel shows one of them. The two layout variants map the three buttons to
     * different view ids. coinText, scoreText, pkText and starProgress are looked up only in the
     * old layout.
     */
    public static class MissionItem extends BaseMissionItem {

        public RelativeLayout lockLayout;
        public RelativeLayout startLayout;
        public RelativeLayout downloadLayout;

        public ViewGroup opLayout;

        // 0:不可用 1:准备下载 2:下载中 3:可用
        static final int UNAVAILABLE = 0;
        static final int READY = 1;
        static final int DOWNLOADING = 2;
        static final int AVAILABLE = 3;

        /**
         * checkDownloaded uses this as a bit set rather than as a panel constant. Bit 1 means the
         * mission zip is present; bit 2 means the class audio is present or not needed. Only the
         * value 3 counts as ready.
         */
        public int downloadState = UNAVAILABLE;
        View primaryButton;
        View secondaryButton;
        View tertiaryButton;
        public TextView scoreText;
        public TextView coinText;
        public TextView pkText;

        public ProgressBar downloadProgress;
        public TextView downloadPercent;

        public TextView startText;
        public ImageView startLeftIcon, startRightIcon;

        public MissionBean mission;
        public AudioClassInfoBean classInfo;

        /**
         * True when the exam list parses to at least one entry; set in bind.
         */
        private boolean hasExam = false;

        private int pkTotal;
        /**
         * Index 0 holds the coin count read from SentenceCache, and only that slot is read here.
         */
        private int[] coinAndStar = new int[2];

        private DisplayImageOptions coverOptions;
        public RecycleImageView coverImage; // not null if newLayout is true

        /**
         * newLayout picks the layout and which ids back the three buttons. For example, the speak
         * view is the primary button in the new layout but the secondary one in the old layout.
         * The lock, start and download panels are looked up the same way in both.
         */
        public MissionItem(ActivityHost page, boolean newLayout) {
            super(page, newLayout ? R.layout.page_mission_new_class : R.layout.page_simple_mission);
            this.maskView = rootView.findViewById(R.id.mVMask);
            this.newLayout = newLayout;
            opLayout = (ViewGroup) rootView.findViewById(R.id.mRlOp);
            if (newLayout) {
                coverImage = (RecycleImageView) rootView.findViewById(R.id.mRivCover);
                primaryButton = opLayout.findViewById(R.id.mTvSpeak);
                secondaryButton = opLayout.findViewById(R.id.mTvClass);
                tertiaryButton = opLayout.findViewById(R.id.mTvRedOff);
                coverOptions = ImageLoaderHelper.buildOptions(R.drawable.miss_pic_bg, AppHolder.dpToPx(10), AppHolder.dpToPx(10), 0, 0);
            } else {
                starProgress = (ProgressBar) rootView.findViewById(R.id.mProStars);
                coinText = (TextView) opLayout.findViewById(R.id.mTvCoin);
                scoreText = (TextView) opLayout.findViewById(R.id.mTVScore);
                pkText = (TextView) opLayout.findViewById(R.id.mTvExploits);
                primaryButton = opLayout.findViewById(R.id.mTvPass);
                secondaryButton = opLayout.findViewById(R.id.mTvSpeak);
                tertiaryButton = opLayout.findViewById(R.id.mTvPk);
                setItemBackground(0xfffd8102);
            }
            lockLayout = (RelativeLayout) rootView.findViewById(R.id.mRlLock);
            startLayout = (RelativeLayout) rootView.findViewById(R.id.mRlStart);
            downloadLayout = (RelativeLayout) rootView.findViewById(R.id.mRlDown);

            startText = (TextView) startLayout.findViewById(R.id.mTvStart);
            startLeftIcon = (ImageView) startLayout.findViewById(R.id.mIvStartLeft);
            startRightIcon = (ImageView) startLayout.findViewById(R.id.mIvStartRight);

            downloadProgress = (ProgressBar) downloadLayout.findViewById(R.id.mPbDown);
            downloadPercent = (TextView) downloadLayout.findViewById(R.id.mTvPer);

            rankTopLayouts[4].setVisibility(View.VISIBLE);
        }

        /**
         * Re-reads the disk and redraws only when readiness has changed. Readiness is captured
         * before checkDownloaded runs, so a locked card or an unchanged state returns early. The
         * mismatch report is sent whenever checkDownloaded finds the card not ready, even when
         * nothing has changed.
         */
        public void refreshState(boolean animated) {
            boolean isReady = isReady();
            if (!checkDownloaded()) {
                showMismatchError();
            }
            if (isLocked || isReady == isReady())
                return;
            if (isReady() && animated)
                playStartAnimation();
            else
                showPanel(isReady() ? AVAILABLE : READY);
        }

        /**
         * Must run before refreshState, startDownload or the animations, since they all read
         * mission. classInfo is parsed only when eClassInfo is non-empty. hasExam needs the exam
         * list to parse to a non-empty list.
         */
        public void bind(int missionIndex, MissionBean mission, boolean unlocked, String cover) {
            isLocked = !unlocked;
            this.mission = mission;
            if (!TextUtils.isEmpty(this.mission.eClassInfo))
                classInfo = JsonUtils.fromJson(this.mission.eClassInfo, AudioClassInfoBean.class);
            ArrayList<String> examList = JsonUtils.parseList(mission.examInfo, String.class);
            hasExam = examList != null && examList.size() > 0;

            bindMission(mission, missionIndex);
            // Sets the download bits, so the isReady calls below reflect the files on disk.
            checkDownloaded();
            if (newLayout && !TextUtils.isEmpty(cover))
                coverImage.init(cover, coverOptions);

            // Old-layout cards fill in the star, coin, PK and score values. A ready new-layout
            // card whose mission has both an exam and class audio makes prepareMissionButtons
            // return false, so that branch reveals both arrows directly.
            if (unlocked) {
                if (!newLayout) {
                    coinAndStar = SentenceCache.getGoldStats(mission.missionId);
                    starProgress.setProgress(mission.curStar);
                    coinText.setText(coinAndStar[0] + "");
                    coinText.setVisibility(coinAndStar[0] > 0 ? View.VISIBLE : View.INVISIBLE);

                    UserExtra.Pk pk = UserSession.getPk();
                    // The total adds draws, losses and wins. With 3 wins, 1 loss and 0 draws the
                    // label reads 4战3胜. With no games, the label's visibility is left as it was.
                    pkTotal = pk.draw + pk.lose + pk.win;
                    if (0 != pkTotal) {
                        pkText.setText(pkTotal + "战" + pk.win + "胜");
                        pkText.setVisibility(View.VISIBLE);
                    }

                    MissionViews.showCount(scoreText, mission.curScore);
                } else if (isReady() && !prepareMissionButtons()) {
                    // new layout
                    ViewHelper.setVisibility(rootView, R.id.mIvArrow1, View.VISIBLE);
                    ViewHelper.setVisibility(rootView, R.id.mIvArrow2, View.VISIBLE);
                }

                // An unlocked card shows the operation panel when both bits are set, and the start
                // panel otherwise.
                showPanel(isReady() ? AVAILABLE : READY);
            } else {
                showPanel(UNAVAILABLE);
            }
        }

        /**
         * 当关卡资源错乱时会调用此方法
         */
        private void showMismatchError() {
            // The report includes the lesson and mission ids so the mismatch can be traced; the
            // toast appears only in debug mode.
            Analytics.reportError(mission.lessonId + ":" + mission.missionId + ":mission's mp3 zip and db mismatched");
            if (AppConfig.debugMode) ToastHelper.showShortToast("关卡资源不正确,欢迎您反馈给我们!");
        }

        final void showPanel(int panelState) {
            if (isLocked)
                panelState = 0; // 锁定的关卡一直显示锁定面板
            // Each panel is visible only for its own state, so a value outside 0 to 3 hides all
            // four.
            lockLayout.setVisibility(panelState == UNAVAILABLE ? View.VISIBLE : View.GONE);
            startLayout.setVisibility(panelState == READY ? View.VISIBLE : View.GONE);
            downloadLayout.setVisibility(panelState == DOWNLOADING ? View.VISIBLE : View.GONE);
            opLayout.setVisibility(panelState == AVAILABLE ? View.VISIBLE : View.GONE);
        }

        public void startDownload() {
            // Always starts with the mission zip (last argument false); onFinished chains the
            // class audio download if it is needed. The key is kept in taskKey, and the task is
            // attached to this card's progress bar.
            taskKey = DownloadTaskFactory.create(mission.lessonId,
                    mission.missionId, mission.zipPath, mission.lastUpdateTime, false);
            attachProgressBar(taskKey, downloadProgress);
            showPanel(DOWNLOADING);
            postUpdate(0);
        }

        public boolean checkDownloaded() {
            // Sets the value to 1 when the mission zip with this lastUpdateTime is on disk. It
            // then adds bit 2 when the class audio is on disk or the mission has no class audio
            // zip. If the zip check fails, the bits set earlier are kept.
            String lessonId = mission.lessonId, missionId = mission.missionId;
            if (AppCore.isDownloaded(lessonId, missionId, mission.lastUpdateTime, false)) {
                downloadState = 1;
            }
            // 没有对应的音频时，当作已下载处理
            if (classInfo != null && !TextUtils.isEmpty(classInfo.zipPath)) {
                if (AppCore.isDownloaded(lessonId, missionId, classInfo.lastUpdateTime, true))
                    downloadState |= 2;
            } else {
                downloadState |= 2;
            }
            return isReady();
        }

        public boolean isReady() {
            return downloadState == 3;
        }

        @Override
        protected boolean updateProgress(int progress) {
            // Maps the two downloads onto one 0 to 100 bar. While bit 1 is clear the mission zip
            // is loading, and 60 shows as 30%. Once bit 1 is set the class audio is loading, and
            // 60 shows as (60+100)/2 = 80%.
            if ((downloadState & 1) != 0)
                progress += 100;
            progress /= 2;
            downloadPercent.setText(progress + "%");
            return super.updateProgress(progress);
        }

        @Override
        protected void onFinished() {
            Logger.i("MissionItem", "下载完成");
            // Re-reads the disk to pick the next step. If both parts are present, the start
            // animation plays. If only the mission zip is present, the class audio download starts
            // (flag true) on the same bar. Anything else falls back to the start panel with a
            // mismatch report.
            checkDownloaded();
            if (downloadState == 3) {
                playStartAnimation();
            } else if (downloadState == 1) {
                taskKey = DownloadTaskFactory.create(mission.lessonId,
                        mission.missionId, classInfo.zipPath, classInfo.lastUpdateTime, true);
                attachProgressBar(taskKey, downloadProgress);
                postUpdate(0);
            } else {
                showPanel(READY);
                showMismatchError();
            }
            // Old-layout cards also send the page message code 2012.
            if (!newLayout)
                page.sendMessage(2012, 0, 0, 0);
        }

        @Override
        protected void onReset() {
            // On a failed download the card shows a network error toast, returns to the start
            // panel so the user can retry, and clears the bar.
            Logger.i("MissionItem", "下载失败");
            ToastHelper.showShortToast(R.string.download_net_err);
            showPanel(READY);
            downloadProgress.setProgress(0);
        }

        /**
         * 刷新面板状态
         */
        public void updatePanel(boolean goAhead) {
            // With goAhead false nothing happens. With true, any running download is cancelled
            // before the panel is redrawn from the current bits.
            if (goAhead) {
                // 取消可能的下载任务
                super.cancel(false);
                showPanel(isReady() ? AVAILABLE : READY);
            }
        }

        /**
         * Handles a mission that lacks an exam or lacks class audio. It sets the button and arrow
         * visibility directly, shows the operation panel and returns true, so no animation is
         * needed. A mission with both an exam and class audio returns false and its views are left
         * untouched.
         */
        private boolean prepareMissionButtons() {
            boolean finished = false;
            if ((!hasExam || classInfo == null || TextUtils.isEmpty(classInfo.zipPath))) {
                primaryButton.setVisibility(View.VISIBLE);
                tertiaryButton.setVisibility(hasExam ? View.VISIBLE : View.GONE);
                secondaryButton.setVisibility(classInfo != null
                        && !TextUtils.isEmpty(classInfo.zipPath) ? View.VISIBLE : View.GONE);
                ViewHelper.setVisibility(rootView, R.id.mIvArrow1, classInfo != null
                        && !TextUtils.isEmpty(classInfo.zipPath) ? View.VISIBLE : View.GONE);
                ViewHelper.setVisibility(rootView, R.id.mIvArrow2, hasExam ? View.VISIBLE : View.GONE);
                showPanel(AVAILABLE);
                finished = true;
            }
            return finished;
        }

        /**
         * Turns the start panel into the buttons. The start text shrinks horizontally to nothing
         * in 230 ms while the two icons slide into place, and StartAnimListener drives the rest of
         * the chain. New-layout cards that prepareMissionButtons can handle skip the animation.
         */
        public void playStartAnimation() {
            if (newLayout && prepareMissionButtons())
                return;
            startText.setText("");
            downloadLayout.setVisibility(View.GONE);

            // The start panel must be visible for its text animation to show, because the download
            // panel replaces it while a download is running.
            if (startLayout.getVisibility() != View.VISIBLE)
                startLayout.setVisibility(View.VISIBLE);

            final ScaleAnimation upAnim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            upAnim.setDuration(230);
            upAnim.setFillAfter(true);
            upAnim.setAnimationListener(new StartAnimListener(this));

            // Start offset for each icon: half the panel width minus half the icon width. It uses
            // measured sizes, so it is 0 before layout. With a 300 px panel and a 40 px icon,
            // moveX is 150 - 20 = 130, so the left icon starts 130 px left of its place and the
            // right icon 130 px right of it.
            int moveX = startLayout.getMeasuredWidth() / 2
                    - startLeftIcon.getMeasuredWidth() / 2;
            slideIn(startLeftIcon, -moveX);
            slideIn(startRightIcon, moveX);

            // Only this text animation carries a listener; the icon slides have none.
            startText.startAnimation(upAnim);
        }

        /**
         * Moves the view from deltaX pixels away back to its layout position in 230 ms, the same
         * length as the text animation.
         */
        private void slideIn(View view, int deltaX) {
            TranslateAnimation translateAnimation = new TranslateAnimation(deltaX, 0, 0, 0);
            translateAnimation.setDuration(230);
            view.startAnimation(translateAnimation);
        }

        /**
         * Second stage, run from ShowButtonsTask. It shows the operation panel with only the
         * primary button visible and grows that button from 70% to full size in 150 ms;
         * ButtonsAnimListener then slides in the other two buttons. The old-layout stats are
         * hidden here so fadeInStats can reveal them later.
         */
        final void showButtonsAnimated() {
            ScaleAnimation buttonsAnim = new ScaleAnimation(0.7f, 1.0f, 0.7f, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            buttonsAnim.setDuration(150);
            buttonsAnim.setFillAfter(true);

            if (!newLayout) {
                coinText.setVisibility(View.INVISIBLE);
                pkText.setVisibility(View.INVISIBLE);
                scoreText.setVisibility(View.INVISIBLE);
            }
            opLayout.setVisibility(View.VISIBLE);
            tertiaryButton.setVisibility(View.INVISIBLE);
            secondaryButton.setVisibility(View.INVISIBLE);
            buttonsAnim.setAnimationListener(new ButtonsAnimListener(this));

            primaryButton.startAnimation(buttonsAnim);
        }

        /**
         * Slides the view in from delta pixels while fading it from transparent to opaque over 230
         * ms, with one interpolator shared by both parts of the set. FadeAnimListener makes the
         * view visible at the start and runs the final step at the end.
         */
        final void slideAndFade(final View view, int delta) {
            TranslateAnimation anim = new TranslateAnimation(delta, 0, 0, 0);
            AlphaAnimation alpha = new AlphaAnimation(0, 1);
            AnimationSet set = new AnimationSet(true);
            set.setDuration(230);
            set.addAnimation(alpha);
            set.addAnimation(anim);
            set.setAnimationListener(new FadeAnimListener(this, view));
            view.startAnimation(set);
        }

        /**
         * Final stage for old-layout cards, reached from FadeAnimListener. Stats with positive
         * values fade in and the rest become GONE. 250 ms later, ShowPanelTask settles the card on
         * the operation panel.
         */
        final void fadeInStats() {
            AlphaAnimation alpha = null;
            // One AlphaAnimation is created lazily and shared by every stat that fades in, so
            // those stats animate together under one StatsFadeListener.
            if (coinAndStar[0] > 0) {
                coinText.setVisibility(View.VISIBLE);
                alpha = getFadeAnimation(alpha);
                coinText.startAnimation(alpha);
            } else {
                coinText.setVisibility(View.GONE);
            }

            if (mission.curScore > 0) {
                scoreText.setVisibility(View.VISIBLE);
                alpha = getFadeAnimation(alpha);
                scoreText.startAnimation(alpha);
            } else {
                scoreText.setVisibility(View.GONE);
            }

            if (pkTotal > 0) {
                pkText.setVisibility(View.VISIBLE);
                pkText.startAnimation(getFadeAnimation(alpha));
            } else {
                pkText.setVisibility(View.GONE);
            }

            pkText.postDelayed(new ShowPanelTask(this), 250);
        }

        /**
         * Returns the given animation when one exists, so only the first caller builds it: alpha
         * from 0.5 to 1.0 over 230 ms, held at the end.
         */
        private AlphaAnimation getFadeAnimation(AlphaAnimation alpha) {
            if (alpha == null) {
                alpha = new AlphaAnimation(0.5f, 1.0f);
                alpha.setDuration(230);
                alpha.setFillAfter(true);
                alpha.setAnimationListener(new StatsFadeListener(this));
            }
            return alpha;
        }
    }

    /**
     * Common card. It inflates the layout, tags the root view with this item, and holds the name
     * fields and five rank slots. Download progress handling comes from ProgressBarTask.
     */
    public static class BaseMissionItem extends ProgressBarTask {

        public View rootView;
        public ActivityHost page;

        public TextView seqText;
        public TextView cnText;
        public TextView enText;
        public ProgressBar starProgress;

        public boolean newLayout;
        public boolean isLocked = false;

        public View maskView;

        public View itemView;

        public DisplayImageOptions defaultAvatarOptions;
        /**
         * Five fixed slots for top-ranked users, filled by bindRank.
         */
        public RelativeLayout[] rankTopLayouts = new RelativeLayout[5];

        public LinearLayout rankTopContainer;
        public TextView rankCountText;

        public BaseMissionItem(ActivityHost page, int layout) {
            this.page = page;
            rootView = View.inflate(this.page.getActivity(), layout, null);
            rootView.setTag(this);

            seqText = (TextView) rootView.findViewById(R.id.mTvSeq);
            enText = (TextView) rootView.findViewById(R.id.mTvEn);
            cnText = (TextView) rootView.findViewById(R.id.mTvCn);

            itemView = rootView.findViewById(R.id.mRlItem);

            rankTopLayouts[0] = (RelativeLayout) rootView.findViewById(R.id.mRlRankTop1);
            rankTopLayouts[1] = (RelativeLayout) rootView.findViewById(R.id.mRlRankTop2);
            rankTopLayouts[2] = (RelativeLayout) rootView.findViewById(R.id.mRlRankTop3);
            rankTopLayouts[3] = (RelativeLayout) rootView.findViewById(R.id.mRlRankTop4);
            rankTopLayouts[4] = (RelativeLayout) rootView.findViewById(R.id.mRlRankTop5);
            rankTopContainer = (LinearLayout) rootView.findViewById(R.id.mLlRankTop);
            rankCountText = (TextView) rootView.findViewById(R.id.mTvRankCount);

            defaultAvatarOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_nologin_person, 300);
        }

        /**
         * The sequence number is one-based and is shown only in the old layout. dialogType 3
         * leaves the English name unset. On small screens the margins shrink: the Chinese name
         * gets an 8 dp top margin, or 3 dp for type 3; the English name gets a 15 dp top margin,
         * plus a 5 dp bottom margin only for type 3.
         */
        public void bindMission(MissionBean bean, int missionIndex) {
            if (!newLayout)
                seqText.setText(missionIndex + 1 + "");
            if (3 != bean.dialogType) {
                enText.setText(bean.missionNameEn);
            }

            if (AppHolder.isSmallScreen()) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cnText.getLayoutParams();
                params.setMargins(0, AppHolder.dpToPx(3 != bean.dialogType ? 8 : 3), 0, 0);
                cnText.setLayoutParams(params);
                params = (RelativeLayout.LayoutParams) enText.getLayoutParams();
                params.setMargins(0, AppHolder.dpToPx(15), 0, 3 == bean.dialogType ? AppHolder.dpToPx(5) : 0);
                enText.setLayoutParams(params);
            }
            cnText.setText(bean.missionName);
        }

        /**
         * The type caps how many entries are shown: 5 for type 4, 3 for type 2, and every entry
         * for other types. Slots from the shown count up to type are then hidden. For example,
         * type 4 with two entries fills slots 0 and 1 and hides slots 2 and 3.
         */
        public void bindRank(MissionRankBean.NormalData bean, int type) {
            int count = 0;
            count += bean.userNumber;

            rankCountText.setText(count + "");
            MissionRankRep.RankList[] rankList = bean.rankData;
            if (rankList != null) {
                // The medal and background images are set only while the first slot is hidden,
                // which is before any entry has been shown in it.
                if (rankTopLayouts[0].getVisibility() != View.VISIBLE) {
                    ((ImageView) rankTopLayouts[0].findViewById(R.id.mIvMissionRank1)).setImageResource(R.drawable.icon_misson_rank1);
                    ((ImageView) rankTopLayouts[1].findViewById(R.id.mIvMissionRank1)).setImageResource(R.drawable.icon_misson_rank2);
                    ((ImageView) rankTopLayouts[0].findViewById(R.id.mIvIconBg)).setImageResource(R.drawable.icon_misson_bg1);
                    ((ImageView) rankTopLayouts[1].findViewById(R.id.mIvIconBg)).setImageResource(R.drawable.icon_misson_bg2);
                    if (4 == type || rankList.length >= 3) {
                        ((ImageView) rankTopLayouts[2].findViewById(R.id.mIvMissionRank1)).setImageResource(R.drawable.icon_misson_rank3);
                        ((ImageView) rankTopLayouts[2].findViewById(R.id.mIvIconBg)).setImageResource(R.drawable.icon_misson_bg3);
                    }
                }

                int length = rankList.length;
                // For type 2 with three or more entries, the fifth slot is hidden if it is
                // showing.
                if (length >= 3 && 2 == type) {
                    if (rankTopLayouts[4] != null && 0 == rankTopLayouts[4].getVisibility()) {
                        rankTopLayouts[4].setVisibility(View.GONE);
                    }
                }
                int listLength;
                if (4 == type && length > 5) {
                    listLength = 5;
                } else {
                    listLength = length;
                }
                if (2 == type && listLength > 3) {
                    listLength = 3;
                }
                for (int index = 0; index < listLength; index++) {
                    ViewHelper.setText(rankTopLayouts[index], R.id.mETvName1, rankList[index].nickName);

                    RecycleImageView headIcon = (RecycleImageView) rankTopLayouts[index].findViewById(R.id.mIvIcon1);
                    headIcon.init(rankList[index].avatar, defaultAvatarOptions);

                    rankTopLayouts[index].setVisibility(View.VISIBLE);
                }
                for (int index = listLength; index < type; index++) {
                    if (rankTopLayouts[index] != null) {
                        rankTopLayouts[index].setVisibility(View.GONE);
                    }
                }
            }
        }

        /**
         * Adds 20 px to both the requested width and the requested height.
         */
        public void setItemSize(int width, int height) {
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            params.width = width + 20;
            params.height = height + 20;
            itemView.setLayoutParams(params);
        }

        /**
         * The last two sizes scale with the text paint's density; at density 3 they are 15 and
         * 136.
         */
        public void setItemBackground(int color) {
            float density = seqText.getPaint().density;
            itemView.setBackgroundDrawable(new RoundedBorderDrawable(10, 5 * density, 136 * density / 3, color));
        }

        /**
         * Only MissionItem's constructor sets maskView, so other cards skip this. The setter is
         * called only when the clickable state actually differs.
         */
        public void setClickableState(boolean enabled) {
            if (maskView != null && maskView.isClickable() != enabled) {
                maskView.setClickable(enabled);
            }
        }
    }
}

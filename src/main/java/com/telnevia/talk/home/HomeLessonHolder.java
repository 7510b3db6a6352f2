/*
 * Runs the home screen's my-lessons block as a single row exposed through SingleViewAdapter. The
 * view shows up to two unfinished lessons from MyLessonCache, or an empty state with a button when
 * there are none. refreshLessons rebinds only when MyLessonCache.updateTime has changed.
 * saveLessons writes freshly fetched lessons into the cache and bumps that time, which makes the
 * refreshLessons call that follows rebind. shouldRequest uses a short retry gap and a daily
 * interval to decide whether the caller should fetch again. Taps on either card image, the start
 * text or the empty-state button open SentenceAct.
 */
package com.telnevia.talk.home;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.activity.SentenceAct;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.lesson.LessonBean;
import com.telnevia.talk.cache.store.MyLessonCache;
import com.telnevia.talk.net.TimeUtil;
import com.telnevia.talk.core.LessonManager;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.telnevia.talk.view.AnimTextView;
import com.talk51.afast.view.RecycleImageView;
import app.adapter.ListCoordinator;
import app.database.DbManager;
import app.database.LocalDb;
import app.database.RemoteDb;
import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.Closeables;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

/**
 * 首页 - 我的课程
 */
public class HomeLessonHolder implements View.OnClickListener, ParamKeys, Closeables {


    /**
     * Group key under which the last request time and last success time are written to RemoteDb.
     */
    public static final String CACHE_KEY = "home_lesson";


    public SingleViewAdapter adapter;

    private DisplayImageOptions imageOptions;
    private View card;
    private View emptyView;

    /**
     * lesson2 is only set when lesson is, so the second card never shows without the first.
     */
    private LessonBean lesson;
    private LessonBean lesson2;

    private TextView startText;
    private AnimTextView progressText;
    private TextView nameText;
    private RecycleImageView lessonImage;

    private ImageView thumb;
    private ImageView thumb2;

    private View secondCard;
    private TextView nameText2;
    private RecycleImageView lessonImage2;
    private AnimTextView progressText2;

    /**
     * Percent last shown on each card, which is the starting point of the next upward animation.
     */
    private int lastPercent;
    private int lastPercent2;
    private long lastRefresh = -1;

    private ActivityHost host;
    /**
     * Both times are in TimeUtil.currentTime units, seconds by the 3 and 30 gaps in shouldRequest.
     * They start at 0 here and are written only by shouldRequest and saveLessons.
     */
    private int lastReqTime;
    private int lastOkTime;


    /**
     * The lesson card is added inside the empty-state layout, so one adapter view holds both and
     * bindLessons switches which is visible. lastRefresh starts at -1, so the first refresh loads
     * unless MyLessonCache.updateTime is also -1.
     */
    public HomeLessonHolder(ActivityHost host) {
        this.host = host;
        card = View.inflate(this.host.getContext(), R.layout.item_recommend_lesson, null);
        View root = View.inflate(this.host.getContext(), R.layout.item_recommend_lesson_null, null);
        emptyView = root.findViewById(R.id.ll_empty);
        ((ViewGroup) root).addView(card);
        adapter = new SingleViewAdapter(root);
        imageOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_lesson_normal_small, AppHolder.dpToPx(3.0F),
                AppHolder.dpToPx(3.0F), AppHolder.dpToPx(3.0F), AppHolder.dpToPx(3.0F));
        bindGoButton(emptyView);
        bindCards(card);
        refreshLessons();
    }

    /**
     * Reloads only when MyLessonCache.updateTime has moved since the last load. Returns true only
     * then. Both lessons are nulled first so a shorter result clears the old cards.
     */
    public boolean refreshLessons() {
        boolean dataReady = false;
        if (lastRefresh != MyLessonCache.updateTime) {
            lastRefresh = MyLessonCache.updateTime;
            // Asks for at most two unfinished lessons. A null or empty result leaves both lessons
            // null, which shows the empty state.
            ArrayList<LessonBean> myLessons = MyLessonCache.getUnfinishedLessons(2);
            lesson = null;
            lesson2 = null;
            if (myLessons != null && myLessons.size() > 0) {
                lesson = myLessons.get(0);
                if (myLessons.size() > 1) {
                    lesson2 = myLessons.get(1);
                }
            }
            bindLessons();
            dataReady = true;
        }
        return dataReady;
    }

    /**
     * Records the success time even when the result is empty, so shouldRequest waits a full day
     * before the next unforced request.
     */
    public void saveLessons(ArrayList<LessonBean> fetched) {
        lastOkTime = TimeUtil.currentTime();
        RemoteDb.RemoteValues.putInt(CACHE_KEY, "lastok", lastOkTime);
        if (fetched != null && fetched.size() > 0) {
            // The cache updates and the done marks run between one begin/end transaction pair.
            // Lessons with rate 1 or more are also marked done in LessonManager.
            DbManager.beginTransaction();
            MyLessonCache.updateFromLocal(fetched);
            MyLessonCache.insertOrUpdateAll(fetched);
            for (LessonBean b : fetched) {
                if (b.rate >= 1) {
                    LessonManager.markLessonDone(b.courseId, 2);
                }
            }
            DbManager.endTransaction();
            // Moving updateTime to the current milliseconds makes refreshLessons see a change and
            // rebind the cards.
            MyLessonCache.updateTime = System.currentTimeMillis();
            refreshLessons();
        } else {
            // An empty result still goes to the cache as null, and the cards are left as they are.
            MyLessonCache.updateFromLocal((ArrayList) null);
        }
    }


    /**
     * Returns true and records the request time only when both gaps are met. The retry gap is 3
     * with no lesson shown and 30 with one. After that, a request also needs forceRequest or a
     * full day (24 * 3600) since the last success. Example: with the last request at 100, a lesson
     * shown and now at 120, 120 < 130 gives false even when forced.
     */
    public boolean shouldRequest(boolean forceRequest) {
        boolean should = false;
        int lastReqTime = this.lastReqTime;
        int now = TimeUtil.currentTime();
        // 相隔3秒，或者30秒
        if (now >= lastReqTime + (lesson == null ? 3 : 30)) {
            int lastOkTime = this.lastOkTime;
            if (forceRequest || now >= lastOkTime + 24 * 3600) {
                this.lastReqTime = now;
                RemoteDb.RemoteValues.putInt(CACHE_KEY, "lastreq", this.lastReqTime);
                should = true;
            }
        }
        return should;
    }

    public void addLessonIds(ArrayList<Long> groupIds) {
        // Adds the id of the block's single view, built from its adapter id and 0.
        groupIds.add(ListCoordinator.makeId(adapter.adapterId, 0));
    }

    private void bindGoButton(View root) {
        Closeables.ViewHelper.setClickListener(root, R.id.mTvGoLesson, this);
    }

    /**
     * Caches the card views and wires the first card's image and start text, and the second card's
     * image, to onClick.
     */
    private void bindCards(View root) {
        nameText = (TextView) root.findViewById(R.id.mTvName);
        lessonImage = (RecycleImageView) root.findViewById(R.id.mIvLesson);

        startText = (TextView) root.findViewById(R.id.mTvStart);
        progressText = (AnimTextView) root.findViewById(R.id.mTvPro);
        lessonImage.setOnClickListener(this);
        startText.setOnClickListener(this);
        startText.setVisibility(View.VISIBLE);
        startText.setTag("RecommendMyLessonmWith");
        progressText.setVisibility(View.VISIBLE);
        Closeables.ViewHelper.setVisibility(root, R.id.mTvPresent, View.VISIBLE);
        secondCard = root.findViewById(R.id.mRlLesson1);
        nameText2 = (TextView) secondCard.findViewById(R.id.mTvName2);
        lessonImage2 = (RecycleImageView) secondCard.findViewById(R.id.mIvLesson2);
        lessonImage2.setOnClickListener(this);
        progressText2 = (AnimTextView) secondCard.findViewById(R.id.mTvPro2);
        progressText2.setVisibility(View.VISIBLE);
        Closeables.ViewHelper.setVisibility(root, R.id.mTvPresent2, View.VISIBLE);
    }

    /**
     * Shows the empty state when there is no first lesson, otherwise the first card. Progress is
     * rate * 100 truncated, so rate 0.456 gives 45. If the card last showed 30, it counts up from
     * 30 to 45; if it showed 45 or more, the new value is shown directly.
     */
    private void bindLessons() {
        LessonBean lesson = this.lesson;
        if (lesson == null) {
            emptyView.setVisibility(View.VISIBLE);
            card.setVisibility(View.GONE);
        } else {
            int percent = (int) (lesson.rate * 100);
            card.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            nameText.setText(lesson.courseName);
            lessonImage.init(lesson.coursePic, imageOptions);
            if (percent > lastPercent) {
                progressText.animateText("" + lastPercent, "" + percent);
            } else {
                progressText.showText("" + percent, false);
            }
            lastPercent = percent;
        }

        // With no first lesson, lesson2 is also null, so the empty state hides the second card as
        // well.
        LessonBean lesson2 = this.lesson2;
        if (lesson2 != null) {
            int percent = (int) (lesson2.rate * 100);
            secondCard.setVisibility(View.VISIBLE);
            nameText2.setText(lesson2.courseName);
            lessonImage2.init(lesson2.coursePic, imageOptions);
            if (percent > lastPercent2) {
                progressText2.animateText("" + lastPercent2, "" + percent);
            } else {
                progressText2.showText("" + percent, false);
            }
            lastPercent2 = percent;
        } else {
            secondCard.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the guide once and marks it shown, or opens it every time the debug store holds
     * isLessonGuide.
     */
    public void showGuide() {
        boolean shouldShow = !LocalDb.LocalValues.getBoolean("guide", "lesson");
        LocalDb.LocalMapStore store = new LocalDb.LocalMapStore("debug");

        if (shouldShow || store.contains("isLessonGuide")) {
            new ActivityHost.ActivityLauncher(host, new LessonGuideFragment()).start();
            LocalDb.LocalValues.putBoolean("guide", "lesson", true);
        }
    }

    @Override
    public void onClick(View v) {
        // The start text and the first image use lesson, and the second image uses lesson2.
        // bindLessons shows each card only while its lesson is set. The empty-state button opens
        // SentenceAct with type 0 instead of a lesson.
        switch (v.getId()) {
            case R.id.mTvStart:
                Analytics.onEvent("tj_home", "开始");
                new ActivityHost.ActivityLauncher(v.getContext(),
                        SentenceAct.class, 2000).put("lessonId", lesson.courseId).start();
                break;
            case R.id.mIvLesson:
                Analytics.onEvent("tj_home", "我的课程卡片");
                new ActivityHost.ActivityLauncher(v.getContext(),
                        SentenceAct.class, 2000).put("lessonId", lesson.courseId).start();
                break;
            case R.id.mIvLesson2:
                Analytics.onEvent("tj_home", "我的课程卡片");
                new ActivityHost.ActivityLauncher(v.getContext(),
                        SentenceAct.class, 2000).put("lessonId", lesson2.courseId).start();
                break;
            case R.id.mTvGoLesson:
                Analytics.onEvent("tj_home", "现在就去");
                new ActivityHost.ActivityLauncher(v.getContext(),
                        SentenceAct.class, 2800).put("type", 0).start();
                break;
        }
    }
}

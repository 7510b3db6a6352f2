/*
 * Shows one lesson's missions as a horizontally paged set of cards, and keeps the lesson, its
 * missions and its sentences in the local caches in step with the server. On creation the lesson
 * id is read from the arguments and the cached lesson is bound through reloadMissions and
 * bindLessonView. requestLessonIfStale then asks the server for details, and onResponse stores the
 * reply through saveLessonDetail before the cards are rebuilt. The missions list, the missionViews
 * array and the pager positions are indexed together, so mission i, item i and page i describe the
 * same mission. Clicks and broadcast events mostly act on the pager's current item, while the
 * inner DownloadTask walks the regular mission items one after another.
 */
package com.telnevia.talk.home;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.bean.lesson.LessonBean;
import com.telnevia.talk.bean.lesson.MissionBean;
import com.telnevia.talk.bean.lesson.MissionRankBean;
import com.telnevia.talk.bean.lesson.SentenceBean;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.AppConfig;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.core.AppCore;
import com.telnevia.talk.core.ErrorCodes;
import com.telnevia.talk.core.LessonManager;
import com.telnevia.talk.cache.store.MissionCache;
import com.telnevia.talk.cache.store.MyLessonCache;
import com.telnevia.talk.cache.store.SentenceCache;
import com.telnevia.talk.cache.store.UserKeys.UserSession;
import com.telnevia.talk.util.DialogHelper;
import com.telnevia.talk.download.DownloadTaskFactory;
import com.telnevia.talk.post.PostDetailFragment;
import com.telnevia.talk.home2.AchieveShareFragment;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.home2.LevelUpgradeFragment;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.net.TimeUtil;
import com.telnevia.talk.exercise.adapter.MissionViews.BaseMissionItem;
import com.telnevia.talk.exercise.adapter.MissionViews.MiniMissionItem;
import com.telnevia.talk.exercise.adapter.MissionViews.MissionItem;
import com.telnevia.talk.view.ProgressTask;
import com.telnevia.talk.view.ViewPagerEx;
import com.talk51.afast.utils.DataCleanUtil;
import com.talk51.afast.utils.NetUtil;

import java.util.ArrayList;
import java.util.List;

import com.nostra13.universalimageloader.core.ImageLoader;
import app.frame.Analytics;
import app.frame.ActivityHost.ActivityLauncher;
import app.frame.Closeables.ViewHelper;
import app.database.DbManager;
import app.database.LocalDb.LocalValues;
import app.database.RemoteDb.RemoteMapStore;
import app.database.RemoteDb.RemoteValues;
import app.util.BitmapBlurrer;
import app.util.PropertyCache;

public class LessonDetailFragment extends BaseTitleFragment implements ViewPager.OnPageChangeListener, ParamKeys,
        RequestBuilder.RequestListener2, ApiCallback {
    /**
     * Request ids handed to RequestBuilder.setRequestId; onResponse and onRequestError switch on
     * them to tell the lesson-detail reply from the mission-rank reply.
     */
    private static final int REQUEST_LESSON_DETAIL = 1200;
    private static final int REQUEST_MISSION_RANK = 1202;
    private static final int REQUEST_EXTRA = 1203;

    /**
     * Event codes, either matched in the onEvent switch or passed to sendEvent; the public ones
     * can be referred to from outside this class.
     */
    public static final int EVENT_LESSON_READY = 2000;
    private static final int EVENT_EXCHANGE_DONE = 2001;
    public static final int EVENT_SPECIAL_UNLOCK = 2002;
    private static final int EVENT_OPEN_SPEAK = 2003;
    private static final int EVENT_OPEN_PRACTICE = 2004;
    private static final int EVENT_OPEN_EXAM = 2005;
    private static final int EVENT_OPEN_RANK = 2006;
    /**
     * Broadcast by sendLessonProgress with the lesson id as data: 1 when the lesson is first
     * synced, 0 when it is deleted.
     */
    public static final int EVENT_PK_DONE = 2009;
    private static final int EVENT_OPEN_PK = 2010;
    /**
     * In onEvent this code opens the PK matching panel for the current mission once the permission
     * check passes.
     */
    private static final int downloadTaskId = 2011;
    public static final int EVENT_PRACTICE_DONE = 2012;
    public static final int EVENT_EXAM_DONE = 2013;
    public static final int EVENT_RANK_DONE = 2014;
    private static final int EVENT_REFRESH_LIST = 2015;
    /**
     * Dialog ids and tags. TYPE_DELETE_LESSON is the dialog id for both the delete dialog and the
     * non-WiFi download dialog, and also the tag of the download dialog; TYPE_DELETE_CONFIRM tags
     * the delete dialog, so onClick can tell the two apart by tag.
     */
    private static final int TYPE_DELETE_LESSON = 301;
    private static final int TYPE_DOWNLOAD_ALL = 303;
    private static final int TYPE_DELETE_CONFIRM = 304;
    /**
     * Page size in pixels, computed by layoutMissionPager from the screen size and handed to every
     * mission item through setItemSize.
     */
    private int pageWidth = 0;
    private int pageHeight = 0;
    /**
     * Missions of the lesson in their saved order; position i here matches missionViews[i] and
     * pager page i.
     */
    private ArrayList<MissionBean> missions;
    /**
     * Keys of the PropertyCache file kept in the lesson directory, holding the top rank list and
     * the time it was written.
     */
    private static final String RANK_DATA_KEY = "k_rank_data";
    private static final String NORMAL_DATA_KEY = "k_mormal_data";
    private static final String LAST_MODIFY_TIME_KEY = "k_last_motify_time";
    private String lessonId;
    /**
     * Full-size error overlay, created the first time the detail request fails while no missions
     * are cached, and detached again on the next successful detail reply.
     */
    private RelativeLayout networkErrorView;
    private ViewPagerEx missionPager;
    ImageView coverImage;
    private ImageView deleteIcon;
    private LinearLayout dotGroup;
    private LinearLayout dotLayout;
    private RelativeLayout downAllLayout;
    private TextView lessonNameView, levelView;
    /**
     * Adapter whose page count follows the length of missionViews, so resizing that array changes
     * the number of pages.
     */
    private MissionPagerAdapter pagerAdapter = new MissionPagerAdapter();
    /**
     * 记录所有的MissionItem，但不能保证全部创建
     */
    private BaseMissionItem[] missionViews = null;
    /**
     * Top rank entries, filled first from the disk cache in fetchRankData and then replaced by the
     * server's reply.
     */
    private ArrayList<MissionRankBean.NormalData> rankData = null;
    /**
     * Receives the cover image that bindLessonView loads asynchronously for the lesson.
     */
    private SimpleImageLoadingListener imageListener = new BlurLoadListener(this);
    /**
     * Page name used in every Analytics.onEvent call here; bindLessonView switches it to
     * "tj_new_mission" for lessons of type 2.
     */
    private String statPage = "lesson_detail";
    private LessonBean lesson;
    private Button downAllButton;
    private ProgressBar downloadProgress;
    /**
     * Set by event 9006 while the fragment is not resumed, so the refresh it asks for is posted
     * from onResume instead.
     */
    private boolean pendingRefresh = false;

    /**
     * The view tree is built only on the first call; later calls return the cached rootView
     * without reloading. debugMode needs both the app config flag and the local
     * "isdebug"/"isShowId" value.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            Analytics.onEvent(statPage, "进入");
            debugMode = AppConfig.debugMode && LocalValues.getBoolean("isdebug", "isShowId");
            rootView = inflater.inflate(R.layout.frag_lesson_mission, null);
            setPageName("课程详情页面");
            coverImage = (ImageView) rootView.findViewById(R.id.mIvPic);
            missionPager = (ViewPagerEx) rootView.findViewById(R.id.mVpMiss);
            downAllLayout = (RelativeLayout) rootView.findViewById(R.id.mRlDownAll);
            downAllButton = (Button) rootView.findViewById(R.id.mBtnDownAll);
            downloadProgress = (ProgressBar) rootView.findViewById(R.id.mPbAll);
            dotGroup = (LinearLayout) rootView.findViewById(R.id.mLlDotGroup);
            dotLayout = (LinearLayout) rootView.findViewById(R.id.mLlDots);
            lessonNameView = (TextView) rootView.findViewById(R.id.mTvLessonName);
            levelView = (TextView) rootView.findViewById(R.id.mTvLevel);
            deleteIcon = (ImageView) rootView.findViewById(R.id.mIvDel);

            // The pager reports page changes to this fragment, which moves the dots and title in
            // onPageSelected.
            missionPager.setOnPageChangeListener(this);
            missionPager.setOffscreenPageLimit(2);

            // Runs after every view lookup above, because loading the lesson immediately binds the
            // cards, dots, title and icons.
            loadArgumentsAndLesson();
        }
        return rootView;
    }

    /**
     * Each resume reloads missions when the remote "mission"/"update" flag is set, moves the pager
     * to LessonManager's current mission, checks the pass-all flag for lessons not of type 2 and
     * delivers a refresh queued while paused.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (RemoteValues.getBoolean("mission", "update")) {
            // The flag is removed before reloading so one set flag causes one reload.
            RemoteValues.remove("mission", "update");
            reloadMissions();
        }

        syncCurrentMission();

        if (lesson != null && lesson.lessonType != 2) {
            checkPassAllFlag();
        }

        if (pendingRefresh) {
            pendingRefresh = false;
            // Posted with a 100 ms delay, the same as when event 9006 arrives while resumed.
            sendMessage(EVENT_REFRESH_LIST, 0, null, 100);
        }
    }

    /**
     * 同步当前关卡位置
     */
    private void syncCurrentMission() {
        // Nothing to move before the pager exists and missions are loaded.
        if (missionPager == null || missions == null || missions.size() == 0) {
            return;
        }

        // A negative order means LessonManager holds no current mission.
        int order = LessonManager.getCurrentOrder();
        if (order < 0) {
            return;
        }

        if (order != missionPager.getCurrentItem()) {
            // After the jump, onPageSelected is run directly so the dots and title follow the new
            // position.
            missionPager.setCurrentItem(order, false);
            onPageSelected(order);
        }
    }

    /**
     * 检查通过全部关卡的课程
     */
    private void checkPassAllFlag() {
        // The "passAll" store is a one-shot flag: once on, it is cleared and committed whatever
        // lesson it names, and the share page opens only when its lessonID equals this lesson's id
        // and missions are loaded.
        RemoteMapStore passAllStore = new RemoteMapStore("passAll");
        if (passAllStore.getBoolean("on")) {
            String lessonId = passAllStore.getString("lessonID");
            passAllStore.clear();
            passAllStore.commit(true);
            if (!TextUtils.isEmpty(lessonId) && lesson != null && !TextUtils.isEmpty(lesson.id()) && lessonId.equals(lesson.id())
                    && lesson != null && missions != null && missions.size() > 0) {
                new ActivityLauncher(this, new AchieveShareFragment()).put("type", 1).put("lessonId", lessonId).start();
            }
        }
    }

    // 初始化布局
    private void bindLessonView() {
        // Nothing is bound until missions exist, because the title, dots and download buttons all
        // depend on them.
        if (missions == null || missions.size() == 0) {
            return;
        }

        if (lesson.lessonType == 1) {
            int hardLevel = lesson.hardLevel;
            String courseDesc = lesson.courseDesc.replaceAll("\n", "");
            if (!TextUtils.isEmpty(courseDesc) && courseDesc.length() >= 60) {
                courseDesc = courseDesc.substring(0, 60) + ".....";
            }
            dotLayout.setVisibility(View.VISIBLE);
            // hardLevel 1 reads 新手级, 2 reads 提高级, and any other value reads 挑战级.
            levelView.setText(1 == hardLevel ? "新手级" : 2 == hardLevel ? "提高级" : "挑战级");
            levelView.setVisibility(View.VISIBLE);
            lessonNameView.setText(lesson.courseName);
        } else if (lesson.lessonType == 2) {
            statPage = "tj_new_mission";
            if (missions.size() > 1) {
                lessonNameView.setText((missionPager.getCurrentItem() + 1) + "/" + missions.size());
            }
        }

        ImageLoader.getInstance().loadImage(lesson.coursePic, imageListener);
        coverImage.setVisibility(View.VISIBLE);
        // The delete icon appears only for lessons already synced (updateTime above 0); for type 2
        // it turns into the "more" icon, which onClick answers with a popup instead of a dialog.
        if (hasLessonSynced()) {
            deleteIcon.setVisibility(View.VISIBLE);
            if (lesson.lessonType == 2) {
                deleteIcon.setImageResource(R.drawable.icon_acc_more);
            }
        }

        if (lesson.lessonType == 1) {
            updateDownloadButtons();
        }
    }

    /**
     * 从缓存加载关卡并刷新页面
     */
    private boolean reloadMissions() {
        // Reads the lesson's missions from MissionCache and applies gold values through
        // MyLessonCache. With no missions the pager is hidden and false is returned, so the caller
        // shows the loading state.
        missions = MissionCache.getMissionsByLesson(lesson.id());
        MyLessonCache.applyMissionGold(lesson, missions);
        if (missions == null || missions.size() == 0) {
            missionPager.setVisibility(View.INVISIBLE);
            return false;
        }

        layoutMissionPager();

        int size = missions.size();
        // Resizes missionViews to the mission count, keeping already built items in the slots that
        // remain.
        ensureMissionViewCount(size);

        // Unlock chain: each regular item is bound with whether every earlier regular mission
        // passed. For type 1 a mission passes with curScore of 60 or more; scores 80, 50, 0 bind
        // the items as true, true, false. Items of dialogType 3 neither read nor break the chain.
        boolean isMissionPass = true;
        for (int i = 0; i < size; i++) {
            MissionBean mb = missions.get(i);
            BaseMissionItem item = missionViews[i];
            if (mb.dialogType == 3) {
                // An existing item is reused unless its class no longer matches the mission's
                // dialogType; a replacement also gets its index tagged on the pager.
                if (item == null || !(item instanceof MiniMissionItem)) {
                    item = missionViews[i] = new MiniMissionItem(this);
                    item.setItemSize(pageWidth, pageHeight);
                    missionPager.setChildIndexTag(item.rootView, i);
                }
                ((MiniMissionItem) item).bindTeacher(mb, i);
            } else {
                if (item == null || !(item instanceof MissionItem)) {
                    item = missionViews[i] = new MissionItem(this, lesson.lessonType == 2);
                    missionPager.setChildIndexTag(item.rootView, i);
                }
                ((MissionItem) item).bind(i, mb, isMissionPass, lesson.coursePic);

                if (lesson.lessonType == 1) {
                    if (isMissionPass && mb.curScore < 60) {
                        isMissionPass = false;
                    }
                } else if (lesson.lessonType == 2) {
                    // For type 2 a mission counts as passed when it has no examInfo or is marked
                    // isPass.
                    isMissionPass = isMissionPass && (TextUtils.isEmpty(mb.examInfo) || mb.isPass);
                }
                item.setItemSize(pageWidth, pageHeight);
            }
        }

        if (lesson.lessonType == 1) {
            buildDots(size);
        }
        // The adapter is attached only the first time the pager becomes visible; after that
        // notifyDataSetChanged alone updates the pages.
        pagerAdapter.notifyDataSetChanged();
        if (missionPager != null) {
            if (missionPager.getVisibility() != View.VISIBLE) {
                missionPager.setAdapter(pagerAdapter);
                missionPager.setVisibility(View.VISIBLE);
            }
            // Picks the starting page each time missions are reloaded.
            selectInitialPage();
        }
        return true;
    }

    /**
     * Returns true when the array was created or resized. Items in the first min(old, new) slots
     * are kept: 5 items resized to 3 keeps 3, 3 resized to 5 keeps 3 and leaves 2 null slots for
     * reloadMissions to fill. A size below 1 leaves an existing array as it is.
     */
    private boolean ensureMissionViewCount(int size) {
        boolean update = true;
        if (missionViews == null) {
            missionViews = new BaseMissionItem[size];
        } else if (missionViews.length == size) {
            update = false;
        } else if (size >= 1) {
            BaseMissionItem[] newViews = new BaseMissionItem[size];
            if (size > missionViews.length) {
                size = missionViews.length;
            }
            for (int i = 0; i < size; ++i) {
                newViews[i] = missionViews[i];
            }
            missionViews = newViews;
        } else {
            update = false;
        }

        return update;
    }

    /**
     * With every regular mission ready both the download-all button and the progress bar are
     * hidden; otherwise only the button shows. setDownloadControls reads its flags inverted.
     */
    private void updateDownloadButtons() {
        if (allMissionsDownloaded()) {
            setDownloadControls(true, true);
        } else {
            setDownloadControls(false, true);
        }
    }

    /**
     * Writes a server reply inside one database transaction. A lesson already in memory takes the
     * new fields through LessonBean.Detail pull and push, so the existing object keeps the fields
     * Detail does not carry; otherwise the server object is adopted. Missions are renumbered
     * 0..n-1 and tied to the lesson, and sentences are renumbered per mission.
     */
    private void saveLessonDetail(LessonBean lesson, ArrayList<MissionBean> missions) {
        DbManager.beginTransaction();
        if (this.lesson != null) {
            LessonBean.Detail detail = new LessonBean.Detail();
            detail.pull(lesson);
            detail.lastTime = TimeUtil.currentTime();
            detail.push(this.lesson);
            // From here the parameter points at the merged in-memory lesson, so the rate and the
            // save below act on the same object the fragment shows.
            lesson = this.lesson;
        } else {
            this.lesson = lesson;
            this.lesson.lastTime = TimeUtil.currentTime();
        }
        this.lesson.v = 31;

        // The existing list object is cleared and refilled rather than replaced, so the missions
        // field keeps the same list.
        if (this.missions != null) {
            this.missions.clear();
        } else {
            this.missions = new ArrayList<MissionBean>();
        }

        int order = 0;
        for (MissionBean mb : missions) {
            mb.lessonId = lesson.id();
            mb.order = order++;
            this.missions.add(mb);
        }
        MissionCache.saveMissions(this.missions);

        for (MissionBean mb : missions) {
            // Sentence order restarts at 0 for every mission, and hardGold above 5 is stored as 5.
            order = 0;
            for (SentenceBean sentence : mb.sentenceList) {
                sentence.mission_id = mb.missionId;
                sentence.order = order++;
                if (sentence.hardGold > 5) {
                    sentence.hardGold = 5;
                }
                SentenceCache.saveSentence(sentence);
            }
        }

        boolean updateRate = false;
        // Only a synced lesson has its completion rate recomputed, and the stored rate only ever
        // rises: 0.6 stays 0.6 when the new value is 0.5. A rate of 1 marks the lesson done.
        if (this.lesson.updateTime > 0) {
            // 已同步的课程更新完成率
            float newRate = computeLessonRate(missions);
            if (newRate > lesson.rate) {
                lesson.rate = newRate;
                updateRate = true;
            }
            if (newRate >= 1f) {
                LessonManager.markLessonDone(lessonId, 1);
            }
        }

        if (updateRate) {
            // Bumping MyLessonCache.updateTime only when the rate grew marks the cache as changed.
            MyLessonCache.updateTime = System.currentTimeMillis();
        }

        MyLessonCache.save(lesson);

        sendEvent(8201, 1, null);
        DbManager.endTransaction();
    }

    /**
     * 通知课程同步状态变化
     */
    private void sendLessonProgress(int progress) {
        // Broadcasts EVENT_PK_DONE with the given state and the lesson id.
        sendEvent(EVENT_PK_DONE, progress, lessonId);
    }

    private void updateLessonState() {
        // The first call on an unsynced lesson computes its rate, marks it fresh, shows the delete
        // or "more" icon, broadcasts state 1 and tells the server to add the lesson, with no
        // listener. Every call then stamps updateTime, which is what makes hasLessonSynced true,
        // and saves the lesson. It runs before missions are opened or downloads start.
        if (!hasLessonSynced()) {
            lesson.rate = computeLessonRate(missions);
            TimeUtil.markLessonFresh(lesson.id(), true);
            if (lesson.lessonType == 2) {
                deleteIcon.setImageResource(R.drawable.icon_acc_more);
            }
            ViewHelper.setVisibility(rootView, R.id.mIvDel, View.VISIBLE);
            sendLessonProgress(1);
            new RequestBuilder().setUrl(ApiUrls.addLessonUrl).addParam("lessonId", lessonId).send(null);
        }
        lesson.updateTime = TimeUtil.currentTime();
        MyLessonCache.save(lesson);

        sendEvent(8201, 1, null);
        MyLessonCache.updateTime = System.currentTimeMillis();
    }

    /**
     * For type 2, counts the leading run of passed missions, taking the index of the last one in
     * that run whose examInfo is longer than 10 characters, over all missions. For other types,
     * type 3 missions are left out of the divisor and only scores of 60 or more count. Example: 5
     * missions, 1 of type 3, 2 scoring 80 gives 2 / 4 = 0.5.
     */
    private float computeLessonRate(ArrayList<MissionBean> missions) {
        // A null or empty list gives a rate of 0.
        float rate = 0;
        if (missions != null && missions.size() > 0) {
            float passNum = 0f;
            int num = 0;
            MissionBean mb;
            int len = missions.size();
            // For type 2, passed missions with shorter examInfo keep the earlier count: pass flags
            // true, true, false where only the first has long examInfo give 1 of 3.
            if (lesson.lessonType == 2) {
                for (int j = 0; j < len; j++) {
                    mb = missions.get(j);
                    if (mb.isPass) {
                        if (!TextUtils.isEmpty(mb.examInfo) && mb.examInfo.length() > 10) {
                            passNum = j + 1;
                        }
                    } else {
                        break;
                    }
                }
            } else {
                for (int j = 0; j < len; j++) {
                    mb = missions.get(j);
                    if (mb.dialogType == 3) {
                        ++num;
                    } else if (mb.curScore >= 60) {
                        ++passNum;
                    }
                }
            }

            if (lesson.lessonType == 2) {
                len = missions.size();
            } else {
                len = missions.size() - num;
            }
            // Float division, e.g. passNum 2 over len 4 gives 0.5.
            rate = (passNum / len);
        }

        return rate;
    }

    /**
     * Detail replies replace the cached lesson and rebuild the cards; rank replies bind the top
     * list to the cards and save it to disk. Both paths end the loading state, either directly or
     * through fetchRankData.
     */
    @Override
    public boolean onResponse(String tag, ResponseData res) {
        PropertyCache cache;
        switch (res.requestId) {
            case REQUEST_LESSON_DETAIL:
                if (networkErrorView != null) {
                    // 去除"网络加载失败"布局
                    ViewHelper.setParent(networkErrorView, null, null);
                    networkErrorView = null;
                }
                log("获取课程详情成功");
                // 是否要加载积分排行榜
                boolean sync = missions == null || missions.size() <= 0;
                LessonBean lessonBeen = res.getObject(LessonBean.class, new String[]{"res", "lessonInfo"});
                ArrayList<MissionBean> missionBeans = res.getList(MissionBean.class, "res", "missionList");
                if (lessonBeen != null) {
                    saveLessonDetail(lessonBeen, missionBeans);
                    reloadMissions();
                    bindLessonView();
                    // The dots are shown again here because a failed earlier request may have
                    // hidden them.
                    if (lesson.lessonType == 1) {
                        dotLayout.setVisibility(View.VISIBLE);
                        updateDownloadButtons();
                    }
                    if (sync) {
                        fetchRankData(true);
                    } else {
                        hideLoading();
                    }
                }
                break;
            case REQUEST_MISSION_RANK:
                MissionRankBean rankBean = res.getObject(MissionRankBean.class, new String[]{"res"});
                if (rankBean != null) {
                    rankData = rankBean.top5Data;
                    bindRankData(rankData);
                    // The rank list is saved together with the current time in the lesson
                    // directory, where fetchRankData reads it back.
                    cache = new PropertyCache(AppCore.getLessonDir(lessonId), RANK_DATA_KEY, true);
                    cache.put(LAST_MODIFY_TIME_KEY, System.currentTimeMillis());
                    cache.put(NORMAL_DATA_KEY, rankData);
                    cache.save();
                }
                hideLoading();
                break;
            default:
                break;
        }
        return true;

    }

    /**
     * 绑定关卡数据
     */
    private void bindRankData(List<MissionRankBean.NormalData> rankList) {
        // Rank entry i goes to item i, for as many entries as both the list and the array hold;
        // empty slots in missionViews are skipped.
        if (rankList == null || rankList.size() == 0 || missionViews == null) {
            return;
        }
        int len = rankList.size();
        len = len < missionViews.length ? len : missionViews.length;
        for (int i = 0; i < len; i++) {
            BaseMissionItem item = missionViews[i];
            if (item != null) {
                // 新课或微课关卡用状态类型2，普通关卡用类型4
                item.bindRank(rankList.get(i), lesson.lessonType == 2 ? 2 : missions.get(i).dialogType == 3 ? 2 : 4);
            }
        }
    }

    /**
     * 获取排行榜
     */
    private void fetchRankData(boolean showUI) {
        // Binds the rank list cached on disk at once, then asks the server for a fresh one. The
        // disk is read only while rankData is still null, and with showUI set the loading state
        // ends before the server replies.
        if (missions == null || missions.size() == 0) {
            return;
        }
        PropertyCache cache;
        if (rankData == null) {
            cache = new PropertyCache(AppCore.getLessonDir(lessonId), RANK_DATA_KEY, true);
            cache.load();

            rankData = cache.getList(NORMAL_DATA_KEY, MissionRankBean.NormalData.class);
        }
        if (showUI) {
            hideLoading();
        }
        bindRankData(rankData);
        RequestBuilder rb = new RequestBuilder().setListener(this).setRequestId(REQUEST_MISSION_RANK);
        rb.setUrl(ApiUrls.getMissionTopListUrl);
        StringBuilder sb = new StringBuilder();
        // Mission ids are joined with commas, e.g. "a,b,c"; the trailing comma is cut off below,
        // which is why an empty mission list returns early above.
        for (int i = 0; i < missions.size(); ++i) {
            MissionBean mb = missions.get(i);
            sb.append(mb.missionId).append(",");
        }
        sb.setLength(sb.length() - 1);
        rb.addParam("ids", sb.toString());
        rb.send(this);

    }

    /**
     * A failed detail request passes error codes above 10000 to ErrorCodes and, with no cached
     * missions, covers the page with the error overlay; it then continues into the rank case so
     * the loading state ends either way.
     */
    @Override
    public void onRequestError(int requestCode, int error, String desc, Throwable e) {
        switch (requestCode) {
            case REQUEST_LESSON_DETAIL:
                if (error > 10000) {
                    ErrorCodes.handleError(error);
                }
                if (missions == null || missions.size() == 0) {
                    if (rootView != null) {
                        if (networkErrorView == null) {
                            // The overlay is inflated once and added full size to the root, which
                            // is cast to RelativeLayout.
                            networkErrorView = (RelativeLayout) View.inflate(rootView.getContext(), R.layout.mission_network_error, null);
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                            ((RelativeLayout) rootView).addView(networkErrorView, lp);
                        }
                        networkErrorView.setVisibility(View.VISIBLE);
                        // Both flags true hide the download-all button and the progress bar.
                        setDownloadControls(true, true);
                        missionPager.setVisibility(View.INVISIBLE);
                        dotLayout.setVisibility(View.INVISIBLE);
                        coverImage.setVisibility(View.INVISIBLE);
                        rootView.setBackgroundDrawable(null);
                    }
                }
            case REQUEST_MISSION_RANK:
                hideLoading();
                break;
            default:
                break;
        }
    }

    /**
     * 布局获取屏幕宽高
     */
    private void layoutMissionPager() {
        // Type 2 pages take fixed fractions of the screen: on 1080x1920 that is 960 wide and 1584
        // high. Otherwise sizes scale by 1848: on a height of 1920, mh is 236*1920/1848 = 245, the
        // page is 1920*968/1848 = 1005 wide and 1920-245 = 1675 high, and the download bar gets
        // 245 minus 30dp.
        int h = AppHolder.screenHeight;
        int w = AppHolder.screenWidth;
        int lh;
        int mh;
        if (lesson.lessonType == 2) {
            pageHeight = (int) (h * 0.8252032520325203);
            pageWidth = (int) (w * 0.8888888888888888);
        } else {
            mh = 236 * h / 1848;//下载布局高度
            lh = mh - AppHolder.dpToPx(30f);
            RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) downAllLayout.getLayoutParams();
            lp.width = w;
            lp.height = lh;
            downAllLayout.setLayoutParams(lp);

            pageWidth = h * 968 / 1848;
            pageHeight = h - mh;
        }
        // Pages are scaled against the full screen width; two pages on each side are kept built.
        missionPager.enableScaleTransform(w, pageWidth);
        missionPager.setOffscreenPageLimit(2);
    }

    /**
     * Clicks from the root, the dialogs, the popup and every mission card arrive here by view id.
     * Several cases fall into the next one on purpose, so the order of cases matters.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mTvNetError:
                // Retry from the error overlay: hides it, shows loading, repeats the staleness
                // check and refreshes rank data.
                networkErrorView.setVisibility(View.GONE);
                showLoading(true);
                requestLessonIfStale();
                fetchRankData(false);
                if (debugMode) {
                    ViewHelper.setVisibility(rootView, R.id.mTvClear, View.VISIBLE);
                }
                break;
            case R.id.mTvClass:
                Analytics.onEvent(statPage, "课堂");
                sendEvent(2701, -2147481634, null);
                break;
            case R.id.mTvLeft:// 点击左上角返回
                close(true);
                Analytics.onEvent(statPage, "返回");
                break;
            case R.id.mRlContainer:
                closeOverlay();
                break;
            case R.id.mBtnCancel:
                deletePopup.dismiss();
                break;
            case R.id.mRlDel:
                // The popup's delete row dismisses the popup, then continues into the
                // dialog-button case, where its id sends it to the delete branch and then on to
                // closing the dialog.
                deletePopup.dismiss();
            case R.id.mBtnDlgLeft:
                if (lesson != null) {
                    // 非WiFi下载确认对话框的标记为301，其余为删除课程
                    if (v.getId() == R.id.mBtnDlgLeft && ((Integer) v.getTag()).intValue() == TYPE_DELETE_LESSON) {
                        startDownloadAll();
                    } else {
                        // updateTime 0 makes the lesson unsynced, and lastTime 1 makes
                        // requestLessonIfStale fetch from the server on the next visit, since 1 +
                        // 3600 is below any current time.
                        TimeUtil.markLessonFresh(lesson.id(), false);
                        lesson.updateTime = 0;
                        lesson.lastTime = 1;
                        MyLessonCache.delete(lesson.id());
                        MyLessonCache.updateTime = System.currentTimeMillis();
                        sendLessonProgress(0);
                        new RequestBuilder().setUrl(ApiUrls.delLessonUrl).addParam("lessonId", lessonId).send(null);
                        ViewHelper.setVisibility(rootView, R.id.mIvDel, View.INVISIBLE);
                        showToast("删除成功");
                        close(true);
                        // 删除音频
                        DataCleanUtil.deleteAllFiles(AppCore.getLessonDir(lesson.id()));
                        DataCleanUtil.deleteAllFiles(AppCore.getLessonCacheDir(lesson.id()));
                        MissionCache.clearExtra(lesson.id());
                        if (missions != null && missions.size() > 0) {// 删除单词数据
                            SentenceCache.deleteSentencesByMissions(missions);
                        }

                        sendEvent(8201, 1, null);
                    }
                }
            // Reached also from the two cases above, so the dialog is dismissed after download or
            // delete.
            case R.id.mBtnDlgRight:
                dismissDialog(TYPE_DELETE_LESSON);
                break;
            case R.id.mIvDel:
                // A synced type 2 lesson opens the bottom popup and other synced lessons open the
                // delete confirmation; on an unsynced lesson the icon is just hidden.
                if (hasLessonSynced()) {
                    if (lesson.lessonType == 2) {
                        showDeletePopup();
                        Analytics.onEvent(statPage, "右上角三个点");
                    } else {
                        Analytics.onEvent(statPage, "删除课程");
                        showDialog(TYPE_DELETE_LESSON, DialogHelper.createDialog(v.getContext(), "取消", "删除",
                                "删除后，该课程的学习记录将不会在课程首页显示", TYPE_DELETE_CONFIRM), false, R.style.SpecialDialog);
                    }
                } else {
                    ViewHelper.setVisibility(rootView, R.id.mIvDel, View.INVISIBLE);
                    Analytics.onEvent(statPage, "删除课程");
                }

                break;
            case R.id.mIvTea:
            case R.id.mTvStart:
                Analytics.onEvent(statPage, v.getId() == R.id.mIvTea ? "老师头像" : "开始学习按钮");
                MissionBean mb;
                int idx = missionPager.getCurrentItem();
                // A mission of dialogType 3 with extra data opens the teacher's post and stops;
                // any other mission continues into the coin and wait case below.
                if (idx >= 0 && idx < missions.size()) {
                    mb = missions.get(idx);
                    if (mb.dialogType == 3 && mb.extra != null) {
                        LessonManager.reset();
                        new ActivityLauncher(this, new PostDetailFragment()).put("data",
                                mb.extra.postId).start();
                        break;
                    }
                }
            case R.id.mRlCoin:
            case R.id.mRlCom:
            case R.id.mLlWait:
                // A mission stays closed while the one before it scored under 60; otherwise the
                // lesson is synced and the unlock event is sent.
                if (missionPager.getCurrentItem() > 0
                        && missions.get(missionPager.getCurrentItem() - 1).curScore < 60) {
                    showToast("需要先完成前面关卡哦");
                } else {
                    updateLessonState();
                    sendEvent(2701, EVENT_SPECIAL_UNLOCK, null);
                }
                break;
            case R.id.mTvClear:// 清除时间戳
                // 即时清除课程时间戳,关闭后重新进入
                if (lesson != null) {
                    // Setting lastTime to 1 makes the next visit fetch the lesson from the server.
                    lesson.lastTime = 1;
                    MyLessonCache.save(lesson);
                    sendEvent(8201, 1, null);
                    showToast("清除时间戳成功,下次进入课程从服务器更新数据!");
                }
                break;
            case R.id.mBtnDownAll:// 课程下载
                Analytics.onEvent(statPage, "下载全部");
                FragmentActivity act = getActivity();
                // WiFi downloads at once, a mobile connection asks first through a dialog tagged
                // TYPE_DELETE_LESSON, and no connection shows an error.
                if (NetUtil.isWIFIConnection(act)) {
                    startDownloadAll();
                } else if (NetUtil.isMobileConnection(act)) {
                    showDialog(TYPE_DELETE_LESSON, DialogHelper.createDialog(act, "取消下载", "继续", "现在是非WiFi网络，下载将产生流量费用，是否继续？", TYPE_DELETE_LESSON),
                            false, R.style.SpecialDialog);
                } else {
                    showToast(R.string.download_net_err);
                }
                break;
            case R.id.mTvRandom:
                Analytics.onEvent("tj_pk_select", "随机匹配");
                if (randomMatcher != null) {
                    randomMatcher.startPk(null);
                }
                break;
            case R.id.mRlPk:
            case R.id.mTvPk:
                Analytics.onEvent(statPage, "PK");
                // PK needs at least 10 gold and a current mission that is unlocked and ready.
                if (UserSession.getCurGold() < 10) {
                    showToast("金币余额已不足，快去练习挣金币吧~");

                } else {
                    if (((MissionItem) missionViews[missionPager.getCurrentItem()]).isLocked) {
                        showToast("需要先解锁关卡哦");
                    } else if (!((MissionItem) missionViews[missionPager.getCurrentItem()]).isReady()) {
                        showToast("需要先下载关卡哦");

                    } else {
                        sendEvent(2701, -2147481637, null);
                    }
                }
                break;
            case R.id.mLlRankTop:// 点击排行榜跳转到排行榜
                int pos = missionPager.getCurrentItem();
                // The current page's own item decides: a dialogType 3 card opens the teacher's
                // post with type 1, a regular one opens the rank page once unlocked and
                // downloaded.
                if (pos < missionViews.length) {
                    mb = missions.get(pos);
                    if (mb.dialogType == 3) {
                        Analytics.onEvent(statPage, "微课卡片底部排行榜");
                        LessonManager.reset();
                        // 跳转到老师的帖子
                        new ActivityLauncher(this, new PostDetailFragment()).put("data",
                                mb.extra.postId).put("type", 1).start();
                    } else {
                        Analytics.onEvent(statPage, "排行榜");
                        MissionItem item = (MissionItem) missionViews[pos];

                        if (item.isLocked) {
                            showToast("需要先解锁关卡哦");
                        } else if (!item.checkDownloaded()) {
                            showToast("需要先下载关卡哦");
                        } else {
                            sendEvent(2701, -2147481638, null);
                        }
                    }
                }
                break;
            case R.id.mRlStart:// 开始按钮
                // The lesson is synced before anything else; then a downloaded mission plays its
                // start animation, while one not yet downloaded starts its own download unless a
                // batch download is running.
                updateLessonState();
                pos = missionPager.getCurrentItem();
                if (pos < missionViews.length) {
                    MissionItem item = (MissionItem) missionViews[pos];
                    if (item.checkDownloaded()) {//已经下载
                        log("已经下载,直接进入相应关卡");
                        item.playStartAnimation();
                    } else {
                        if (!NetUtil.checkNet(getActivity())) {
                            showToast("下载失败，请检查您的网络");
                        } else {
                            if (downloadTask == null) {
                                Analytics.onEvent(statPage, "开始");
                                // Leaves download mode on every regular item before this one item
                                // downloads.
                                setMissionsDownloadMode(false);
                                log("没有下载,进行下载");
                                item.startDownload();
                            } else {
                                showToast("已有任务在下载,请等待");
                            }
                        }
                    }
                }
                break;
            case R.id.mRlLock:// 当前是锁的状态
                showToast("需要先解锁关卡哦");
                break;
            case R.id.mTvSpeak:
                Analytics.onEvent(statPage, "练习");
                sendEvent(2701, -2147481645, null);
                break;
            case R.id.mTvRedOff:
                Analytics.onEvent(statPage, "冲关");
                sendEvent(2701, -2147481635, null);
                break;
            case R.id.mTvPass:
                Analytics.onEvent(statPage, "闯关");
                sendEvent(2701, -2147481644, null);
                break;
            case R.id.mIvQues:
                new ActivityLauncher(this, new SpecialExplainFragment()).put("k_explain", 0).start();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * Cards of dialogType 3 are skipped; the first regular item that is not ready gives false.
     * With no items built yet the answer is true.
     */
    private boolean allMissionsDownloaded() {
        if (missionViews != null) {
            for (int i = 0; i < missionViews.length; i++) {
                if (missions.get(i).dialogType == 3) {
                    continue;
                }
                if (!((MissionItem) missionViews[i]).isReady()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 下载全部关卡，已全部下载时直接结束
     */
    private void startDownloadAll() {
        // Starts only when items exist and no batch is running. If all are already ready the
        // finish step runs at once; otherwise items switch to download mode, the lesson is synced,
        // the bar is reset to 0 and shown in place of the button, and the first mission starts.
        if (missionViews != null) {
            if (downloadTask == null) {
                if (allMissionsDownloaded()) {
                    onDownloadAllFinished();
                } else {
                    setMissionsDownloadMode(true);
                    downloadTask = new DownloadTask();
                    updateLessonState();
                    downloadProgress.setProgress(0);
                    setDownloadControls(true, false);
                    downloadTask.downloadNextMission();
                }
            }
        }
    }

    /**
     * 关闭PK面板
     *
     * @return 是否关闭了面板
     */
    private boolean closeOverlay() {
        // Releases the PK matching panel and reports whether one was open.
        boolean ret = false;
        if (randomMatcher != null) {
            randomMatcher.release();
            randomMatcher = null;
            ret = true;
        }
        return ret;
    }

    /**
     * Back first closes the PK panel; returning false when none is open leaves back to the caller.
     */
    @Override
    public boolean onBackPressed() {
        return closeOverlay();
    }

    /**
     * Switches every built regular item's panel between the download view and its normal view;
     * cards of dialogType 3 are skipped.
     */
    private void setMissionsDownloadMode(boolean downloadMode) {
        if (missionViews != null && missions != null) {
            for (int i = 0; i < missionViews.length; i++) {
                if (missions.get(i).dialogType == 3) {
                    continue;
                }
                if (missionViews[i] != null) {
                    ((MissionItem) missionViews[i]).updatePanel(downloadMode);
                }
            }
        }
    }

    /**
     * Syncs the lesson, makes the current page's mission LessonManager's mission and opens the
     * page for the code: 2200 speak, 2300 passing, 2400 passed, 2500 rank, 9000 red-off, 9200
     * audio. Any other code opens nothing.
     */
    private void openMissionPage(int event) {
        if (missions != null) {
            // 打开关卡页面前先同步课程
            updateLessonState();
            int idx = missionPager.getCurrentItem();
            if (idx < missions.size()) {
                MissionBean mb = missions.get(idx);
                LessonManager lm = LessonManager.getInstance();
                lm.setMission(mb, true);

                BaseTitleFragment frag = null;
                switch (event) {
                    case 2200:
                        frag = new SpeakExerciseFragment();
                        break;
                    case 2300:
                        frag = new PassingFragment();
                        break;
                    case 2400:
                        frag = new PassedFragment();
                        break;
                    case 2500:
                        frag = new LessonRankFragment();
                        break;
                    case 9000:
                        frag = new RedOffFragment();
                        break;
                    case 9200:
                        frag = new AudioLessonFragment();
                        break;
                    default:
                    	break;
                }

                if (frag != null) {
                    new ActivityLauncher(this, frag).put("missionId", mb.missionId).put("type", lesson.lessonType).start();
                }
            }
        }
    }

    /**
     * Created once by showDeletePopup and reused; dismissed by the cancel and delete rows in
     * onClick.
     */
    PopupWindow deletePopup;

    /**
     * 显示新课的更多操作弹窗
     */
    private void showDeletePopup() {
        // The content is inflated again on every show, fades in, and is shown full screen from the
        // bottom.
        View popupView = View.inflate(getActivity(), R.layout.pop_mission_del, null);
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_yiyue);

        popupView.startAnimation(anim);

        popupView.setOnClickListener(new DismissClickListener2(this));
        if (deletePopup == null) {
            deletePopup = new PopupWindow(getActivity());
            deletePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            deletePopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            // popupwindw 不设置BackgroundDrawable是不能通过点击外部来关闭popupwindow的
            deletePopup.setBackgroundDrawable(new BitmapDrawable());
            deletePopup.setFocusable(true);
            deletePopup.setOutsideTouchable(true);
        }
        deletePopup.setContentView(popupView);
        deletePopup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        deletePopup.update();
    }

    /**
     * Non-null while a batch download runs; mRlStart refuses single downloads in that time, and
     * onReset and onDownloadAllFinished clear it.
     */
    private DownloadTask downloadTask = null;
	/**
	 * PK matching panel, created in onEvent and released by closeOverlay.
	 */
	private PkUserPanel randomMatcher;

    /**
     * Downloads the regular missions in order, each as its package and then, where it has one, its
     * class audio. MissionDownloadTask is the index into missionItems; downloadNextMission starts
     * work at that index, onFinished either stays on it for the class audio or advances it, and
     * updateProgress turns it into one overall percentage.
     */
    private class DownloadTask extends ProgressTask {
        private ArrayList<MissionItem> missionItems = new ArrayList<MissionItem>();
        private int MissionDownloadTask = 0;
        /** Whether the download running is the class audio of its mission (else its package). */
        private boolean classAudio;

        /**
         * 只收集普通关卡用于批量下载
         */
        public DownloadTask() {
            // Takes a snapshot of missionViews when created; null slots and dialogType 3 cards are
            // left out.
            for (BaseMissionItem item : missionViews) {
                if (item instanceof MissionItem) {
                    missionItems.add((MissionItem) item);
                }
            }
        }

        /**
         * Overall percent = (finished items * 100 + current item percent) / item count: with 4
         * items, item 2 at 50% gives (200 + 50) / 4 = 62. The bar is touched only when the value
         * changes.
         */
        @Override
        protected boolean updateProgress(int progress) {
            if (missionItems.size() > 0) {
                progress = (MissionDownloadTask * 100 + progress) / missionItems.size();
                if (downloadProgress.getProgress() != progress) {
                    downloadProgress.setProgress(progress);
                }
            }
            return false;
        }

        /**
         * On failure the task is cleared so a new one can start, an error is shown, and the
         * download-all button returns while the bar hides.
         */
        @Override
        protected void onReset() {
            log("下载失败");
            downloadTask = null;
            showToast(R.string.download_net_err);
            setDownloadControls(false, true);
        }

        @Override
        protected void onFinished() {
            // The index check keeps a callback arriving after the last item from doing anything.
            if (MissionDownloadTask >= 0 && MissionDownloadTask < missionItems.size()) {
                MissionItem item = missionItems.get(MissionDownloadTask);
                // After the mission package comes the mission's class audio, where it has one.
                if (!classAudio && item.classInfo != null && !TextUtils.isEmpty(item.classInfo.zipPath) && !AppCore.isDownloaded(
                        item.mission.lessonId, item.mission.missionId, item.classInfo.lastUpdateTime, true)) {
                    // The index is not advanced, so downloadNextMission looks at the same item
                    // again.
                    downloadNextMission();
                    return;
                }
                // The item refreshes itself, told whether its index equals the pager's current
                // page.
                item.refreshState(MissionDownloadTask == missionPager.getCurrentItem());
                if (++MissionDownloadTask == missionItems.size()) {
                    onDownloadAllFinished();
                } else {
                    downloadNextMission();
                }
            }
        }

        /**
         * Skips items already downloaded, reporting 100% for each one skipped: with 3 items of
         * which the first two are done, the bar goes to 33, then 66, and the third starts. If
         * every item is skipped the whole batch finishes here.
         */
        private void downloadNextMission() {
            if (MissionDownloadTask >= 0 && MissionDownloadTask < missionItems.size()) {// 开始下载任务
                int size = missionItems.size();
                do {
                    MissionItem item = missionItems.get(MissionDownloadTask);
                    if (!item.checkDownloaded()) {
                        MissionBean mb = item.mission;
                        // item.downloadState of 1 selects the mission's class audio; otherwise the
                        // mission package is fetched.
                        classAudio = item.downloadState == 1;
                        taskKey = classAudio ? DownloadTaskFactory.create(mb.lessonId, mb.missionId, item.classInfo.zipPath,
                                item.classInfo.lastUpdateTime, true) : DownloadTaskFactory.create(mb.lessonId, mb.missionId, mb.zipPath,
                                mb.lastUpdateTime, false);
                        start(taskKey);

                        break;
                    } else {
                        updateProgress(100);
                    }
                } while (++MissionDownloadTask < size);

                if (MissionDownloadTask == size) {
                    onDownloadAllFinished();
                }
            }
        }
    }

    /**
     * Clears the task, sends event 2701 and hides both the download-all button and the progress
     * bar.
     */
    private void onDownloadAllFinished() {
        log("全部下载完成");
        downloadTask = null;
        sendEvent(2701, -2147481643, null);
        log("全部课程下载完毕");
        setDownloadControls(true, true);
    }

    /**
     * Both flags hide their view when true: (true, true) hides both, (false, true) shows only the
     * button, (true, false) shows only the bar.
     */
    private void setDownloadControls(boolean downAllVisible, boolean progressVisible) {
        int downAllVisibility = downAllVisible ? View.GONE : View.VISIBLE;
        downAllButton.setVisibility(downAllVisibility);

        int progressVisibility = !progressVisible ? View.VISIBLE : View.GONE;
        downloadProgress.setVisibility(progressVisibility);
    }

    /**
     * Dots are rebuilt only when their count differs from the page count; the first dot is drawn
     * pressed and currentPage is reset to 0 to match.
     */
    private void buildDots(int pageNum) {
        if (dotGroup.getChildCount() != pageNum) {
            if (dotGroup.getChildCount() > 0) {
                dotGroup.removeAllViews();
            }
            dotImages = new ImageView[pageNum];
            for (int i = 0; i < dotImages.length; i++) {
                ImageView iv = new ImageView(getActivity());
                iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                if (i == 0) {
                    iv.setImageResource(R.drawable.icon_mission_dot_press);
                } else {
                    iv.setImageResource(R.drawable.icon_mission_dot_normal);
                }
                dotImages[i] = iv;
                dotGroup.addView(iv);
            }
            currentPage = 0;
        }
    }

    /**
     * One dot per page for type 1 lessons, and the page whose dot is currently pressed.
     */
    private ImageView[] dotImages = null;
    private int currentPage = 0;
    private boolean debugMode = false;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * For type 1, moves the pressed dot from currentPage to the new position and makes the newly
     * selected card not clickable while the previous one becomes clickable again, the same rule
     * instantiateItem uses. In debug mode the clear label shows the mission id.
     */
    @Override
    public void onPageSelected(int position) {
        log("onPageSelected: >>> " + position);
        if (lesson.lessonType == 1) {
            if (currentPage != position && dotImages != null && position < dotImages.length) {
                dotImages[currentPage].setImageResource(R.drawable.icon_mission_dot_normal);
                missionViews[currentPage].setClickableState(true);
                dotImages[position].setImageResource(R.drawable.icon_mission_dot_press);
                missionViews[position].setClickableState(false);
                currentPage = position;

                if (debugMode && position > -1 && position < missions.size()) {
                    ViewHelper.setText(rootView, R.id.mTvClear,
                            String.format("清除(%s)", missions.get(position).missionId));
                }
            }
        } else if (lesson.lessonType == 2 && missions.size() > 1) {
            lessonNameView.setText((position + 1) + "/" + missions.size());
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * A missionId in the arguments picks its page. Otherwise type 1 starts after the leading run
     * of passed or dialogType 3 missions: 80, micro, 40, 90 gives page 2. Type 2 starts one past
     * the last passed mission whose examInfo has 10 or more characters, or at 0 when there is
     * none.
     */
    private void selectInitialPage() {
        int initPage = -1;

        Bundle bundle = getArguments();
        if (bundle != null) {
            String missionId = bundle.getString("missionId");
            if (!TextUtils.isEmpty(missionId)) {
                for (int i = 0; i < missionViews.length; ++i) {
                    MissionBean mb = missions.get(i);

                    if (!TextUtils.isEmpty(mb.missionId) && missionId.equals(mb.missionId)) {
                        initPage = i;
                        break;
                    }
                }
            }
        }

        if (initPage == -1) {// 计算解锁的第一个关卡
            if (lesson.lessonType != 2) {
                MissionBean mb;
                initPage = 0;
                for (int i = 0; i < missionViews.length; ++i) {
                    mb = missions.get(i);
                    if (mb.dialogType == 3 || mb.curScore >= 60) {
                        ++initPage;
                    } else {
                        break;
                    }
                }
            } else {
                for (int i = 0; i < missionViews.length; ++i) {
                    MissionBean mb = missions.get(i);
                    if (!TextUtils.isEmpty(mb.examInfo) && mb.examInfo.length() >= 10) {
                        if (mb.isPass) {
                            initPage = i;
                        }
                    }
                }

                ++initPage;
            }

            // Past the end, when every mission has passed, the pager starts again at the first
            // page.
            if (initPage >= missionViews.length) {
                initPage = 0;
            }
        }

        if (missionPager.getCurrentItem() != initPage) {
            missionPager.setCurrentItem(initPage, false);
            onPageSelected(initPage);
        }
    }

    /**
     * Broadcast and result events land here. The event argument is a permission result for the
     * open-page codes, a page index for EVENT_OPEN_RANK, and data carries a MissionBean for 2401
     * and 9005.
     */
    @Override
    public void onEvent(int eventType, int event, Object data) {
        switch (eventType) {
            case EVENT_EXCHANGE_DONE:
                // Needs a network connection to go on to the unlock event.
                dismissDialog(TYPE_DOWNLOAD_ALL);
                if (NetUtil.checkNet(getActivity())) {
                    log("兑换成功，跳转到特殊关卡页面");
                    sendEvent(2701, EVENT_SPECIAL_UNLOCK, null);
                } else {
                    showToast(R.string.net_exception);
                }
                break;
            case EVENT_OPEN_SPEAK:
                if (RecordPermFragment.isGranted(event)) {
                    openMissionPage(2200);
                }
                break;
            case EVENT_OPEN_PRACTICE:
                if (RecordPermFragment.isGranted(event)) {
                    openMissionPage(2300);
                }
                break;
            case EVENT_OPEN_EXAM:
                if (RecordPermFragment.isGranted(event)) {
                }
                break;
            case EVENT_OPEN_RANK:
                // The event value is the page to scroll to.
                missionPager.setCurrentItem(event, true);
                onPageSelected(event);
                break;
            case downloadTaskId:
                if (RecordPermFragment.isGranted(event)) {
                    if (missionPager.getCurrentItem() < missions.size()) {
                        updateLessonState();
                        MissionBean mb = missions.get(missionPager.getCurrentItem());
                        LessonManager lm = LessonManager.getInstance();
                        lm.setMission(mb, true);
                        if (randomMatcher == null) {
                            // The panel is built once with the user's PK score and stays until
                            // closeOverlay releases it.
                            randomMatcher = new PkUserPanel(this, mb.missionId, UserSession.getPk().score, rootView);
                            randomMatcher.show();
                        }
                    }
                }
                break;
            case EVENT_OPEN_PK:
                if (RecordPermFragment.isGranted(event)) {
                    openMissionPage(2500);
                }
                break;
            case EVENT_REFRESH_LIST:
                ActivityLauncher launcher = new ActivityLauncher(this, new LevelUpgradeFragment());
                launcher.start();
                break;
            case EVENT_PRACTICE_DONE:
                updateDownloadButtons();
                break;
            case EVENT_EXAM_DONE:
                if (RecordPermFragment.isGranted(event)) {
                    // Listens for 9005 before opening the red-off page, whose result arrives
                    // through that event.
                    registerEvent(9005);
                    openMissionPage(9000);
                }
                break;
            case EVENT_RANK_DONE:
                if (RecordPermFragment.isGranted(event)) {
                    openMissionPage(9200);
                }
                break;
            // A mission of this lesson changed elsewhere: it replaces missions[order], and for
            // lessons not of type 2 its card is rebound unlocked, and the next regular card is
            // rebound too once the score reaches 60. Cards of dialogType 3 and other lessons'
            // missions are ignored.
            case 2401:
                MissionBean mb = (MissionBean) data;
                if (mb.dialogType == 3 || missionViews == null) {
                    break;
                }

                if (mb != null && mb.lessonId.equals(lessonId)) {
                    String missionId = mb.missionId;
                    int order = mb.order;
                    if (!TextUtils.isEmpty(missionId) && order >= 0) {
                        missions.set(order, mb);
                        if (lesson.lessonType != 2) {
                            ((MissionItem) missionViews[order]).bind(order, mb, true, null);
                            // 自动解锁下一关
                            if (mb.curScore >= 60 && order < missionViews.length - 1) {
                                if (missionViews[order + 1] instanceof MissionItem) {
                                    ((MissionItem) missionViews[order + 1]).bind(order + 1, missions.get(order + 1),
                                            true, null);
                                }
                            }
                        }
                    }
                }

                break;
            // Marks the mission passed and rebinds the following cards unlocked until the chain
            // breaks: if mission 1 has no examInfo and mission 2 has examInfo but is not passed,
            // missions 1 and 2 are rebound and 3 is not. The rate is then recomputed and saved,
            // and a full rate marks the lesson done.
            case 9005:
                mb = (MissionBean) data;
                if (mb.dialogType == 3 || missionViews == null) {
                    break;
                }

                if (mb != null && mb.lessonId.equals(lessonId)) {
                    String missionId = mb.missionId;
                    int order = mb.order;
                    mb.isPass = true;
                    if (!TextUtils.isEmpty(missionId) && order >= 0) {
                        missions.set(order, mb);
                        boolean pass = true;
                        MissionBean nextMb;
                        for (int i = order + 1; i < missionViews.length; i++) {
                            nextMb = missions.get(i);
                            if (!pass) {
                                break;
                            }
                            if (missionViews[i] instanceof MissionItem) {
                                ((MissionItem) missionViews[i]).bind(i, nextMb, true, null);
                            }
                            pass = pass && (TextUtils.isEmpty(nextMb.examInfo) || nextMb.isPass);
                        }

                        lesson.rate = computeLessonRate(missions);
                        MyLessonCache.save(lesson);
                        if (lesson.rate >= 1f) {
                            LessonManager.markLessonDone(lesson.id(), 0);
                        }
                        MyLessonCache.updateTime = System.currentTimeMillis();
                    }
                }

                break;
            // Shows the level-upgrade page after 100 ms, or defers it to onResume when the
            // fragment is not resumed.
            case 9006:
                if (isResumed()) {
                    sendMessage(EVENT_REFRESH_LIST, 0, null, 100);
                } else {
                    pendingRefresh = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 课程是否已同步
     */
    private boolean hasLessonSynced() {
        // updateTime is set by updateLessonState and reset to 0 when the lesson is deleted.
        return lesson != null && lesson.updateTime > 0;
    }


    /**
     * No arguments or an empty lesson id closes the page. Otherwise the cached lesson is bound if
     * present, loading shows while no missions are available, events 2401 and 9006 are registered,
     * and the staleness check and rank fetch run whether or not anything was cached.
     */
    private void loadArgumentsAndLesson() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            lessonId = bundle.getString("lessonId");
            if (TextUtils.isEmpty(lessonId)) {
                close(true);
            } else {
                lesson = MyLessonCache.getLesson(lessonId);

                registerEvent(2401);
                registerEvent(9006);

                // 清除关卡更新标记
                RemoteValues.remove("mission", "update");

                if (lesson == null) {
                    showLoading(true);
                } else {
                    if (!reloadMissions()) {
                        showLoading(true);
                    }
                    bindLessonView();
                }
                requestLessonIfStale();
                fetchRankData(false);

                if (debugMode) {
                    ViewHelper.setVisibility(rootView, R.id.mTvClear, View.VISIBLE);
                }
            }
        } else {
            close(true);
        }
    }

    /**
     * 课程数据过期时请求课程详情
     */
    private void requestLessonIfStale() {
        // Requests details when nothing is cached or the lesson is older than 3600 units of
        // TimeUtil.currentTime and not marked fresh; a lastTime of 1 is always old enough.
        if (lesson == null || missions.size() == 0 || (lesson.lastTime + 3600 < TimeUtil.currentTime() && !TimeUtil.isLessonFresh(lessonId))) {
            RequestBuilder rb = new RequestBuilder().setListener(this).setRequestId(REQUEST_LESSON_DETAIL);
            rb.setUrl(ApiUrls.getLessonDetailUrl);
            rb.addParam("lessonId", lessonId);
            rb.send(this);
        }
    }

    /**
     * With scores 70, 65, 30, 90 the result is the second mission's id, since the run stops at the
     * first score under 60.
     */
    private String findLastPassedMissionId() {
        // 找到最后一关通过的关卡，没有则返回null
        String missionId = null;
        for (MissionBean bean : missions) {
            if (bean.curScore > 59) {
                missionId = bean.missionId;
            } else {
                break;
            }
        }

        return missionId;
    }

    /**
     * Cancels a running batch download; otherwise calls setMissionsDownloadMode(true) on the
     * items. Then frees the blurrer and resets LessonManager.
     */
    @Override
    public void onDestroy() {
        if (downloadTask != null) {
            downloadTask.cancel(false);
            downloadTask = null;
        } else {
            setMissionsDownloadMode(true);
        }
        blurrer.recycle();

        LessonManager.reset();
        super.onDestroy();
    }

    /**
     * Pages are the prebuilt BaseMissionItem objects, matched to views by their rootView. Removing
     * a page detaches only its view, and the item stays in missionViews for reuse.
     */
    private class MissionPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return missionViews != null ? missionViews.length : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((BaseMissionItem) object).rootView;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            BaseMissionItem mItem = missionViews[position];
            mItem.setClickableState(position != missionPager.getCurrentItem());
            container.addView(mItem.rootView);

            return mItem;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(((BaseMissionItem) object).rootView);
        }
    }

    /**
     * Freed in onDestroy.
     */
    BitmapBlurrer blurrer = new BitmapBlurrer();
}

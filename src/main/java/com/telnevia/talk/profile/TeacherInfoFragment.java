/*
 * Shows one user's profile page, with a teacher or learner header and a list of sections below it,
 * for an id passed in the arguments. loadArguments shows a cached TeaBean right away and also
 * requests a fresh one. bindTeacherData turns whichever profile arrives into header texts and a
 * rebuilt list of row ids in the ListCoordinator. Clicks and the photo picker start follow,
 * avatar, photo upload and delete requests. Their replies come back to onResponse or
 * onRequestError by request id, update the shared teacher object and write it back to the same
 * cache. Events from other pages, mostly applied while this page is not resumed, keep name,
 * avatar, gender, intro and follow counts in step.
 */
package com.telnevia.talk.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.activity.HomeAct;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.acc.RecordBean;
import com.telnevia.talk.bean.acc.TeaBean;
import com.telnevia.talk.bean.acc.UserBean;
import com.telnevia.talk.bean.lesson.MissionBean;
import com.telnevia.talk.cache.store.UserKeys.UserSession;
import com.telnevia.talk.core.AppCore;
import com.telnevia.talk.core.ErrorCodes;
import com.telnevia.talk.core.LessonManager;
import com.telnevia.talk.drawable.BlurDrawable;
import com.telnevia.talk.home.LessonDetailFragment;
import com.telnevia.talk.home.PkSuccessView;
import com.telnevia.talk.home.SingleViewAdapter;
import com.telnevia.talk.home.TitleSectionAdapter;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.openclass.ClassInfoAdapter;
import com.telnevia.talk.openclass.RecommendGoodsAdapter;
import com.telnevia.talk.post.PostListFragment;
import com.telnevia.talk.rong.RongImManager;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.telnevia.talk.view.CheckOverSizeTextView;
import com.telnevia.talk.view.MenuView.ClickListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.talk51.afast.utils.BitmapUtils;
import com.talk51.afast.utils.NetUtil;
import com.talk51.afast.utils.ViewHolder;
import com.talk51.afast.utils.ZipUtil;
import com.talk51.afast.view.RecycleImageView;

import app.adapter.DividerAdapter;
import app.adapter.ListCoordinator;
import app.drawable.BarDrawable.EdgeBarDrawable;
import app.drawable.BarDrawable.SideBarDrawable;
import app.frame.ActivityHost.ActivityLauncher;
import app.frame.Analytics;
import app.frame.ClickGuard;
import app.frame.Closeables.ViewHelper;
import z.load.ImageRequest;
import app.util.BitmapBlurrer;
import app.util.PropertyCache;

import java.io.File;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

/**
 * 个人主页
 */
public class TeacherInfoFragment extends BaseTitleFragment implements AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, ParamKeys, RequestBuilder.RequestListener, RequestBuilder.RequestCallback,
        ApiCallback, ClickListener {
    /**
     * Request id of the avatar upload started by uploadAvatar; onResponse and onRequestError match
     * it to store the new avatar URL or to restore the old image.
     */
    private static final int         REQ_AVATAR          = 8503;

    /**
     * File names inside AppCore.getPhotoDir(): the picker writes the chosen image to PHOTO_FILE,
     * compressPhotos writes the scaled copy to THUMB_FILE, and both names are zipped together for
     * upload.
     */
    public static final String       PHOTO_FILE          = "photo.jpg";
    public static final String       THUMB_FILE          = "thumbnails.jpg";

    /**
     * Page name passed to every Analytics.onEvent call here and to the course and goods adapters.
     */
    private static final String      STAT_PAGE           = "tj_teacher_info";

    /**
     * MSG_ values are event ids that are registered with registerEvent or posted with sendMessage
     * or sendEvent, and they arrive in onEvent as its id argument.
     */
    public static final int          MSG_PROFILE         = 8511;
    public static final int          MSG_FOLLOW          = 8512;
    public static final int          MSG_INFO_CHANGED    = 8513;

    public static final int          MSG_UPLOAD_PHOTO    = 8507;
    public static final int          MSG_NICKNAME        = 8508;
    public static final int          MSG_AVATAR          = 8509;
    public static final int          MSG_CHECK_PROFILE   = 8514;

    public static final int          REQ_BASE            = 8500;
    private static final int         MAX_PHOTOS          = 4;
    public static final int          REQ_INFO            = 8501;
    public static final int          REQ_UPLOAD_PHOTO    = 8502;
    public static final int          REQ_DELETE_PHOTO    = 8504;
    public static final int          REQ_FOLLOW          = 8505;
    public static final int          MSG_DIALOG_CLOSE    = 8506;
    /**
     * TAG_ values are handed to the more-rows through ext and matched in onClick against the tag
     * of the clicked mTvSecMid view. They share numbers with some MSG_ ids, but the two groups are
     * read in different switches.
     */
    public static final int          TAG_MORE_COURSE     = 8507;
    public static final int          TAG_MORE_POST       = 8508;
    public static final int          TAG_MORE_VOICE      = 8509;
    public static final int          MSG_GENDER          = 8510;

    /**
     * Shared by every displayImage call for the avatar, so each newly loaded avatar bitmap is also
     * blurred into the header background.
     */
    public ImageLoadingListener      imageLoadListener   = new AvatarLoadListener();
    private ImageLoader              imageLoader         = ImageLoader.getInstance();
    private DisplayImageOptions      avatarOptions;
    private DisplayImageOptions      thumbOptions;

    private ClickGuard clickGuard = new ClickGuard();

    private ListView                 listView;

    /**
     * Section adapters whose row ids bindTeacherData and its helpers append to the coordinator's
     * id list. missionVoiceItem takes the records, postItem the posts, and courseItem and
     * goodsItem the capped course and goods lists.
     */
    private TeacherRecordAdapter     missionVoiceItem;
    private TeacherPostAdapter       postItem;
    private ClassInfoAdapter         courseItem;
    private RecommendGoodsAdapter    goodsItem;
    private DividerAdapter           dividerAdapter;

    /**
     * Title, more-link and empty-text rows. addVoiceSection rewrites voiceEmptyItem's text, while
     * postEmptyItem and waitingItem keep the text given in initAdapters.
     */
    private TitleSectionAdapter      titleItem;
    private TitleAdapter             moreItem;
    private TitleAdapter2            voiceEmptyItem;
    private TitleAdapter2            postEmptyItem;
    private TitleAdapter2            waitingItem;
    private SingleViewAdapter placeholderItem;
    /**
     * Holds the inflated profile header as its single row. It starts with a null view in
     * initViews, and bindProfileHeader assigns the view that onScroll reads to drive the title
     * fade.
     */
    private SingleViewAdapter headerHolder;

    /**
     * Reused for every voice intro playback; onClick rebinds it to the current header's loading
     * and voice icons before each load.
     */
    private ImageRequest.Options     voiceAnimation      = new ImageRequest.Options().setResIds(R.drawable.animation_list_voice,
                                                                 R.drawable.anim_voice03);

    // 列表聚合适配器
    private ListCoordinator sectionAdapter;

    private boolean                  avatarLoaded        = false;

    /**
     * isSelf is true when the shown id equals the logged-in user's id; it unlocks the edit links,
     * the album add cell and the more menu.
     */
    private boolean                  isSelf              = false;
    /**
     * Records that a profile overflow check arrived while the page was not resumed, so onResume
     * can repeat it.
     */
    private boolean                  resumePending       = false;

    /**
     * Loaded lazily by startFollowAnimation and reused for every follow request.
     */
    private Animation                rotateAnimation;

    private RelativeLayout           titleBar;
    private RelativeLayout           vpTitleBar;

    private ImageView                followProgressIcon;
    private ImageView                followIcon;
    private TextView                 followText;

    private LinearLayout bottomLayout;

    // 相册
    private PhotoGridAdapter         photoGridAdapter;
    private PhotoPagerAdapter        photoPagerAdapter;
    private RelativeLayout           photoPanel;
    private RelativeLayout           photoLayout;
    private TextView                 pageText;
    private PhotoPicker              photoChooser;

    private ViewPager                photoPager;
    private TextView                 infoEditText;
    private TextView                 infoEditText2;
    private RecycleImageView         avatarView;

    private ImageView                sexIcon;
    private TextView                 nameText;
    private TextView                 followsText;
    private TextView                 fansText;
    private CheckOverSizeTextView    profileText;
    private TextView                 timesText;
    private TextView                 coinText;
    private TextView                 totalDaysText;
    private TextView                 finishCountText;
    private TextView                 conDaysText;
    private TextView                 levelText;

    private TextView                 midTitleText;
    /**
     * Last alpha given to titleBar in onScroll; comparing against it means setAlpha runs only when
     * the value changes.
     */
    private float                    lastScrollAlpha;
    private RelativeLayout           backLayout;

    private ImageView                photoBgIcon;
    private ImageView                moreIcon;
    private GridView                 photoGrid;
    private RelativeLayout           networkErrorView;

    private ImageView                arrowIcon;
    private ImageView                voiceIcon;
    private ImageView                voiceLoadingIcon;

    /**
     * Profile being shown. It comes first from the on-disk cache and is replaced by each
     * successful REQ_INFO reply. Uploads, follow replies and events then change it in place before
     * saveTeacherCache writes it back.
     */
    private TeaBean              teacher;
    private String                   teacherId;

    /**
     * Stays -1 until a header is built, then holds 1 for the teacher layout or 0 for the user
     * layout; bindProfileHeader skips inflation when the wanted kind already exists.
     */
    private int                      headerType          = -1;

    private BitmapBlurrer            blurUtil            = new BitmapBlurrer();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView survives between calls, so views, adapters and the first request are set up
        // only the first time; later calls return the same tree.
        if (rootView == null) {
            Analytics.onEvent(STAT_PAGE, "进入");
            rootView = inflater.inflate(R.layout.frag_teacher_info, null);
            // When the IM client is not connected, only its logged-in flag is set here; private
            // chat itself is started from the mLlSns click.
            if (!RongImManager.isConnected()) {
                RongImManager.setLoggedIn(true);
            }
            // The order matters. initViews creates listView, sectionAdapter and headerHolder, and
            // initSubscription runs before initAdapters hands subscription to the record adapter.
            // loadArguments comes last because it uses those adapters and views.
            initViews();
            initSubscription();
            initAdapters();
            loadArguments();
            setPageName("个人展示页面");
        }

        return rootView;
    }

    private void initViews() {
        listView = (ListView) findView(R.id.mLvInfo);
        moreIcon = (ImageView) findView(R.id.mIvMore);
        bottomLayout = (LinearLayout) findView(R.id.mLlBottom);
        midTitleText = (TextView) findView(R.id.mTvMid);
        titleBar = (RelativeLayout) findView(R.id.mRlTitle);
        vpTitleBar = (RelativeLayout) findView(R.id.mRlVpTitle);
        followIcon = (ImageView) findView(R.id.mIvFollow);
        followProgressIcon = (ImageView) findView(R.id.mIvProgress);
        followText = (TextView) findView(R.id.mTvFollow);

        infoEditText = (TextView) findView(R.id.mTvInfoEt);
        infoEditText2 = (TextView) findView(R.id.mTvInfoEt2);

        sectionAdapter = new ListCoordinator();
        // Starts without a view; bindProfileHeader sets it once the profile kind is known.
        headerHolder = new SingleViewAdapter(null);
    }

    private void bindProfileHeader() {
        // Without profile data the header kind is unknown, so nothing is inflated.
        if (teacher == null) {
            return;
        }
        View head;
        // A teacher header carries the voice intro controls and the blurred photo background, and
        // a user header carries the stats fields. The early returns keep an existing header of the
        // right kind, so a repeated bind only refreshes the texts.
        if (teacher.isTeacher) {
            if (headerType == 1) {
                return;
            }
            headerType = 1;
            head = View.inflate(rootView.getContext(), R.layout.item_teacheinfo_head, null);
            voiceLoadingIcon = (ImageView) head.findViewById(R.id.mIvLoading);
            voiceIcon = (ImageView) head.findViewById(R.id.mIvVoice);
            arrowIcon = (ImageView) head.findViewById(R.id.mIvArrow);
            photoBgIcon = (ImageView) head.findViewById(R.id.mIvPhotoBg);
        } else {
            if (headerType == 0) {
                return;
            }
            headerType = 0;
            head = View.inflate(rootView.getContext(), R.layout.item_userinfo_head, null);
            timesText = (TextView) head.findViewById(R.id.mTvTimes);
            coinText = (TextView) head.findViewById(R.id.mTvCoin);
            totalDaysText = (TextView) head.findViewById(R.id.mTvTotalDays);
            finishCountText = (TextView) head.findViewById(R.id.mTvFCount);
            conDaysText = (TextView) head.findViewById(R.id.mTvConDays);
            levelText = (TextView) head.findViewById(R.id.tv_level);
        }
        // Views present in both layouts are looked up after either branch, so each of these fields
        // is replaced whenever the header kind changes.
        backLayout = (RelativeLayout) head.findViewById(R.id.mRlback);
        photoGrid = (GridView) head.findViewById(R.id.mAddimg);
        avatarView = (RecycleImageView) head.findViewById(R.id.mIvPhoto);
        sexIcon = (ImageView) head.findViewById(R.id.mIvSex);
        photoLayout = (RelativeLayout) head.findViewById(R.id.mRlPhoto);
        profileText = (CheckOverSizeTextView) head.findViewById(R.id.mTvProfile);
        nameText = (TextView) head.findViewById(R.id.mTvName);
        followsText = (TextView) head.findViewById(R.id.mTvFollows);
        fansText = (TextView) head.findViewById(R.id.mTvFans);

        // A new grid adapter is made for each inflated header, and its item clicks come to this
        // fragment's onItemClick.
        photoGridAdapter = new PhotoGridAdapter();
        photoGrid.setAdapter(photoGridAdapter);
        photoGrid.setOnItemClickListener(this);

        // onScroll calls View.setAlpha, which needs API 11, so the fade listener is attached only
        // from that level on.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            listView.setOnScrollListener(this);
        }
        headerHolder.view = head;
    }

    private void initAdapters() {
        // Every adapter whose itemId values bindTeacherData and its helpers put into the
        // coordinator's id list is registered here, including the record adapter's childAdapter
        // and the header holder.
        dividerAdapter = new DividerAdapter();
        courseItem = new ClassInfoAdapter(this, STAT_PAGE, false, false);
        goodsItem = new RecommendGoodsAdapter(this, STAT_PAGE, false, false, false);
        missionVoiceItem = new TeacherRecordAdapter(this, subscription);

        postItem = new TeacherPostAdapter(this);

        titleItem = new TitleSectionAdapter(this);
        moreItem = new TitleAdapter(this);
        voiceEmptyItem = new TitleAdapter2("还没闯过关哦～");
        postEmptyItem = new TitleAdapter2("还没有回复过帖子哦～");
        waitingItem = new TitleAdapter2("等待老师更新内容");

        sectionAdapter.addAdapter(dividerAdapter);
        sectionAdapter.addAdapter(courseItem);
        sectionAdapter.addAdapter(goodsItem);
        sectionAdapter.addAdapter(missionVoiceItem);
        sectionAdapter.addAdapter(postItem);
        sectionAdapter.addAdapter(titleItem);
        sectionAdapter.addAdapter(moreItem);
        sectionAdapter.addAdapter(voiceEmptyItem);
        sectionAdapter.addAdapter(postEmptyItem);
        sectionAdapter.addAdapter(missionVoiceItem.childAdapter);
        sectionAdapter.addAdapter(headerHolder);
        sectionAdapter.addAdapter(waitingItem);

        // Divider 0 is a 10dp edge bar placed before each section title and before the waiting
        // row. Divider 1 is a thin side bar with a 12dp edge; it follows titles and serves as the
        // group id for course, goods, record and post rows.
        dividerAdapter.addItem(new EdgeBarDrawable().setBands(0xFFF2F2F2, 1, 1).configure(0xFFD7D7D7, AppHolder.dpToPx(10)));
        dividerAdapter.addItem(new SideBarDrawable().setEdges(0xFFFFFFFF, AppHolder.dpToPx(12), 0).configure(0xFFCCCDCF, 1));

        listView.setAdapter(sectionAdapter);
        // List item clicks go to the coordinator that owns the rows; album grid clicks inside the
        // header reach this fragment separately.
        listView.setOnItemClickListener(sectionAdapter);
    }

    @Override
    public boolean onBackPressed() {
        // A visible photo viewer consumes Back: it is hidden, the title bar is toggled, and
        // returning true stops the host from closing the page.
        if (photoPanel != null && photoPanel.getVisibility() == View.VISIBLE) {
            photoPanel.setVisibility(View.GONE);
            togglePhotoPanel();
            return true;
        }
        return false;
    }

    private void loadArguments() {
        // Without arguments nothing is loaded, and an empty id closes the page at once.
        Bundle bundle = getArguments();
        if (bundle != null) {
            teacherId = bundle.getString("id");
            if (TextUtils.isEmpty(teacherId)) {
                close(true);
            } else {
                missionVoiceItem.setLessonId(teacherId);
                avatarOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_nologin_person, 300);
                thumbOptions = ImageLoaderHelper.buildOptions(R.drawable.icon_loading_normal);
                // The cache file is named from the user id plus "info", the same name
                // saveTeacherCache writes, so a profile seen before is shown before the network
                // reply arrives.
                PropertyCache cache = new PropertyCache(AppCore.getCacheDir(), teacherId + "info", true);
                cache.load();
                teacher = cache.getObject("info", TeaBean.class);
                // On one's own page the bottom follow and chat bar is hidden and the album
                // more-menu shows. On another user's page the edit links are hidden and the bottom
                // bar is shown.
                isSelf = teacherId.equals(UserSession.getUserId());
                if (isSelf) {
                    ViewHelper.setVisibility(rootView, R.id.mLine, View.GONE);
                    bottomLayout.setVisibility(View.GONE);
                    moreIcon.setVisibility(View.VISIBLE);
                } else {
                    infoEditText.setVisibility(View.GONE);
                    infoEditText2.setVisibility(View.GONE);
                    bottomLayout.setVisibility(View.VISIBLE);
                }
                // When online, a fresh request goes out even if a cached profile exists. Offline
                // with a cache, the cached profile is shown without the error screen; offline
                // without one, only the error view appears.
                if (NetUtil.checkNet(getActivity())) {
                    requestTeacherInfo();
                } else if (teacher == null) {
                    showNetError(true);
                }
                registerEvent(MSG_FOLLOW);
                // Event 2403 carries a MissionBean, which onEvent passes to the record adapter's
                // markUnlocked.
                registerEvent(2403);
                // The cached profile is bound right away; the REQ_INFO reply, when it comes,
                // rebinds over it.
                if (teacher != null) {
                    bindTeacherData();
                }

                listView.setDivider(null);
                // The picker writes its result to PHOTO_FILE in the photo directory, and
                // compressPhotos and showLocalAvatar read that file back.
                photoChooser = new PhotoPicker(this);
                photoChooser.setPhotoFile(new File(AppCore.getPhotoDir(), PHOTO_FILE));
            }
        }
    }

    /**
     * Called for the cached profile and for each REQ_INFO reply. It refreshes the header texts,
     * then rebuilds the whole list of row ids, so a second call does not duplicate sections.
     */
    private void bindTeacherData() {
        if (teacher != null) {
            if (isSelf) {
                infoEditText.setVisibility(View.VISIBLE);
                infoEditText2.setVisibility(View.VISIBLE);
            }
            bindProfileHeader();
            // Edit events for nickname, avatar, gender and profile are registered once a profile
            // with an id is shown, from the cache or from the server.
            if (!TextUtils.isEmpty(teacher.id)) {
                registerEvent(MSG_NICKNAME);
                registerEvent(MSG_AVATAR);
                registerEvent(MSG_GENDER);
                registerEvent(MSG_PROFILE);
            }
            nameText.setText(teacher.nickName);
            midTitleText.setText(teacher.nickName);
            // Each avatar load passes through imageLoadListener, which blurs the result into the
            // header background.
            imageLoader.displayImage(teacher.avatar, avatarView, avatarOptions, imageLoadListener);
            sexIcon.setImageResource(teacher.gender == 1 ? R.drawable.icon_sex_man : R.drawable.icon_sex_woman);
            // Only another user's page hides the album, and only for a non-null empty list; a null
            // list leaves the album visible.
            if (!isSelf && teacher.photoList != null && teacher.photoList.size() == 0) {
                photoLayout.setVisibility(View.GONE);
            }
            // followData must be non-null here, since its two counts fill the follows and fans
            // labels directly.
            followsText.setText("关注 " + teacher.followData.follerNumber);
            fansText.setText("粉丝 " + teacher.followData.fanNumber);

            if (teacher.isTeacher) {
                // Teachers get the plain intro text plus the deferred overflow check, and the play
                // row shows only when a voice intro URL exists.
                showTeacherIntro();
                ViewHelper.setVisibility(headerHolder.view, R.id.mRlPlay,
                        TextUtils.isEmpty(teacher.profileVoice) ? View.GONE : View.VISIBLE);
            } else {
                profileText.setText("简介：" + (TextUtils.isEmpty(teacher.profile) ? "暂无简介" : teacher.profile));
                // A value of -1 or below leaves that stat view as inflated, so missing numbers are
                // not written.
                if (teacher.curGold > -1) {
                    coinText.setText(teacher.curGold + "");
                }
                if (teacher.totalDays > -1) {
                    totalDaysText.setText(teacher.totalDays + "");
                }
                if (teacher.days > -1) {
                    conDaysText.setText(teacher.days + "");
                }
                if (teacher.finishMissionCount > -1) {
                    finishCountText.setText(teacher.finishMissionCount + "");
                }
                if (teacher.times > -1) {
                    // Large counts shrink the font. 12,345,678 (over 9,999,999) gets 12sp,
                    // 1,234,567 (over 999,999) gets 14sp, and smaller counts keep the layout size.
                    if (teacher.times > 9999999) {
                        timesText.setTextSize(12);
                    } else if (teacher.times > 999999) {
                        timesText.setTextSize(14);
                    }
                    timesText.setText(teacher.times + "");
                }

                if (TextUtils.isEmpty(teacher.empiricLevel)) {
                    levelText.setVisibility(View.GONE);
                } else {
                    levelText.setVisibility(View.VISIBLE);
                    levelText.setText("Lv " + teacher.empiricLevel);
                }
            }

            followIcon.setImageResource(teacher.followStatus ? R.drawable.icon_acc_isadd : R.drawable.icon_acc_add);
            followText.setText(teacher.followStatus ? "已关注" : "关注");
            followText.setTextColor(followText.getResources().getColor(
                    teacher.followStatus ? R.color.black : R.color.bg_ty_yellow));

            // The row list is rebuilt from scratch: the coordinator is cleared and the header id
            // goes first, so every section below is appended after it.
            ArrayList<Long> idList = sectionAdapter.getItems();
            sectionAdapter.clear();
            idList.add(headerHolder.itemId(0));

            // Courses and goods share two slots, with goods taken first. 3 goods and 5 courses
            // give 2 goods and 0 courses; 1 good and 4 courses give 1 and 1; no goods and 1 course
            // give 0 and 1.
            int goodsCount = teacher.goodsList != null && teacher.goodsList.size() != 0 ? teacher.goodsList.size() : 0;
            if (goodsCount > 2) {
                goodsCount = 2;
            }
            int couresCount = 0;
            if (goodsCount < 2 && teacher.courseList != null && teacher.courseList.size() != 0) {
                couresCount = teacher.courseList.size();
                if (couresCount + goodsCount > 2) {
                    couresCount = 2 - goodsCount;
                }
            }
            int totalCount = couresCount + goodsCount;
            // The class section and its title appear only when at least one card fits. The
            // view-all row depends on the server's moreCourse flag, not on how many cards were
            // cut.
            if (totalCount > 0) {
                addSectionTitle("名师班课");
                Long groupId = dividerAdapter.itemId(1);
                if (goodsCount > 0) {
                    // The subList views are copied into new lists before they are handed to the
                    // adapters.
                    goodsItem.addItems(idList, new ArrayList(teacher.goodsList.subList(0, goodsCount)), groupId, false);
                }
                if (couresCount > 0) {
                    courseItem.addItems(idList, new ArrayList(teacher.courseList.subList(0, couresCount)), groupId, false);
                }
                if (teacher.moreCourse) {
                    moreItem.addSection(idList, "查看全部班课").ext(TAG_MORE_COURSE, null, 0, 0);
                }
            }
            // Teachers show posts before recordings; other users show recordings before replied
            // posts.
            if (teacher.isTeacher) {
                addPostSection(teacher.isTeacher);
                addVoiceSection(teacher.isTeacher);
            } else {
                addVoiceSection(teacher.isTeacher);
                addPostSection(teacher.isTeacher);
            }
            // Here the list holds the header plus whatever the sections added. If a teacher's
            // sections added at most one id, a divider and the waiting-for-content row are
            // appended. For example, with no posts and an empty recording list allowed by isSelf
            // or isShow, nothing is added and only the header remains.
            if (teacher.isTeacher && idList.size() <= 2) {
                idList.add(dividerAdapter.itemId(0));
                idList.add(waitingItem.itemId(0));
            }
            sectionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Appends the recordings section. Non-teachers always get its title first, while teachers get
     * a title only when a row follows. With an empty list that is public or one's own, teachers
     * add nothing and others get the empty row; when it is not public, everyone gets the title and
     * a "录音未公开" row.
     */
    private void addVoiceSection(boolean isTeacher) {
        ArrayList<Long> idList = sectionAdapter.getItems();
        if (!isTeacher) {
            addSectionTitle("闯关录音");
        }
        if (teacher.voiceList == null || teacher.voiceList.size() == 0) {
            if (isSelf || teacher.isShow) {
                // The empty row's expand control shows only on one's own page, where the text also
                // changes to the practice hint.
                voiceEmptyItem.setShowExpand(isSelf);
                if (isSelf) {
                    voiceEmptyItem.setText("还没有练习课程哦～");
                }
                if (!isTeacher) {
                    idList.add(voiceEmptyItem.itemId(0));
                }
            } else {
                if (isTeacher) {
                    addSectionTitle("闯关录音");
                }
                voiceEmptyItem.setText("录音未公开");
                idList.add(voiceEmptyItem.itemId(0));
            }
        } else {
            if (isTeacher) {
                addSectionTitle("闯关录音");
            }
            // With more than two records, only the first two are shown and a view-all row tagged
            // TAG_MORE_VOICE follows; with one or two, the list is passed as it is.
            if (teacher.voiceList.size() > 2) {
                ArrayList<RecordBean> list = new ArrayList<RecordBean>();
                for (int i = 0; i < 2; i++) {
                    list.add(teacher.voiceList.get(i));
                }
                missionVoiceItem.addItems(idList, list, dividerAdapter.itemId(1));
                moreItem.addSection(idList, "查看全部录音").ext(TAG_MORE_VOICE, null, 0, 0);
            } else {
                missionVoiceItem.addItems(idList, teacher.voiceList, dividerAdapter.itemId(1));
            }
        }
    }

    /**
     * Appends the posts section. Non-teachers get the "回复的帖子" title and, with no posts, an empty
     * row; teachers add a "名师小讲堂" title and rows only when postCount is non-zero. postCount, not
     * the list size, decides whether a view-all row tagged TAG_MORE_POST follows.
     */
    private void addPostSection(boolean isTeacher) {
        ArrayList<Long> idList = sectionAdapter.getItems();
        if (!isTeacher) {
            addSectionTitle("回复的帖子");
        }
        if (teacher == null || teacher.postCount == 0) {
            if (!isTeacher) {
                idList.add(postEmptyItem.itemId(0));
            }
        } else {
            if (isTeacher) {
                addSectionTitle("名师小讲堂");
            }
            if (teacher.postCount > 2) {
                postItem.addItems(idList, teacher.postList, dividerAdapter.itemId(1));
                moreItem.addSection(idList, "查看全部帖子").ext(TAG_MORE_POST, null, 0, 0);
            } else {
                postItem.addItems(idList, teacher.postList, dividerAdapter.itemId(1));
            }
        }
    }

    /**
     * Frames a title row between divider 0 and divider 1, all three appended to the coordinator's
     * current id list.
     */
    private void addSectionTitle(String title) {
        ArrayList<Long> items = sectionAdapter.getItems();
        items.add(dividerAdapter.itemId(0));
        titleItem.addTitle(items, title, "", 0, AppHolder.dpToPx(12));
        items.add(dividerAdapter.itemId(1));
    }

    /**
     * MSG_CHECK_PROFILE is posted 50 ms later. onEvent then shows the expand arrow only when the
     * text overflows, or, if the page is not resumed by then, sets resumePending so onResume
     * repeats the check.
     */
    private void showTeacherIntro() {
        profileText.setText(TextUtils.isEmpty(teacher.profile) ? "暂无简介" : teacher.profile);
        sendMessage(MSG_CHECK_PROFILE, 0, null, 50);
    }

    /**
     * Created lazily on the first album tap. The adapter doubles as the page listener, so the
     * "n/total" counter follows swipes.
     */
    public void initPhotoPager() {
        photoPager = (ViewPager) findView(R.id.mVpager);
        pageText = (TextView) findView(R.id.mTvPage);
        photoPanel = (RelativeLayout) findView(R.id.mRlVp);
        photoPagerAdapter = new PhotoPagerAdapter();
        photoPager.setOnPageChangeListener(photoPagerAdapter);
        photoPager.setPageMargin(20);
    }

    /**
     * Central click dispatch for the header, list rows, bottom bar and dialogs. A fast repeat
     * click is dropped first, and ids not listed go to the base fragment.
     */
    @Override
    public void onClick(View v) {
        // When clickGuard.isFastClick() returns true, the click is dropped before any action runs.
        if (clickGuard.isFastClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.mLlLearnTime:
                // Learning records open only from one's own page.
                if (isSelf) {
                    new ActivityLauncher(this, new LearnRecordFragment()).start();
                }
                break;

            case R.id.mIvArrow:
                // Toggles the teacher intro between full text and two folded lines, and the
                // arrow's selected state mirrors it.
                if (profileText.isOverSize()) {
                    profileText.displayAll();
                    arrowIcon.setSelected(true);
                } else {
                    profileText.foldLines(2);
                    arrowIcon.setSelected(false);
                }
                break;
            case R.id.mRlPlay:
                // The voice intro URL is loaded through the shared subscription, while
                // voiceAnimation animates the loading and voice icons.
                voiceAnimation.setViews(voiceLoadingIcon, voiceIcon).setResIds(R.drawable.animation_list_voice,
                        R.drawable.anim_voice03);
                subscription.load(teacher.profileVoice, 0, voiceAnimation);
                break;

            case R.id.mBtnDlgLeft:
                // The dialog's left button opens the pending record's mission, if the record
                // adapter set one, and the dialog closes either way.
                RecordBean mission = missionVoiceItem.pendingRecord;
                if (mission != null) {
                    MyRecordFragment.markRecordStarted();
                    new ActivityLauncher(this, new LessonDetailFragment()) //
                            .put("lessonId", mission.lessonId) //
                            .put("missionId", mission.missionId) //
                            .start();
                }
                dismissDialog(MSG_DIALOG_CLOSE);
                break;
            case R.id.mBtnDlgRight:
                dismissDialog(MSG_DIALOG_CLOSE);
                break;

            case R.id.mTvLeft:
            case R.id.mTvLeft3:
                Analytics.onEvent(STAT_PAGE, "返回");
                close(true);
                break;

            case R.id.mTvProfile:
                // Teacher intros use the arrow instead. User profiles toggle between full text and
                // one line when the text itself is tapped.
                if (teacher.isTeacher) {
                    return;
                }
                if (profileText.isOverSize()) {
                    profileText.displayAll();
                } else {
                    profileText.foldLines(1);
                }
                break;

            case R.id.mTvLeft2:
                // Closing the viewer also drops its adapter, so the pager holds no pages until the
                // next album tap sets it again.
                photoPanel.setVisibility(View.GONE);
                togglePhotoPanel();
                photoPager.setAdapter(null);
                break;
            case R.id.mTvFollows:
                Analytics.onEvent(STAT_PAGE, "关注数");
                if (teacher != null) {
                    // 0 opens the list of people this user follows, and 1 opens the list of fans.
                    FansListFragment.start(this, 0, teacher.id);
                }
                break;
            case R.id.mTvFans:
                Analytics.onEvent(STAT_PAGE, "粉丝数");
                if (teacher != null) {
                    FansListFragment.start(this, 1, teacher.id);
                }
                break;
            case R.id.mTvInfoEt:
            case R.id.mTvInfoEt2:
                new ActivityLauncher(this, new MyInfoFragment()).start();
                break;

            case R.id.mRlNetError:
                requestTeacherInfo();
                break;

            case R.id.mIvMore:
                Analytics.onEvent(STAT_PAGE, "大图状态下菜单按钮");
                // Opens the album menu with cropping disabled; the first argument tells the picker
                // whether the large viewer is open.
                photoChooser.setCropType(1).setCropEnabled(false);
                photoChooser.showMenu(photoPanel != null && photoPanel.getVisibility() == View.VISIBLE, avatarView);
                break;

            case R.id.mLlAdd:
                Analytics.onEvent(STAT_PAGE, "关注按钮");
                if (teacher != null) {
                    // The button flips at once, and startFollowAnimation covers it with a spinner
                    // until the reply. teacher.followStatus itself changes only in onResponse, and
                    // onRequestError redraws the button from it.
                    updateFollowButton(!teacher.followStatus);
                    startFollowAnimation();
                    requestFollow();
                }
                break;
            case R.id.mLlSns:
                Analytics.onEvent(STAT_PAGE, "私聊按钮");
                if (teacher != null) {
                    // Without an id no chat is started and a network error toast shows; a chat
                    // that fails to start shows its own toast.
                    if (!TextUtils.isEmpty(teacher.id)) {
                        RongImManager.refreshUserInfo(teacher.id, teacher.nickName, teacher.avatar);
                        if (!RongImManager.startPrivateChat(getActivity(), teacher.id, teacher.nickName)) {
                            showToast("私聊暂不可用,请稍后再试");
                        }
                    } else {
                        showToast(R.string.net_exception2);
                    }
                }
                break;
            case R.id.mBtnEx:
                Analytics.onEvent(STAT_PAGE, "去练习");
                // Opens the home activity with fixed extras that select a tab.
                Intent intent = new Intent(getActivity(), HomeAct.class);
                intent.putExtra("kFID", 1900);
                intent.putExtra("select_tab", 6);
                startActivity(intent);
                break;

            case R.id.mTvSecMid:
                if (teacher != null) {
                    // The tag is the TAG_ value given to the more-row through ext; any other value
                    // falls to default and does nothing.
                    int id = (Integer) v.getTag();
                    switch (id) {
                        case TAG_MORE_COURSE:
                            Analytics.onEvent(STAT_PAGE, "查看更多课程");
                            log("查看更多课程");
                            new ActivityLauncher(this, new OpenClassFragment()) //
                                    .put("data", teacher.id) //
                                    .start();
                            break;
                        case TAG_MORE_VOICE:
                            Analytics.onEvent(STAT_PAGE, "查看更多录音");
                            // With a null record, only the user fields of the PK info are filled
                            // before it is saved.
                            showRecordPlayer(null);
                            new ActivityLauncher(this, new MyRecordFragment()).put("uid", teacher.id).start();
                            break;
                        case TAG_MORE_POST:
                            Analytics.onEvent(STAT_PAGE, "查看更多帖子");
                            new ActivityLauncher(this, new PostListFragment()) //
                                    .put("userId", teacherId) //
                                    .put("type", teacher.isTeacher ? PostListFragment.TYPE_PUBLISHED : PostListFragment.TYPE_REPLIED) //
                                    .start();
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * The rotate animation is created once with a linear interpolator for steady spinning. The
     * label and icon stay hidden while it runs, until hideFollowLoading restores them.
     */
    private void startFollowAnimation() {
        if (rotateAnimation == null) {
            rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_progress);
            rotateAnimation.setInterpolator(new LinearInterpolator());
        }
        followText.setVisibility(View.GONE);
        followIcon.setVisibility(View.GONE);
        followProgressIcon.setVisibility(View.VISIBLE);
        followProgressIcon.startAnimation(rotateAnimation);
    }

    /**
     * Draws the follow button for the given state without touching teacher.followStatus.
     */
    private void updateFollowButton(boolean hasFollowed) {
        followText.setText(hasFollowed ? "已关注" : "关注");
        followText.setTextColor(getActivity().getResources().getColor(
                hasFollowed ? R.color.black : R.color.bg_ty_yellow));
        followIcon.setImageResource(hasFollowed ? R.drawable.icon_acc_isadd : R.drawable.icon_acc_add);
    }

    /**
     * Fills the shared PK info with this profile's user fields and the record's mission, clears
     * pkRate and saves it. A null teacher or record leaves those fields as createPkInfo returned
     * them.
     */
    public void showRecordPlayer(RecordBean record) {
        LessonManager.PkInfo info = LessonManager.getInstance().createPkInfo();
        if (teacher != null) {
            info.avatar = teacher.avatar;
            info.nickname = teacher.nickName;
            info.userId = teacher.id;
        }
        if (record != null) {
            info.missionId = record.missionId;
            info.lessonId = record.lessonId;
        }
        info.pkRate = null;
        info.save();
    }

    public void showNetError(boolean isShow) {
        // The error layout is inflated once and added over the whole root at match-parent size, so
        // the root must be a RelativeLayout.
        if (networkErrorView == null) {
            networkErrorView = (RelativeLayout) View.inflate(rootView.getContext(), R.layout.common_network_error, null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
            ((RelativeLayout) rootView).addView(networkErrorView, params);
        }
        // Showing the error hides the list, bottom bar and edit link; hiding it restores them
        // according to isSelf.
        if (isShow) {
            networkErrorView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            infoEditText.setVisibility(View.GONE);
        } else {
            networkErrorView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(isSelf ? View.GONE : View.VISIBLE);
            if (isSelf) {
                infoEditText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void togglePhotoPanel() {
        TranslateAnimation ta = null;
        if (vpTitleBar.getVisibility() == View.VISIBLE) {
            ta = PkSuccessView
                    .slideAnimation(null, 0, 0f, 0, -100f, 500, true, 0);
            AlphaAnimation aa = PkSuccessView.fadeAnimation(null, 1f, 0.2f);
            PkSuccessView.playFadeSlide(vpTitleBar, aa, ta);
            vpTitleBar.clearAnimation();
            vpTitleBar.setVisibility(View.GONE);
        } else {
            ta = PkSuccessView.slideAnimation(vpTitleBar, 0, 0f, -100f, 0f, 500, true, 0);
            AlphaAnimation aa = PkSuccessView.fadeAnimation(null, 0.2f, 1f);
            vpTitleBar.setVisibility(View.VISIBLE);
            PkSuccessView.playFadeSlide(vpTitleBar, aa, ta);
        }
    }

    private void requestTeacherInfo() {
        // The network is checked again here because the error view's retry click calls this
        // directly.
        if (!NetUtil.checkNet(getActivity())) {
            showNetError(true);
        } else {
            showNetError(false);
            showLoading(true);
            new RequestBuilder().setListener(this).setRequestId(REQ_INFO) //
                    .setUrl(ApiUrls.getPersonHomeUrl) //
                    .addParam("userId", teacherId) //
                    .addParam("isWechat", Analytics.isWechatInstalled(AppHolder.context) ? 1 : 0) //
                    .send(this);
        }
    }

    private void requestFollow() {
        RequestBuilder req = new RequestBuilder().setListener(this).setRequestId(REQ_FOLLOW);
        req.addParam("userId", teacher.id);
        // followStatus is the requested state: 0 unfollows a followed user, and 1 follows one.
        req.addParam("followStatus", teacher.followStatus ? 0 : 1);
        req.setUrl(ApiUrls.followUrl).send(this);
    }

    /**
     * Sends the zipped photo and thumbnail. With the viewer open, the current photo's id is sent
     * too and onResponse replaces that photo; otherwise the new photo is appended.
     */
    public void uploadPhoto(File zipFile) {
        if (zipFile == null) {
            showToast("上传照片失败");
            return;
        }
        showLoading(true);
        RequestBuilder r = new RequestBuilder().setListener(this).setRequestId(REQ_UPLOAD_PHOTO);
        r.setUrl(ApiUrls.addUserPhotoUrl);
        if (photoPanel != null && photoPanel.getVisibility() == View.VISIBLE) {
            r.addParam("id", teacher.photoList.get(photoPager.getCurrentItem()).id);
        }
        // A failing addParam only prints its trace, and the request is sent anyway.
        try {
            r.addParam("photoes", zipFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        r.send(this);
    }

    private void uploadAvatar() {
        // Does nothing when the picker's file is missing.
        if (photoChooser.photoFile != null && photoChooser.photoFile.exists()) {
            showLoading(true);
            RequestBuilder r = new RequestBuilder().setListener(this).setRequestId(REQ_AVATAR);
            r.setUrl(ApiUrls.resetHeadUrl);
            try {
                r.addParam("file", photoChooser.photoFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
            r.send(this);
        }
    }

    @Override
    public void onRequestError(int id, int code, String msg, Throwable cause) {
        // The loading dialog closes for every failed request before the per-request handling runs.
        hideLoading();
        switch (id) {
            case REQ_INFO:
                if (ErrorCodes.needToast(code)) {
                    showToast(ResponseData.errorMessage(code, msg, "获取用户信息失败,请稍后重试"));
                }
                // A cached profile stays on screen after a failed refresh; the error view appears
                // only when nothing was loaded.
                if (teacher == null) {
                    showNetError(true);
                }
                if (isSelf) {
                    ViewHelper.setVisibility(rootView, R.id.right, View.GONE);
                }
                break;
            case REQ_UPLOAD_PHOTO:
                showToast(TextUtils.isEmpty(msg) ? "上传照片失败" : msg);
                break;
            case REQ_AVATAR:
                showToast(TextUtils.isEmpty(msg) ? "修改头像失败" : msg);
                // Reloads the stored avatar URL to replace the local preview set by
                // showLocalAvatar.
                imageLoader.displayImage(teacher.avatar, avatarView, avatarOptions, imageLoadListener);
                if (!avatarLoaded) {
                }
                break;
            case REQ_DELETE_PHOTO:
                showToast(TextUtils.isEmpty(msg) ? "删除照片失败" : msg);
                break;
            case REQ_FOLLOW:
                // The click did not change teacher.followStatus, so this puts the button back to
                // its state before the tap.
                updateFollowButton(teacher.followStatus);
                hideFollowLoading();
                break;
        }
    }

    @Override
    public boolean onResponse(String tag, ResponseData resp) {
        // The loading dialog closes for every reply. The switch then applies the result by request
        // id, and returning true marks the reply as handled.
        hideLoading();
        switch (resp.requestId) {
            case REQ_INFO:
                TeaBean result = resp.getObject(TeaBean.class, "res");
                // A reply without a "res" object keeps the current profile.
                if (result != null) {
                    teacher = result;
                    // The subscription is cancelled before rebinding; the grid then refreshes and
                    // the new profile is cached.
                    subscription.cancel();
                    bindTeacherData();
                    photoGridAdapter.notifyDataSetChanged();
                    saveTeacherCache();
                }
                break;
            case REQ_UPLOAD_PHOTO:
                // The picker's local file is removed once the server has the photo.
                photoChooser.deletePhoto();
                UserBean.PhotoList p = resp.getObject(UserBean.PhotoList.class, "res");
                // With the viewer open, the photo on the current page is replaced in place.
                // Example: replacing page 2 of 3 removes index 1 and inserts the new photo at
                // index 1, so the count stays 3.
                if (photoPanel != null && photoPanel.getVisibility() == View.VISIBLE) {
                    teacher.photoList.remove(photoPager.getCurrentItem());
                    teacher.photoList.add(photoPager.getCurrentItem(), p);
                    photoPagerAdapter.photoList = teacher.photoList;
                } else {
                    // A profile without photos gets a new list before the append.
                    if (teacher.photoList == null) {
                        teacher.photoList = new ArrayList<UserBean.PhotoList>();
                    }
                    teacher.photoList.add(p);
                }
                saveTeacherCache();
                photoGridAdapter.notifyDataSetChanged();
                if (photoPagerAdapter != null) {
                    photoPager.invalidate();
                    photoPagerAdapter.notifyDataSetChanged();
                }
                break;

            case REQ_AVATAR:
                photoChooser.deletePhoto();
                // The new URL is read from res.avatar. An empty value leaves the old avatar, cache
                // and session unchanged and shows no toast.
                String avatar = resp.getString("res", "avatar");
                if (!TextUtils.isEmpty(avatar)) {
                    showToast("修改头像成功");
                    teacher.avatar = avatar;
                    UserSession.setAvatar(avatar);
                    saveTeacherCache();
                    // MSG_AVATAR tells other pages about the new avatar; this class's onEvent
                    // ignores it while the page is resumed.
                    sendEvent(MSG_AVATAR, 0, teacher.avatar);
                    imageLoader.displayImage(avatar, avatarView, avatarOptions, imageLoadListener);
                }
                break;

            case REQ_DELETE_PHOTO:
                log("mVpager.getCurrentItem() >>>" + photoPager.getCurrentItem());
                // Removes the photo on the current page. Example: deleting page 3 of 3 leaves 2
                // photos, and the counter is rebuilt from the pager's current item and the new
                // size.
                teacher.photoList.remove(photoPager.getCurrentItem());
                photoPagerAdapter.photoList = teacher.photoList;

                // An empty album closes the viewer.
                if (teacher.photoList.size() == 0) {
                    photoPanel.setVisibility(View.GONE);
                }

                photoGridAdapter.notifyDataSetChanged();
                if (photoPagerAdapter != null) {
                    photoPagerAdapter.notifyDataSetChanged();
                }
                pageText.setText("" + (photoPager.getCurrentItem() + 1) + "/" + photoPagerAdapter.photoList.size());
                saveTeacherCache();
                break;

            case REQ_FOLLOW:
                // The server's followStatus wins over the optimistic button state, and a missing
                // value reads as false.
                teacher.followStatus = resp.getBoolean(false, "res", "followStatus");
                UserBean.FollowData followData = resp.getObject(UserBean.FollowData.class, "res", "followData");
                // The logged-in user's follow counts come from the reply and are saved to the
                // session.
                UserSession.getUser().followData = followData;
                UserSession.saveUser();
                // Sends 2 for followed or 1 for unfollowed, together with this user's id; this
                // class's onEvent applies it only while not resumed.
                sendEvent(MSG_FOLLOW, teacher.followStatus ? 2 : 1, teacher.id);
                hideFollowLoading();
                saveTeacherCache();
                break;
        }
        return true;
    }

    /**
     * Writes under the same name that loadArguments reads. On one's own page, the session's
     * profile, gender and birthday are synced too.
     */
    private void saveTeacherCache() {
        PropertyCache cache = new PropertyCache(AppCore.getCacheDir(), teacherId + "info", true);
        cache.put("info", teacher);
        cache.save();
        if (isSelf) {
            UserSession.setProfile(teacher.profile);
            UserSession.setGender(teacher.gender);
            UserSession.setBirthday(teacher.birthday);
        }
    }

    private void hideFollowLoading() {
        followProgressIcon.clearAnimation();
        followProgressIcon.setVisibility(View.GONE);
        followText.setVisibility(View.VISIBLE);
        followIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Deletes the photo on the pager's current page, so the viewer must have been opened first.
     */
    private void deletePhoto() {
        showLoading(true);
        RequestBuilder r = new RequestBuilder().setListener(this).setRequestId(REQ_DELETE_PHOTO);
        r.setUrl(ApiUrls.delUserPhotoUrl);
        r.addParam("id", teacher.photoList.get(photoPager.getCurrentItem()).id);
        r.send(this);
    }

    @Override
    public void onEvent(int id, int what, Object info) {
        switch (id) {
            case 2403: {
                missionVoiceItem.markUnlocked((MissionBean) info);
                break;
            }
            case 103:
                deletePhoto();
                break;
            case MSG_NICKNAME:
                // A nickname change applies only when what is 0.
                if (!isResumed() && what == 0) {
                    String nickname = (String) info;
                    if (teacher != null) {
                        teacher.nickName = nickname;
                    }
                    nameText.setText(nickname);
                }
                break;
            case MSG_AVATAR:
                if (!isResumed() && teacher != null) {
                    teacher.avatar = (String) info;
                    imageLoader.displayImage(teacher.avatar, avatarView, avatarOptions, imageLoadListener);
                }
                break;
            case MSG_GENDER:
                if (!isResumed() && teacher != null) {
                    teacher.gender = (Integer) info;
                    sexIcon.setImageResource(teacher.gender == 1 ? R.drawable.icon_sex_man : R.drawable.icon_sex_woman);
                }
                break;
            case MSG_CHECK_PROFILE:
                // isOverSize is asked only while resumed; otherwise resumePending defers the check
                // to onResume. arrowIcon exists only in the teacher header.
                if (isResumed()) {
                    if (arrowIcon != null) {
                        arrowIcon.setVisibility(profileText.isOverSize() ? View.VISIBLE : View.GONE);
                    }
                } else {
                    resumePending = true;
                }
                break;
            case MSG_UPLOAD_PHOTO:
                uploadPhoto((File) info);
                break;

            case MSG_FOLLOW:
                if (!isResumed()) {
                    String userid = (String) info;
                    if (userid != null && teacher != null && teacher.id != null) {
                        // On one's own page the counts come from the session user, which
                        // onResponse already updated.
                        if (isSelf) {
                            teacher.followData = UserSession.getUser().followData;
                            followsText.setText("关注 " + teacher.followData.follerNumber);
                            fansText.setText("粉丝 " + teacher.followData.fanNumber);
                        } else if (teacher.id.equals(userid)) {
                            // Another page toggled the follow on this user, so the state flips and
                            // the fan count moves by one. Example: 10 fans with what 2 gives 11,
                            // and with what 1 gives 9.
                            teacher.followStatus = !teacher.followStatus;
                            updateFollowButton(teacher.followStatus);
                            teacher.followData.fanNumber = what == 2 ? teacher.followData.fanNumber + 1
                                    : teacher.followData.fanNumber - 1;
                            fansText.setText("粉丝 " + teacher.followData.fanNumber);
                        }
                    }
                }
                break;
            case MSG_PROFILE:
                if (!isResumed()) {
                    String oldProfile = (String) info;
                    if (teacher != null) {
                        // The word "简介" is stripped from the incoming text before it is shown as
                        // the intro; info must be non-null.
                        teacher.profile = oldProfile.replace("简介", "");
                        showTeacherIntro();
                    }
                }
                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled, and only when online, since each path ends in an
        // upload.
        if (resultCode == Activity.RESULT_OK) {
            if (!NetUtil.checkNet(getActivity())) {
                showToast("请检查你的网络状况~");
            } else {
                // A picker result of 0 means a photo is ready in its file. cropType 0 takes the
                // avatar path, and any other value takes the album path.
                switch (photoChooser.onActivityResult(requestCode, resultCode, data)) {
                    case 0:
                        if (photoChooser.cropType == 0) {
                            showLocalAvatar();
                        } else {
                            uploadPhoto(compressPhotos());
                        }
                        break;
                }
            }
        }
    }

    /**
     * Decodes the picked file, shows it rounded at once as a preview, then uploads it; a file that
     * fails to decode uploads nothing.
     */
    private void showLocalAvatar() {
        try {
            Bitmap bm = BitmapFactory.decodeFile(photoChooser.photoFile.getAbsolutePath());
            if (bm != null) {
                avatarView.setImageDrawable(new RoundedBitmapDisplayer.RoundedDrawable(bm, 300, 0));
                uploadAvatar();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepares the album upload. It downsamples the picked image, applies the EXIF rotation,
     * writes the result back over PHOTO_FILE, writes a thumbnail to THUMB_FILE and zips both
     * files.
     */
    private File compressPhotos() {
        File zipPhotoFile = null;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // The first decode reads only the dimensions.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(photoChooser.photoFile.getAbsolutePath(), opt);
            opt.inJustDecodeBounds = false;
            // The sample size is the longest side divided by 1500, and at least 1. Example:
            // 4000x3000 gives 2, and 1200x800 gives 0, which is raised to 1. The decoder rounds
            // other values down to a power of two, so a 4500-wide image gives 3 and decodes at 2.
            opt.inSampleSize = opt.outWidth > opt.outHeight ? opt.outWidth : opt.outHeight;
            opt.inSampleSize = opt.inSampleSize / 1500;
            if (opt.inSampleSize < 1) {
                opt.inSampleSize = 1;
            }
            Bitmap bmp = BitmapFactory.decodeFile(photoChooser.photoFile.getAbsolutePath(), opt);
            log("bmp.getWidth() >>>" + bmp.getWidth() + "  bmp.getHeight() >>> " + bmp.getHeight());
            // Only orientation 6 is handled, by a 90-degree rotation; other values keep the
            // decoded pixels as they are.
            ExifInterface exifI = new ExifInterface(photoChooser.photoFile.getAbsolutePath());
            // 获取图片的旋转信息
            int digree = exifI.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

            // 根据旋转角度，生成旋转矩阵
            if (digree == 6) {
                log("需要旋转图片 >>> ");

                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                Bitmap bmp2 = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                // The unrotated bitmap is recycled once the rotated copy exists.
                bmp.recycle();
                bmp = bmp2;
            }

            BitmapUtils.saveBitmap2Local(photoChooser.photoFile, bmp);
            // The larger of the two scale factors makes the shorter side 200 px. Example: 1000x750
            // gives 0.2 and about 0.267, so the thumbnail is about 267x200.
            float xf = 200f / bmp.getWidth();
            float yf = 200f / bmp.getHeight();
            log("xf >>>" + xf + "  yf >>> " + yf);
            Bitmap thumBitmap = BitmapUtils.zoom(bmp, xf > yf ? xf : yf);
            bmp.recycle();

            BitmapUtils.saveBitmap2Local(new File(AppCore.getPhotoDir(), THUMB_FILE), thumBitmap);

            thumBitmap.recycle();
            // Both names are relative to the photo directory passed to zip, and the archive is
            // written beside them.
            String[] files = {
                    PHOTO_FILE, THUMB_FILE //
            };
            zipPhotoFile = new File(AppCore.getPhotoDir(), "dsyy.zip");
            ZipUtil.zip(zipPhotoFile, AppCore.getPhotoDir(), files);
        } catch (Exception e) {
            e.printStackTrace();
            zipPhotoFile = null;
        }
        // This is null if any step, including the zip, throws. uploadPhoto receives
        // whatever is returned here.
        return zipPhotoFile;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the overflow check that arrived while the page was not resumed.
        if (resumePending) {
            resumePending = false;
            sendMessage(MSG_CHECK_PROFILE, 0, null, 50);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Before the header is built there is nothing to track.
        if (headerHolder == null || headerHolder.view == null) {
            return;
        }
        int top = headerHolder.view.getTop();
        // While the header is below the list top, the title bar stays hidden and the name stays
        // fully shown.
        if (top > 0) {
            if (lastScrollAlpha != 0) {
                titleBar.setAlpha(0);
                nameText.setAlpha(1);
                lastScrollAlpha = 0;
            }
        } else {
            // When scrolled up, the offset is clamped at 200 px and scaled to 0..1. Example: a top
            // of -50 gives 0.25 title alpha and 0.75 name alpha, and a top of -300 clamps to a
            // full title.
            int topAbs = top < -200 ? -200 : top;
            float alpha = (topAbs / (-200f));
            if (lastScrollAlpha != alpha) {
                titleBar.setAlpha(alpha);
                nameText.setAlpha(1 - alpha);
                lastScrollAlpha = alpha;
            }
        }
    }

    /**
     * Album grid over teacher.photoList. On one's own page, a trailing add cell appears while
     * there are fewer than 4 photos.
     */
    private class PhotoGridAdapter extends BaseAdapter {
        private ImageView pictureView;
        private ImageView selectView;

        @Override
        public int getCount() {
            // Without a list, one's own page gets one add cell and other pages get none. Example:
            // 2 photos on one's own page give 3 cells, and 4 photos give 4.
            int count = 1;
            if (teacher == null || teacher.photoList == null) {
                return isSelf ? count : 0;
            }
            count = teacher.photoList.size();
            log("mImgList.size() >>" + count + " Max >>>" + 4);
            return count < 4 && isSelf ? count + 1 : count;
        }

        @Override
        public Object getItem(int position) {
            return getPhoto(position);
        }

        public UserBean.PhotoList getPhoto(int position) {
            UserBean.PhotoList model = null;
            // Out-of-range positions, such as the add cell, give null.
            if (teacher.photoList != null && teacher.photoList.size() > position) {
                model = teacher.photoList.get(position);
            }
            return model;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell is inflated on every call; convertView is not reused.
            convertView = View.inflate(getActivity(), R.layout.item_published_grida, null);
            pictureView = (ImageView) ViewHolder.get(convertView, R.id.mIvPic);
            selectView = (ImageView) ViewHolder.get(convertView, R.id.mIvSelect);
            // Without a list, the inflated cell is returned as laid out.
            if (teacher == null || teacher.photoList == null) {
                return convertView;
            }
            int listSize = teacher.photoList.size();
            // The position just past the last photo is the add cell.
            if (position == listSize) {
                pictureView.setVisibility(View.GONE);
                selectView.setVisibility(View.VISIBLE);
            } else {
                UserBean.PhotoList model = getPhoto(position);
                pictureView.setVisibility(View.VISIBLE);
                selectView.setVisibility(View.GONE);
                if (model != null) {
                    ((RecycleImageView) pictureView).init(model.thumbnails, thumbOptions);
                }
            }

            return convertView;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {

            case R.id.mAddimg:
                if (teacher == null || teacher.photoList == null || teacher.photoList.size() == 0
                        || position == teacher.photoList.size()) {
                    Analytics.onEvent(STAT_PAGE, "加号按钮");
                    photoChooser.setCropType(1).setCropEnabled(false);
                    photoChooser.showMenu(photoPanel != null && photoPanel.getVisibility() == View.VISIBLE, avatarView);
                    return;
                }
                Analytics.onEvent(STAT_PAGE, "相册小图");
                if (photoPager == null) {
                    initPhotoPager();
                }
                // The viewer shares the profile's list, so replies that change teacher.photoList
                // also reach the pages after notifyDataSetChanged.
                photoPagerAdapter.photoList = teacher.photoList;

                // The counter is 1-based: a tap on the second of three photos shows "2/3".
                pageText.setText((position + 1) + "/" + photoPagerAdapter.photoList.size());
                photoPagerAdapter.notifyDataSetChanged();
                // The adapter is set again each time because closing the viewer sets it to null.
                photoPager.setAdapter(photoPagerAdapter);
                photoPager.setCurrentItem(position, false);
                photoPanel.setVisibility(View.VISIBLE);

                break;
        }
    }

    /**
     * Shows one PhotoView per photo and keeps the "n/total" counter in step with swipes.
     */
    class PhotoPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
        private ArrayList<UserBean.PhotoList> photoList     = new ArrayList<UserBean.PhotoList>(4);
        private ArrayList<PhotoView> reusableViews = new ArrayList<PhotoView>(3);
        final ClickListener owner = TeacherInfoFragment.this;

        private PhotoPagerAdapter() {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int pos) {
            pageText.setText((pos + 1) + "/" + getCount());
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            PhotoView jp = (PhotoView) object;
            // The image is cleared before removal, so the page drops its drawable.
            jp.setImageDrawable(null);
            container.removeView(jp);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PhotoView menuLayout = null;
            // A pooled view is taken first when one is available; new views get the mVpRoot id and
            // fit-center scaling.
            if (reusableViews.size() > 0) {
                menuLayout = reusableViews.remove(0);
            } else {
                menuLayout = new PhotoView(getActivity());
                menuLayout.setId(R.id.mVpRoot);
                menuLayout.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            menuLayout.setOnViewTapListener(new OnTapListener(this));

            // The tag holds the page index offset by 1000.
            menuLayout.setTag(position + 1000);
            container.addView(menuLayout);
            ImageLoaderHelper.display(photoList.get(position).photo, menuLayout, thumbOptions);
            return menuLayout;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, which is
            // what shows a replaced or deleted photo.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public int getCount() {
            return photoList != null ? photoList.size() : 0;
        }
    }

    /**
     * Blurs each loaded avatar into the header background. The teacher header draws it into
     * photoBgIcon; the user header puts it into a BlurDrawable on backLayout with a translucent
     * black overlay.
     */
    public class AvatarLoadListener extends SimpleImageLoadingListener {
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                avatarLoaded = true;
                if (teacher.isTeacher) {
                    blurUtil.blur(loadedImage, photoBgIcon, 30, 0.5f);
                } else {
                    Bitmap bitmap = blurUtil.blur(loadedImage, null, 30, 0.5f);
                    if (backLayout != null) {
                        Drawable oldBackground = backLayout.getBackground();
                        BlurDrawable bd;
                        // An existing BlurDrawable is reused and only its bitmap is replaced, so
                        // repeated loads don't stack backgrounds.
                        if (oldBackground != null && oldBackground instanceof BlurDrawable) {
                            bd = (BlurDrawable) oldBackground;
                        } else {
                            bd = new BlurDrawable();
                            bd.setOverlay(new ColorDrawable(0x4C000000));
                            backLayout.setBackgroundDrawable(bd);
                        }
                        bd.setBlurBitmap(bitmap);
                        backLayout.invalidate();
                    }
                }
            }
        }
    }
}

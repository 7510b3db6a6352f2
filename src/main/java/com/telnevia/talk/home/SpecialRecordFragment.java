/*
 * Shows a paged list of high-score voice recordings for one special, whose id comes from the
 * "specialID" argument, under a header row for a demo voice. onCreateView builds the views once.
 * initData then creates the adapter and requests page 1. Each response goes to onResponse, which
 * refreshes the header and either replaces or appends list rows depending on pageNo;
 * onRequestFinished advances pageNo only on success. Pull-down restarts at page 1 and pull-up asks
 * for the current pageNo. Header and row playback share the subscription, keyed by position, and
 * row likes are toggled locally before the server's count overwrites them.
 */
package com.telnevia.talk.home;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.acc.UserBean;
import com.telnevia.talk.bean.lesson.SpecialDemo;
import com.telnevia.talk.bean.lesson.SpecialInfoBean;
import com.telnevia.talk.cache.store.SpecialCache;
import com.telnevia.talk.cache.store.UserKeys;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.profile.TeacherInfoFragment;
import com.telnevia.talk.util.AnimationHelper;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.talk51.afast.view.RecycleImageView;
import com.talk51.afast.view.pulltorefresh.PullToRefreshBase;
import com.talk51.afast.view.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;

import app.frame.ActivityHost;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import z.load.ImageRequest;

/**
 * 高分录音
 */
public class SpecialRecordFragment extends BaseTitleFragment implements//
        AdapterView.OnItemClickListener, ParamKeys, RequestBuilder.HttpListener, ApiCallback,//
        PullToRefreshBase.OnRefreshListener2<ListView> {
    /**
     * Placeholder options for the header avatar; the adapter builds its own identical set for the
     * rows.
     */
    private DisplayImageOptions      imageOptions;
    private TextView          emptyView;
    private RecordAdapter     adapter;
    /**
     * Next page to request: it starts at 1, grows by one after each successful request and is
     * reset to 1 by pull-down.
     */
    private int               pageNo             = 1;
    private PullToRefreshListView listView;
    private String            specialId;
    private RelativeLayout    itemRootLayout;
    private RelativeLayout    praiseLayout;
    private RecycleImageView  photoView;
    private ImageView         playButton;
    private TextView nameView;
    private UserBean          user;
    private SpecialInfoBean   specialInfo;
    /**
     * Last non-null demo voice received; the header play button reads its voiceUrl.
     */
    private SpecialDemo.DemoVoice demoVoice;
    /**
     * Indicator for the header's play state, bound in initViews to the header's loading, play,
     * progress and red bar views.
     */
    private ImageRequest.Options playIndicator    = new ImageRequest.Options().setResIds(R.drawable.icon_ranking_stop, R.drawable.icon_ranking_play);
    /**
     * Row index whose view carries the adapter's play indicator; it starts at 0, so row 0 gets the
     * indicator when its view is first inflated.
     */
    private int               playingPosition = 0;
    public static final int   RECORD_PAGE_ID     = 3800;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView survives view recreation, so views, listeners and the first page request are
        // set up only once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_lesson_special_record, null);
            setPageName("高分录音");
            setTitles("返回", "高分录音", null);
            initViews();
            playButton.setOnClickListener(this);
            listView.setOnRefreshListener(this);
            initData();
        }
        return rootView;
    }

    private void initViews() {
        // initSubscription runs first because both play handlers load audio through subscription.
        initSubscription();
        itemRootLayout = (RelativeLayout) findView(R.id.mRlItemRoot);
        praiseLayout = (RelativeLayout) findView(R.id.mRlPraise);
        photoView = (RecycleImageView) findView(R.id.mIvPhoto);
        playButton = (ImageView) findView(R.id.mIvPlay);
        listView = (PullToRefreshListView) findView(R.id.mListView);
        nameView = (TextView) findView(R.id.mTvUser);
        emptyView = (TextView) findView(R.id.mTvNull);
        playIndicator.setViews((ImageView) findView(R.id.mIvLoading), playButton, (ProgressBar) findView(R.id.mPbPlay), findView(R.id.mRedPb));
        // The header stays hidden until onResponse sees a demo voice with a non-empty URL on the
        // first page; its star bar is never shown.
        praiseLayout.setVisibility(View.GONE);
        itemRootLayout.setVisibility(View.GONE);
        itemRootLayout.findViewById(R.id.mProStars).setVisibility(View.GONE);
        user = UserKeys.UserSession.getUser();
        // specialInfo may be null; RecordViewHolder.bind checks it before using the mission status
        // for yellow stars.
        specialInfo = SpecialCache.getSpecial(getArguments().getString("specialID"), false);
    }

    private void initData() {
         specialId = getArguments().getString("specialID");
        UserBean user = UserKeys.UserSession.getUser();
        imageOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_nologin_person, R.drawable.bg_nologin_person, R.drawable.bg_nologin_person, 300);
        // The current user's id lets rows mark the user's own recording with the red line, so a
        // signed-in user is required here.
        adapter = new RecordAdapter(getActivity(), user.getId(), specialId);
        initListView();
        listView.getRefreshableView().setAdapter(adapter);
        requestPage(1);
    }

    /**
     * The fragment is both the listener and the callback, so its results arrive in onResponse,
     * onRequestError and onRequestFinished.
     */
    private void requestPage(int page) {
        showLoading(true);
        RequestBuilder request = new RequestBuilder();
        request.addParam("specialId", specialId);
        request.addParam("page", page);
        request.setUrl(ApiUrls.getHighScoreVoicesUrl).setListener(this).send(this);
    }

    private void initListView() {
        // BOTH enables pull-down (refresh from page 1) and pull-up (load the next page); the two
        // proxies label the header and footer separately.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
        listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在加载...");
        listView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新...");
        listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
        listView.setScrollingWhileRefreshingEnabled(true);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The header uses id -2 so it cannot collide with row positions, which start at 0.
        switch (v.getId()) {
            case R.id.mIvPlay:
                // -2 表示示范录音，列表项使用其位置
                subscription.load(demoVoice.voiceUrl, -2, playIndicator);
                break;
            default:
                super.onClick(v);
        }
    }

    @Override
    public void onRequestError(int supportApi, int errCode, String msg, Throwable e) {
        // The fallback text is used when the server supplies no message.
        showToast(ResponseData.errorMessage(errCode, msg, "获取高分录音失败,网络不给力啊"));
    }

    @Override
    public void onRequestFinished(int supportApi2, boolean success) {
        // Loading is hidden and the pull animation ended on every finish, success or not.
        hideLoading();
        if (success) {
            // Advancing only on success means a failed pull-up retries the same page.
            pageNo++;
        }
        listView.onRefreshComplete();
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public boolean onResponse(String supportApi, ResponseData datas) {
        ArrayList<SpecialDemo.HighVoices> demos = datas.getList(SpecialDemo.HighVoices.class,  "res", "highVoices");
        SpecialDemo.DemoVoice demo = datas.getObject(SpecialDemo.DemoVoice.class, "res", "demoVoice");
        // A response without a demo voice keeps the one already shown in the header.
        if (demo != null) {
            demoVoice = demo;
        }
        // Stops any playing audio before the header and rows change under it.
        subscription.cancel();
        if (demoVoice != null) {
            // The header is shown only on the first page and only with a playable URL; nothing
            // here hides it again.
            if (pageNo == 1 && !TextUtils.isEmpty(demoVoice.voiceUrl)) {
                itemRootLayout.setVisibility(View.VISIBLE);
            }
            updateHeader();
        }
        if (demos != null && demos.size() > 0) {
            if (pageNo == 1) {
                adapter.setItems(demos);
            } else {
                adapter.appendItems(demos);
            }
        } else {
            // An empty first page swaps the list for the empty view. An empty later page leaves
            // the loaded rows as they are.
            if (pageNo == 1) {
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
        return true;
    }

    private void updateHeader() {
        nameView.setText(demoVoice.nickname);
        photoView.init(demoVoice.avatar, imageOptions);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> listView) {
        // Resetting first makes onResponse replace the rows instead of appending.
        pageNo = 1;
        requestPage(pageNo);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> listView) {
        // No increment here: pageNo already points at the page after the last successful one.
        requestPage(pageNo);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object obj = parent.getItemAtPosition(position);
        // The type check also drops nulls that getItem returns for out-of-range positions. The
        // voice's userId is passed as "id" to the profile page.
        if (obj != null && obj instanceof SpecialDemo.HighVoices) {
            new ActivityHost.ActivityLauncher(this, new TeacherInfoFragment())//
                    .put("id", ((SpecialDemo.HighVoices) obj).userId) //
                    .start();
        }
    }

    /**
     * Row view types are 1 for playingPosition and 0 otherwise, so the playing row's view is
     * recycled only into other playing positions.
     */
    public class RecordAdapter extends BaseAdapter {
        /**
         * setItems keeps the passed list itself, so later appends add into the list from the
         * first-page response.
         */
        public ArrayList<SpecialDemo.HighVoices> items = new ArrayList<SpecialDemo.HighVoices>();
        private Context           context;
        private DisplayImageOptions            imageOptions;
        private String            userId;
        private String            missionId;
        /**
         * A separate indicator from the fragment's header, attached only to the view inflated for
         * playingPosition.
         */
        private ImageRequest.Options playIndicator = new ImageRequest.Options().setResIds(R.drawable.icon_ranking_stop, R.drawable.icon_ranking_play);

        public RecordAdapter(Context context, String userId, String missionId) {
            this.userId = userId;
            this.missionId = missionId;
            this.context = context;
            imageOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_nologin_person, R.drawable.bg_nologin_person, R.drawable.bg_nologin_person, 300);
        }

        public void setItems(ArrayList<SpecialDemo.HighVoices> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        public void appendItems(ArrayList<SpecialDemo.HighVoices> items) {
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // getItemId is the position itself, so this is a bounds-checked lookup that returns
            // null instead of throwing.
            int i = (int) getItemId(position);
            if (i > -1 && i < items.size()){
                return items.get(i);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return playingPosition == position ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RecordViewHolder vHolder;
            // bindViews stores the holder as the view's tag, which the recycled branch below reads
            // back.
            if (convertView == null) {
                vHolder = new RecordViewHolder();
                convertView = View.inflate(context, R.layout.item_special_record, null);
                vHolder.bindViews(convertView);
                if (position == playingPosition) {
                    playIndicator.setViews((ImageView) convertView.findViewById(R.id.mIvLoading), //
                            (ImageView) convertView.findViewById(R.id.mIvPlay), //
                            (ProgressBar) convertView.findViewById(R.id.mPbPlay), //
                            convertView.findViewById(R.id.mRedPb));
                }
            } else {
                vHolder = (RecordViewHolder) convertView.getTag();
            }
            vHolder.bind(position, items.get(position));
            return convertView;
        }

        /**
         * Per-row holder that binds one HighVoices item and handles its play and like clicks plus
         * the like report's response.
         */
        public class RecordViewHolder implements View.OnClickListener, RequestBuilder.RequestCallback, ApiCallback {
            TextView nameView;
            RelativeLayout praiseLayout;
            TextView praiseNumView;
            ImageView praiseIcon;
            private RecycleImageView avatarView;
            private ImageView playButton;
            View redLine;
            private SpecialDemo.HighVoices voice;
            private ProgressBar starsProgress;
            private Drawable defaultStars;
            /**
             * Voice captured when the like was sent, so a late response updates that item even if
             * this holder now shows another.
             */
            private SpecialDemo.HighVoices praisedVoice;
            private int position;

            public void bindViews(View view) {
                view.setTag(this);
                nameView = (TextView) view.findViewById(R.id.mTvUser);
                praiseNumView = (TextView) view.findViewById(R.id.mTvPraiseNum);
                praiseIcon = (ImageView) view.findViewById(R.id.mIvPraise);
                avatarView = (RecycleImageView) view.findViewById(R.id.mIvPhoto);
                playButton = (ImageView) view.findViewById(R.id.mIvPlay);
                redLine = view.findViewById(R.id.mRedLine);
                starsProgress = (ProgressBar) view.findViewById(R.id.mProStars);
                // The layout's own star drawable, restored for rows that don't get yellow stars,
                // because recycled views keep their last drawable.
                defaultStars = starsProgress.getProgressDrawable();
                praiseLayout = (RelativeLayout) view.findViewById(R.id.mRlPraise);
                playButton.setOnClickListener(this);
                praiseLayout.setOnClickListener(this);
            }

            public void bind(int position, SpecialDemo.HighVoices item) {
                // position is always refreshed so clicks use the current row. The rest rebinds
                // only when a different item object arrives.
                this.position = position;
                if (voice != item) {
                    voice = item;
                    if (userId.equals(voice.userId)) {
                        redLine.setVisibility(View.VISIBLE);
                    } else {
                        redLine.setVisibility(View.INVISIBLE);
                    }
                    nameView.setText(voice.nickname);
                    if (voice.likeStatus) {
                        praiseIcon.setImageResource(R.drawable.icon_praise_press);
                    } else {
                        praiseIcon.setImageResource(R.drawable.icon_praise_normal);
                    }
                    praiseNumView.setText(voice.likeNumber + "");
                    avatarView.init(voice.avatar, imageOptions);

                    //当前用户自己的录音，作业状态为6或7时显示黄色星星
                    if (user.getId ( ).equals (item.userId) && specialInfo!= null
                            && (specialInfo.specialMissionStatus==6 ||specialInfo.specialMissionStatus==7) ) {
                        // If the fragment is detached, the drawable is left as it was.
                        FragmentActivity activity = getActivity();
                        if(activity != null){
                            Resources res =activity.getResources ( );
                            if(res != null){
                                Drawable drawable =res.getDrawable (R.drawable.pb_spec_stars_yellow);
                                if(drawable != null){
                                    starsProgress.setProgressDrawable (drawable);
                                }
                            }
                        }
                    } else {
                        starsProgress.setProgressDrawable(defaultStars);
                    }
                    starsProgress.setProgress(item.stars);
                }
            }

            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.mIvPlay:
                        // Changing playingPosition and notifying moves the type-1 view to the new
                        // row before playback starts under that position's id.
                        if (playingPosition != position) {
                            playingPosition = position;
                            adapter.notifyDataSetChanged();
                        }
                        subscription.load(voice.voiceUrl, position, playIndicator);
                        break;
                    case R.id.mRlPraise:
                        // Optimistic toggle. Example: liked with 5 likes gives num -1, so the row
                        // shows 4 and becomes unliked; the count is clamped at 0.
                        int num = 1;
                        if (voice.likeStatus) {
                            num = -1;
                            AnimationHelper.switchImage(praiseIcon, R.drawable.icon_praise_press, R.drawable.icon_praise_normal);
                        } else {
                            AnimationHelper.switchImage(praiseIcon, R.drawable.icon_praise_normal, R.drawable.icon_praise_press);
                        }
                        voice.likeStatus = !voice.likeStatus;
                        voice.likeNumber += num;
                        if (voice.likeNumber < 0) {
                            voice.likeNumber = 0;
                        }
                        praiseNumView.setText(voice.likeNumber + "");
                        reportPraise(num);
                        break;
                }
            }

            private void reportPraise(int num) {
                praisedVoice = voice;
                // missionId is the specialId given to the adapter. send gets null, so the reply is
                // handled through this listener's onResponse.
                new RequestBuilder().setUrl(ApiUrls.setMissionLikeDataUrl)//
                        .setListener(this)//
                        .addParam("userId", voice.userId) //
                        .addParam("missionId", missionId) //
                        .addParam("number", num) //
                        .addParam("url", voice.voiceKey) //
                        .send(null);
            }

            @Override
            public boolean onResponse(String actionId, ResponseData datas) {
                // The server count replaces the local one. If it fails to parse, the item keeps
                // its local number, but the text still shows the raw string.
                String likeNum = datas.getString("res", "likeNumber");
                if (likeNum != null && praisedVoice != null) {
                    try {
                        praisedVoice.likeNumber = Integer.parseInt(likeNum);
                    } catch (NumberFormatException e) {
                        // keeps the locally adjusted number
                    }
                    // The label is updated only while this holder still shows the praised voice.
                    if (praisedVoice == voice) {
                        praiseNumView.setText(likeNum);
                    }
                }
                return true;
            }
        }
    }
}

package com.telnevia.talk.post;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.activity.SentenceAct;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.FontHelper;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.topic.PostInfo;
import com.telnevia.talk.bean.topic.TopicInfo;
import com.telnevia.talk.core.AppCore;
import com.telnevia.talk.listen.AudioListenFragment;
import com.telnevia.talk.listen.ListenManager;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.player.PlayIconState;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.util.AnimationHelper;
import com.telnevia.talk.util.DateFormatter;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.talk51.afast.view.RecycleImageView;
import com.talk51.afast.view.pulltorefresh.ILoadingLayout;
import com.talk51.afast.view.pulltorefresh.PullToRefreshBase;
import com.talk51.afast.view.pulltorefresh.PullToRefreshListView;

import app.database.RemoteDb;
import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.NetLis;
import app.frame.Closeables.ViewHelper;
import app.util.PropertyCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import z.load.RequestState;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Home page of the topic section: a pull-to-refresh list built from cached posts and tags,
 * refreshed from the index request at most once an hour unless forced.
 */
public class TopicPageFragment extends BaseTitleFragment implements
        AdapterView.OnItemClickListener, ParamKeys, RequestBuilder.RequestListener2,
        ApiCallback, PullToRefreshBase.OnRefreshListener2<ListView> {

    /**
     * 帖子列表缓存Key
     */
    public static final String POST_LIST_KEY = "PostList";
    /**
     * 话题标签列表缓存Key
     */
    public static final String TAG_LIST_KEY = "TagListNoSpec";
    /**
     * 自动刷新间隔 1小时
     */
    public static final int REFRESH_INTERVAL_MS = 60 * 60 *1000;
    /**
     * 话题首页
     */
    public static final int REQUEST_TOPIC_HOME = 1013;

    /**
     * Name of the remote map store that holds, per tag id, the tag count seen when the user last
     * opened that tag.
     */
    private static final String TAG_COUNT_KEY = "tagCount";
    //统计事件ID
    private static final String TRACK_PAGE_TOPIC_HOME = "tj_topic_home";

    private PullToRefreshListView listView;
    private View errorView;

    private ArrayList<PostInfo> posts;
    private ArrayList<PostInfo.TopicTag> tags;
    /**
     * Item ids that drive the list adapter. id / 100 - 1 is the view type, so 101 and 102 map to
     * 0, 202 to 1, 400 + index to 3 and 502 to 4.
     */
    private ArrayList<Integer> listItems = new ArrayList<>();

    /**
     * Time of the last successful index request, persisted as "last_request_time". It stays 0
     * until a request succeeds, so the next load always sends one.
     */
    private long lastRequestTime;
    private TagAdapter tagAdapter;
    private PostListAdapter listAdapter;

    private Context context;

    private RemoteDb.RemoteMapStore tagCounter;   //话题红点计数缓存，key: tag id

    private DisplayImageOptions imageOptions ;

    /**
     * Run of spaces as wide as the pinned label. It is measured once and reused by every post row.
     */
    private String topPadding;

    private ImageView loadingView;
    private ListenManager listenManager;
    private PlayIconState musicAnimator = new PlayIconState();

    private ImageView playIconRes;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view survives re-creation of the fragment view, so the caches, adapters and
        // first load run only once.
        if (rootView == null) {
            context = getContext();
            rootView = inflater.inflate(R.layout.frag_main_post, null);

            setTitles(null, "英语角", null);
            setLeftIcon(R.drawable.icon_muisc06);

            // The cached lists let the page show content before the network answers. Either list
            // may be null when nothing was saved.
            PropertyCache cache = new PropertyCache(AppCore.getContext(), "topicpage", true);
            cache.load();
            posts = cache.getList(POST_LIST_KEY, PostInfo.class);
            tags = cache.getList(TAG_LIST_KEY, PostInfo.TopicTag.class);
            tagCounter = new RemoteDb.RemoteMapStore(TAG_COUNT_KEY);

            lastRequestTime = cache.getLong("last_request_time", 0L);

            setTitles("", "英语角", "");
            setLeftIcon(R.drawable.icon_muisc06);

            bindViews();
            setupRefreshLabels();

            initViews();

            // Not forced: if both lists are cached and the last request is under an hour old, no
            // request is sent.
            loadPosts(false);

            int p3 = AppHolder.dpToPx(3f);
            imageOptions = ImageLoaderHelper.buildOptions(0,p3,p3,p3,p3);
        }
        return rootView;
    }

    private void bindViews(){
        ViewHelper.setVisibility(rootView, R.id.left, View.INVISIBLE);
        listView = (PullToRefreshListView) findView(R.id.mLv);
        loadingView = (ImageView) findView(R.id.mIvLoad);
        playIconRes = (ImageView) findView(R.id.mIvRight);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // listenManager is assigned in initViews, so this relies on onCreateView having run. It
        // syncs the play icon with whatever is playing now and follows playback while shown.
        RequestState rs = listenManager.state;
        musicAnimator.onStatus(rs.url,rs.status);
        listenManager.put(this, musicAnimator);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaches this fragment from the listen manager while it is not visible.
        listenManager.remove(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.mIvRight:
                Analytics.onEvent(TRACK_PAGE_TOPIC_HOME,"播放");
                new ActivityHost.ActivityLauncher(this,new AudioListenFragment()).start();
                break;
            case R.id.mRlNetError:
                // The error view is the retry button, and a retry ignores the refresh interval.
                loadPosts(true);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * The error view is inflated only when an error is first shown, and it is detached and dropped
     * on recovery. Its message is chosen at inflation, so a second error while it is shown keeps
     * the first message.
     */
    private void showErrorView(boolean isError, final boolean isNetError) {
        listView.setVisibility(isError ? View.GONE : View.VISIBLE);
        if (errorView == null) {
            if (isError) {
                errorView = View.inflate(rootView.getContext(), R.layout.common_network_error, null);
                errorView.setOnClickListener(this);

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                String noNet = isNetError ? "无网络，请检查网络后重试" : "网络不给力啊，请点击页面稍后重试";
                ViewHelper.setText(errorView, R.id.mTvNetError, noNet);
                ViewHelper.setParent(errorView, (ViewGroup) rootView, lp);
            } else {
                return;
            }
        } else {
            if (!isError) {
                ViewHelper.setParent(errorView, null, null);
                errorView = null;
                return;
            }
        }
        errorView.setVisibility(isError ? View.VISIBLE : View.GONE);
    }

    public void loadPosts(boolean force){
        int network = NetLis.getNetworkType(rootView.getContext());
        // Type 0 is handled as offline. The error page appears only when there are no posts to
        // show; otherwise the cached list stays.
        if (network == 0) {
            sendMessage(MSG_REFRESH_COMPLETE,0, listView,200);
            if (posts == null || posts.size() == 0) {
                showErrorView(true, true);
            }
            return;
        }
        // True while the last request is under an hour old. For example, 30 minutes ago gives
        // 1,800,000 < 3,600,000.
        boolean timeTo = System.currentTimeMillis() - lastRequestTime < REFRESH_INTERVAL_MS;
        if (!force && timeTo && tags != null && posts != null) {
            listView.onRefreshComplete();
            return;
        }

        // The loading animation is only for an empty page. With cached posts the list itself stays
        // visible.
        if(posts == null || posts.size() == 0){
            AnimationHelper.startLoading(loadingView,null);
        }
        (new RequestBuilder())
                .setRequestId(REQUEST_TOPIC_HOME)
                .setListener(this)
                .setUrl(ApiUrls.getIndexUrl)
                .send((Object) this);
    }

    private void initViews() {
        rebuildItemList();
        listAdapter = new PostListAdapter();
        listView.setAdapter(listAdapter);
        listenManager = ListenManager.getInstance();
        musicAnimator.setIconRes(playIconRes,R.drawable.animation_list_music, R.drawable.icon_muisc06);
    }

    /**
     * Drops every tag of type 2. i is stepped back so the element shifted into slot i is checked
     * too. Requires tags to be non-null.
     */
    private void removeHiddenTags() {
        for (int i = 0; i < tags.size(); i++) {
            PostInfo.TopicTag tag = tags.get(i);
            if (tag.type == 2) {
                tags.remove(i);
                i--;
            }
        }
    }

    // 列表项ID：百位决定条目类型，帖子条目为 400 + 下标
    private void rebuildItemList() {
        // The order here is the display order: tag header, the teacher challenge's title and its
        // "more" (the topic list), section title, posts, then the "more" footer. The footer is
        // added only when there is at least one post.
        listItems.clear();

        if(tags != null && tags.size() > 0)
            listItems.add(502);
        listItems.add(101);
        listItems.add(201);

        if (posts != null && posts.size() > 0) {
            listItems.add(102);
            int tagsCount = posts.size();
            for (int i = 0; i < tagsCount; i++) {
                // Post ids are 400 + index and are decoded back with id - 400 in getView and
                // onItemClick.
                listItems.add(i + 400);
            }
            if (posts.size() > 0)
                listItems.add(202);
        }
    }

    private void setupRefreshLabels() {
        // Only the pull-down gesture refreshes; onPullUpToRefresh is left empty.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        ILoadingLayout loadingLabels = listView.getLoadingLayoutProxy(false, true);
        loadingLabels.setPullLabel("上拉加载...");
        loadingLabels.setRefreshingLabel("正在加载...");
        loadingLabels.setReleaseLabel("松开加载更多...");

        listView.setScrollingWhileRefreshingEnabled(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int itemType = (int) id;

        // Uses the same id-to-type rule as getItemViewType. Clicks on the title and tag header
        // rows do nothing here.
        switch (itemType / 100 - 1) {
            case 1:
                if (id == 201) {
                    Analytics.onEvent(TRACK_PAGE_TOPIC_HOME, "话题更多");
                    new ActivityHost.ActivityLauncher(context, SentenceAct.class,7100)
                            .start();
                } else if (id == 202) {
                    Analytics.onEvent(TRACK_PAGE_TOPIC_HOME,"帖子更多");
                    new ActivityHost.ActivityLauncher(context, SentenceAct.class,7000)
                            .put("type",PostListFragment.TYPE_HOT)
                            .start();
                }
                break;

            case 3:
                Analytics.onEvent(TRACK_PAGE_TOPIC_HOME,"帖子item");
                // The item id carries the post index, so posts must be the list the ids were last
                // rebuilt from.
                PostInfo po = posts.get((int)(id - 400));
                new ActivityHost.ActivityLauncher(context,SentenceAct.class,6800)
                        .put("post",po)
                        .start();
                break;
        }

    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
        loadPosts(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
        // 只支持下拉刷新
    }

    @Override
    public void onRequestError(int rid, int responseCode, String msg, Throwable e) {
        switch (rid){

            case REQUEST_TOPIC_HOME:
                sendMessage(MSG_REFRESH_COMPLETE,0, listView,200);
                AnimationHelper.stopLoading(loadingView,null);
                // A failed refresh leaves cached posts on screen. The error page appears only when
                // there is nothing to show.
                if(posts == null || posts.size() == 0)
                    showErrorView(true,false);
                break;

        }

    }

    @Override
    public boolean onResponse(String tag, ResponseData test) {
        switch (test.requestId) {
            case REQUEST_TOPIC_HOME:
                sendMessage(MSG_REFRESH_COMPLETE,0, listView,200);
                AnimationHelper.stopLoading(loadingView,null);
                showErrorView(false,false);

                // Both lists are replaced by the response, not merged with the cached ones.
                posts = test.getList(PostInfo.class, "res", "postList");
                tags = test.getList(PostInfo.TopicTag.class, "res", "tagList");
                // Hidden tags are stripped before caching, so neither the cache nor the tag row
                // ever holds type 2 tags.
                removeHiddenTags();

                PropertyCache cache = new PropertyCache(AppCore.getContext(),"topicpage",true);
                cache.put(POST_LIST_KEY, posts);
                cache.put(TAG_LIST_KEY, tags);
                // The request time is saved together with the lists, so the one-hour check after a
                // restart matches the cached data.
                cache.put("last_request_time",lastRequestTime = System.currentTimeMillis());
                cache.save();

                // Ids must be rebuilt before notifying, since getCount and getView read listItems.
                rebuildItemList();
                listAdapter.notifyDataSetChanged();
                // tagAdapter exists only after the tag header row has been drawn once.
                if (tagAdapter != null) {
                    tagAdapter.setTags(tags);
                    tagAdapter.notifyDataSetChanged();
                }
                break;
        }

        return false;
    }

    class PostListAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return listItems.size();
        }

        @Override
        public Object getItem(int position) {
            return listItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return listItems.get(position);
        }

        @Override
        public int getItemViewType(int position) {
            // Must stay in step with getViewTypeCount. Types run 0 to 4, so a recycled view always
            // has this row's layout.
            int id = (int) getItemId(position);
            return id / 100 - 1;
        }

        @Override
        public int getViewTypeCount() {
            return 5;
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {

            int id = (int) getItemId(position);
            PostViewHolder holder;
            // createItemView tags the holder onto the view. The tag header row has no holder and
            // never reads it.
            if(convertView == null)
                holder = new PostViewHolder();
            else
                holder = (PostViewHolder) convertView.getTag();

            switch (id / 100 - 1) {
                case 0:
                    if (convertView == null) {
                        convertView = holder.createItemView(parent,R.layout.item_post_title);
                    }

                    // Any id other than 101 gets the "话题热帖" title.
                    String str = id == 101 ? "外教挑战" : "话题热帖";
                    holder.setTitle(str);
                    break;

                case 1:
                    if (convertView == null) {
                        convertView = holder.createItemView(parent,R.layout.item_post_more);
                    }
                    break;

                case 2:
                    if (convertView == null) {
                        convertView = holder.createItemView(parent, R.layout.item_topic);
                    }
                    break;

                case 3:
                    if (convertView == null) {
                        convertView = holder.createItemView(parent,R.layout.item_post);
                    }
                    // Title padding, description lines and cover are rebound every time, since a
                    // recycled row may hold another post.
                    holder.bindPost(posts.get(id - 400));
                    break;

                case 4:
                    if(convertView == null){
                        RelativeLayout root = (RelativeLayout) View.inflate(rootView.getContext(), R.layout.item_topicpage_head, null);
                        RecyclerView rv = (RecyclerView) root.findViewById(R.id.mRv);
                        LinearLayoutManager llm = new LinearLayoutManager(rootView.getContext());
                        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
                        rv.setLayoutManager(llm);
                        rv.setHasFixedSize(true);
                        // One TagAdapter serves the single header row. It is kept across rebuilds
                        // so onRequestSuccess can push new tags to it.
                        if (tagAdapter == null) {
                            tagAdapter = new TagAdapter();
                        }
                        tagAdapter.setTags(tags);
                        rv.setAdapter(tagAdapter);
                        convertView = root;
                    }
                    break;
            }

            return convertView;
        }
    }


    private class PostViewHolder implements View.OnClickListener,Runnable{

        private View itemView;
        private TextView titleView;
        private TextView countView;//回答数
        private TextView descView;
        private TextView timeView;
        private TextView tagView;
        private TextView topView;
        private TextView readCountView;
        private RecycleImageView coverView;

        private PostInfo post;
        private int lineLimit=0;
        private TextPaint textPaint = new TextPaint();

        /**
         * Views missing from a layout come back null, and only the description and tag views are
         * checked. bindPost therefore needs the item_post layout.
         */
        public View createItemView(View parent,int resId){
            itemView = View.inflate(parent.getContext(), resId, null);
            titleView = (TextView) itemView.findViewById(R.id.mTvTitle);
            countView = (TextView) itemView.findViewById(R.id.mTvCount);
            readCountView = (TextView) itemView.findViewById(R.id.mTvReadCount);
            descView = (TextView) itemView.findViewById(R.id.mTvDesc);
            timeView = (TextView) itemView.findViewById(R.id.mTvPostTime);
            tagView = (TextView) itemView.findViewById(R.id.mTvPostTag);
            topView = (TextView) itemView.findViewById(R.id.mTvTop);
            coverView = (RecycleImageView) itemView.findViewById(R.id.mIvPostPic);

            // Copies the title paint so the pinned padding is measured at the title's text size.
            textPaint.set(titleView.getPaint());

            itemView.setTag(this);
            FontHelper.applyFont(titleView);
            if(descView != null)
                FontHelper.applyFont(descView);
            if(tagView != null){
                tagView.setOnClickListener(this);
            }
            return  itemView;
        }

        public void setTitle(String title){
            titleView.setText(title);
        }

        public void bindPost(PostInfo po){
            if(po == null)
                return;

            post = po;

            if(po.isTop == 1){
                topView.setVisibility(View.VISIBLE);
                if(TextUtils.isEmpty(topPadding)){
                    // 用空格在标题前留出置顶标签的宽度
                    topView.measure(0,0);
                    // Measuring with 0, 0 asks for the natural size, which works before the row is
                    // laid out.
                    int w = topView.getMeasuredWidth();
                    float cw = 0.0F;
                    topPadding = " ";
                    // Grows the padding until the width measured before the last append reaches
                    // the label width, which leaves one extra space. With 10 px spaces and a 25 px
                    // label it stops at four spaces (40 px).
                    while(cw < w){
                        cw = textPaint.measureText(topPadding, 0, topPadding.length());
                        topPadding += " ";
                    }
                }
                titleView.setText(topPadding + po.title);
            }else{
                topView.setVisibility(View.GONE);
                titleView.setText(po.title);
            }
            // Clears any pending update for this reused holder before queueing a new one for the
            // title just set.
            removeMessage(MSG_RUN, this);
            sendMessage(MSG_RUN,0,this,0);
            descView.setText(po.intro);

            // Only the first tag is shown. The tag view is visible only when a tag exists, which
            // onClick relies on.
            if(po.tags != null && po.tags.size() != 0){
                tagView.setVisibility(View.VISIBLE);
                tagView.setText( "#" + po.tags.get(0).name + "#");
            }else
                tagView.setVisibility(View.GONE);

            new DateFormatter().setRelativeTime(timeView,po.lastReplyTime);
            ListenManager.setCountText(countView,po.replyNum);
            ListenManager.setCountText(readCountView,po.views);

            if(TextUtils.isEmpty(po.cover))
                coverView.setVisibility(View.GONE);
            else{
                coverView.setVisibility(View.VISIBLE);
                coverView.init(po.cover, imageOptions);
            }
        }

        public void bindTopic(TopicInfo ti){
            titleView.setText(ti.title);
            removeMessage(MSG_RUN, this);
            sendMessage(MSG_RUN,0,this,0);
            descView.setText(ti.descriptionCn);
            countView.setText("已产生"+ti.reviews+"个回答");

            if(TextUtils.isEmpty(ti.lessonPic))
                coverView.setVisibility(View.GONE);
            else{
                coverView.setVisibility(View.VISIBLE);
                coverView.init(ti.lessonPic, imageOptions);
            }
        }


        @Override
        public void run() {
            //update post title lines limit
            int titleLines = titleView.getLineCount();
            // Title and description share three lines: a one-line title leaves two for the
            // description, a two-line title one.
            descView.setMaxLines(3 - titleLines);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.mTvPostTag:
                    // post is the last one bound to this holder. The tag view is clickable only
                    // while that post has a tag.
                    if(post != null){
                        new ActivityHost.ActivityLauncher(TopicPageFragment.this,new PostListFragment())
                                .put("data",post.tags.get(0))
                                .start();
                    }
                    break;

            }
        }
    }


    public class TagAdapter extends RecyclerView.Adapter{

        /**
         * Holds the caller's list itself, not a copy, so changes the fragment makes show here
         * after notifyDataSetChanged.
         */
        private ArrayList<PostInfo.TopicTag> tags = new ArrayList();
        private DisplayImageOptions imageOptions = null;

        public TagAdapter(){
            imageOptions = ImageLoaderHelper.buildOptions(R.drawable.icon_recommend_bg,300,300,300,300);
        }

        public void setTags(ArrayList<PostInfo.TopicTag> tags){
            // A null list is ignored and the previous tags stay.
            if(tags != null){
                this.tags = tags;
                notifyDataSetChanged();
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindTag((TagAdapter.TagViewHolder) holder,position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createTagHolder(parent,viewType);
        }

        public TagViewHolder createTagHolder(ViewGroup parent,int viewType){
            View root = View.inflate(parent.getContext(), R.layout.item_topicpage_headview, null);
            return new TagViewHolder(root);
        }

        public void bindTag(TagAdapter.TagViewHolder holder, int position){
            log("onBindViewHolder >>> " + position);
            holder.bindTag(position);
        }

        @Override
        public int getItemCount() {
            return tags == null || tags.size() ==0 ? 0 : tags.size();
        }

        public class TagViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,ParamKeys {

            TextView tagTitleView;
            TextView tagCountView;

            RecycleImageView tagCoverView;

            public TagViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                bindViews(itemView);
            }


            public void bindViews(View parent){
                tagTitleView = (TextView) parent.findViewById(R.id.mTvTag);
                tagCoverView = (RecycleImageView) parent.findViewById(R.id.mIvTag);
                tagCountView = (TextView) parent.findViewById(R.id.mTvCount);
            }

            public void bindTag(int position){

                if(tags == null || tags.size() == 0)
                    return;
                if(position >= tags.size())
                    return;
                PostInfo.TopicTag topicTag = tags.get(position);
                if(topicTag == null)
                    return;

                if(topicTag.type == 1) {
                    tagTitleView.setText( topicTag.name);
                }else if(topicTag.type == 2){
                    tagTitleView.setText(topicTag.name);
                }

                //Init tag count ,更新"小红点"
                int saveResId = tagCounter.getInt(topicTag.id, 0);
                // A dot shows only when a count was saved earlier and has grown since, so a tag
                // never opened shows none. For example, saved 20 and now 130 gives 110, shown as
                // "99+".
                if (topicTag.count > saveResId && saveResId > 0) {
                    //send unread tip
                    int c = topicTag.count - saveResId;
                    tagCountView.setVisibility(View.VISIBLE);
                    tagCountView.setText(c <= 99 ? ("" + c + "") : "99+");
                } else {
                    tagCountView.setVisibility(View.GONE);
                }
                tagCoverView.init(topicTag.coverImage, imageOptions);
            }


            @Override
            public void onClick(View v) {
                if(tags == null || tags.size() == 0)
                    return;
                if(getPosition() >= tags.size())
                    return;
                PostInfo.TopicTag topicTag = tags.get(getPosition());
                if(topicTag == null)
                    return;

                // Opening a tag stores its current count, so its dot stays hidden until the count
                // grows again.
                tagCounter.putInt(topicTag.id,topicTag.count);
                tagCounter.commit(true);
                tagCountView.setVisibility(View.GONE);

                PropertyCache cache = new PropertyCache(AppCore.getContext(),"topicpage",true);
                cache.put(TAG_LIST_KEY,tags);
                cache.put(POST_LIST_KEY,posts);
                cache.save();

                // Type 1 opens with the tag passed as "data"; type 2 opens without it.
                if(topicTag.type == 1){
                    new ActivityHost.ActivityLauncher(rootView.getContext(),SentenceAct.class,7000)
                            .put("data", (Serializable) tags.get(getPosition()))
                            .start();
                }else  if(topicTag.type == 2){
                    new ActivityHost.ActivityLauncher(rootView.getContext(),SentenceAct.class, 7100)
                            .start();
                }

            }
        }
    }

}

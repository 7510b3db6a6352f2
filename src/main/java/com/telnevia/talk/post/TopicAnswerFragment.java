/*
 * Shows one topic answer: a header with the answerer's and teacher's details, two voice players,
 * like and follow controls, and a pull-to-refresh list of comments loaded page by page.
 * onCreateView builds the views once and, when online, sends the comment request. The first
 * successful reply fills answerData and binds the header; later replies replace or append comments
 * depending on lastCommentId. Comment taps and buttons set shared reply fields (replyNick,
 * reviewedUid, replyAnswerId, selectedCommentId), which the popup menu, reply screen, delete and
 * report requests then read. Server replies return through onResponse or onRequestError, switched
 * on request id, and posted events can prepend comments or change the follow state.
 */
package com.telnevia.talk.post;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.acc.UserBean;
import com.telnevia.talk.bean.topic.AnswerMain;
import com.telnevia.talk.cache.store.UserKeys.UserSession;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.profile.TeacherInfoFragment;
import com.telnevia.talk.topic.adapter.TopicAnswerAdapter;
import com.telnevia.talk.util.AnimationHelper;
import com.telnevia.talk.util.DateFormatter;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.talk51.afast.utils.NetUtil;
import com.talk51.afast.view.RecycleImageView;
import com.talk51.afast.view.pulltorefresh.ILoadingLayout;
import com.talk51.afast.view.pulltorefresh.PullToRefreshBase;
import com.talk51.afast.view.pulltorefresh.PullToRefreshListView;
import app.database.RemoteDb.RemoteValues;
import app.frame.ActivityHost.ActivityLauncher;
import app.frame.Analytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import z.load.ImageRequest;

import java.util.ArrayList;

/**
 * Acts as its own click, item, seek bar and request listener, so every view callback and every
 * server reply comes back into this one instance.
 */
public class TopicAnswerFragment extends BaseTitleFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener, ParamKeys,
        RequestBuilder.RequestListener2, ApiCallback {
    public static final int ANSWER_PAGE_REQUEST = 4900;
    public static final String ARG_ANSWER_ID = "answerId";
    public static final String ARG_TITLE = "title";
    /**
     * Handled in onEvent by moving the list selection to its first row.
     */
    public static final int MSG_SCROLL_TO_TOP = 4901;
    /**
     * Request ids for the calls this page sends. onResponse and onRequestError tell replies apart
     * by these, so each one must stay distinct.
     */
    private static final int REQ_LOAD_COMMENTS = 1011;
    private static final int REQ_LIKE = 1012;
    private static final int REQ_REPORT = 1013;
    private static final int REQ_DELETE_COMMENT = 1014;
    private static final int REQ_FOLLOW = 1015;

    /**
     * Shared by both voice buttons. Each click points it at that button's views and icon resources
     * just before loading, so it follows whichever playback was started last.
     */
    private ImageRequest.Options voicePlayListener = new ImageRequest.Options();

    /**
     * Fixed list header that wraps headerView. switchHeaderLayout can then move headerView out and
     * back in without adding or removing a ListView header.
     */
    private FrameLayout headerContainer = null;
    private View headerView;
    private TextView userTimeText, userNameText, teacherNameText, userDateText, teacherDateText, timesText, sofaText,
            commentCountText, likeText, teacherText, followText;
    private RelativeLayout sofaLayout, answerCountLayout, changeLayout, teacherLayout, followLayout;
    private LinearLayout bottomLayout;
    private ImageView voiceIcon, playIcon, likeIcon, userLoadingIcon, teacherLoadingIcon, progressIcon;
    private RecycleImageView userPhoto, teacherPhoto;
    private View dividerView;
    private SeekBar progressSeekBar;
    private TopicAnswerAdapter commentAdapter;
    /**
     * Reply target fields, written by the comment button or a comment tap and read by
     * openReplyDialog.
     */
    private String answerId, title, reviewedUid, replyNick;
    PopupWindow popupWindow;
    /**
     * Paging cursor sent as commentId. A value of 0 asks for the first page and makes the reply
     * replace commentList instead of appending to it.
     */
    private int lastCommentId = 0;
    /**
     * Id of the comment tapped most recently; the delete and report requests send it.
     */
    private int selectedCommentId = 0;
    private String replyAnswerId = null;
    private DateFormatter timeHelper;
    /**
     * Set only by the first successful comment reply; later pages never replace it. Most click
     * handlers do nothing while it is null.
     */
    private AnswerMain answerData;
    private DisplayImageOptions imageOptions = null;
    /**
     * All loaded comments in server order. The adapter is handed this same list after each page.
     */
    private ArrayList<AnswerMain.CommentList> commentList = new ArrayList<AnswerMain.CommentList>();
    PullToRefreshListView commentListView;
    /**
     * Starts at 1 and is not reassigned in this class, so the drag check in onProgressChanged
     * always runs.
     */
    private int seekEnabled = 1;
    /**
     * Copied from each comment reply. When it is 0, a pull-up ends at once without sending a
     * request.
     */
    private int hasNextPage;
    private RelativeLayout networkErrorLayout;
    private Animation rotateAnim;
    /**
     * Local follow state. toggleFollow flips it before sending, so the follow reply only has to
     * display it; event 8512 can overwrite it.
     */
    private boolean followed = false;

    /**
     * Stores the answer id and title as arguments; onCreateView reads them only on its first run.
     */
    public static TopicAnswerFragment newInstance(String answerId, String title) {
        TopicAnswerFragment fragment = new TopicAnswerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ANSWER_ID, answerId);
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        // rootView is kept across view recreation, so inflation, event registration and the first
        // request happen once per fragment instance.
        if (rootView == null) {
            Analytics.onEvent("tj_topic_comment", "进入");
            rootView = inflater.inflate(R.layout.frag_topic_answer, null);
            Bundle data = getArguments();
            if (data != null) {
                answerId = data.getString(ARG_ANSWER_ID);
                title = data.getString(ARG_TITLE);
                setTitles(R.string.back, title, "");
            } else {
                setTitles(R.string.back, "话题", "");
            }
            initViews();
            // When offline, the error layout takes the list's place and no request is sent from
            // here.
            if (NetUtil.checkNet(getActivity())) {
                setupPullRefresh();
                loadData();
                showLoading(false);
                // 请求数据
                requestComments();
            } else {
                showNetworkError();
            }

            setPageName("单个话题回答页");
        }

        return rootView;
    }

    /**
     * initSubscription has to run first because the adapter is built with subscription. Header
     * widgets come from a separately inflated layout, while changeLayout, the bottom bar and the
     * like controls come from the fragment root through findView.
     */
    private void initViews() {
        initSubscription();
        headerView = View.inflate(getActivity(), R.layout.frag_topic_answer_head, null);
        userPhoto = (RecycleImageView) headerView.findViewById(R.id.mIvUPhoto);
        teacherPhoto = (RecycleImageView) headerView.findViewById(R.id.mIvTPhoto);
        playIcon = (ImageView) headerView.findViewById(R.id.mIvPlay);
        voiceIcon = (ImageView) headerView.findViewById(R.id.mIvVoice);
        userLoadingIcon = (ImageView) headerView.findViewById(R.id.mIvULoading);
        teacherLoadingIcon = (ImageView) headerView.findViewById(R.id.mIvTLoading);
        progressIcon = (ImageView) headerView.findViewById(R.id.mIvProgress);

        userNameText = (TextView) headerView.findViewById(R.id.mTvUName);
        userDateText = (TextView) headerView.findViewById(R.id.mTvUDate);
        userTimeText = (TextView) headerView.findViewById(R.id.mTvUTime);
        followText = (TextView) headerView.findViewById(R.id.mTvFollow);

        teacherNameText = (TextView) headerView.findViewById(R.id.mTvTName);
        teacherDateText = (TextView) headerView.findViewById(R.id.mTvTDate);
        timesText = (TextView) headerView.findViewById(R.id.mTvTimes);
        sofaText = (TextView) headerView.findViewById(R.id.mTvSofa);
        commentCountText = (TextView) headerView.findViewById(R.id.mTvAnserCount);
        teacherText = (TextView) headerView.findViewById(R.id.mTvTeacher);

        answerCountLayout = (RelativeLayout) headerView.findViewById(R.id.mRlAnserCount);
        sofaLayout = (RelativeLayout) headerView.findViewById(R.id.mRlSofa);
        followLayout = (RelativeLayout) headerView.findViewById(R.id.mRlFllow);
        teacherLayout = (RelativeLayout) headerView.findViewById(R.id.mRlTeacher);
        progressSeekBar = (SeekBar) headerView.findViewById(R.id.mSbar);
        changeLayout = (RelativeLayout) findView(R.id.mRlChange);
        bottomLayout = (LinearLayout) findView(R.id.mLlBottom);
        likeIcon = (ImageView) findView(R.id.mIvLike);
        likeText = (TextView) findView(R.id.mTvLike);

        commentListView = (PullToRefreshListView) findView(R.id.mLvData);
        // headerView sits inside a FrameLayout that is added as the list header. This lets
        // switchHeaderLayout detach headerView later without touching the ListView's header list.
        headerContainer = new FrameLayout(rootView.getContext());
        commentListView.getRefreshableView().addHeaderView(headerContainer);
        headerContainer.addView(headerView);
        commentListView.setOnItemClickListener(this);
        dividerView = findView(R.id.mView);
        commentAdapter = new TopicAnswerAdapter(this, subscription);
        commentListView.setAdapter(commentAdapter);
        imageOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_nologin_person, R.drawable.bg_nologin_person,
                R.drawable.bg_nologin_person, 300);
        progressSeekBar.setOnSeekBarChangeListener(this);
        setupRefreshList(commentListView);
    }

    /**
     * Inflates the error layout once, then reuses it. It is added to the root with the list's own
     * layout params so it fills the list's place. This cast requires the fragment root to be a
     * RelativeLayout.
     */
    public void showNetworkError() {
        if (networkErrorLayout == null) {
            networkErrorLayout = (RelativeLayout) View.inflate(rootView.getContext(),
                    R.layout.common_network_error, null);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) commentListView.getLayoutParams();
            RelativeLayout rootRl = (RelativeLayout) rootView;
            rootRl.addView(networkErrorLayout, lp);
        }
        networkErrorLayout.setVisibility(View.VISIBLE);
        commentListView.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);
    }

    /**
     * Both ends can refresh, so pull-down and pull-up both lead to onLoadMore. Only the pull-up
     * labels are changed here.
     */
    private void setupPullRefresh() {
        commentListView.setMode(PullToRefreshBase.Mode.BOTH);
        ILoadingLayout endLabels = commentListView.getLoadingLayoutProxy(false,
                true);
        endLabels.setPullLabel("上拉加载...");
        endLabels.setRefreshingLabel("正在加载...");
        endLabels.setReleaseLabel("松开加载更多...");
        commentListView.setScrollingWhileRefreshingEnabled(true);
    }

    /**
     * On the call from onCreateView answerData has not loaded yet, so reviewedUid is actually set
     * later by bindAnswerInfo. The registered events arrive in onEvent.
     */
    private void loadData() {
        if (answerData != null) {
            reviewedUid = answerData.answerInfo.answerUid;
        }
        timeHelper = new DateFormatter();
        progressSeekBar.setEnabled(true);
        // 关注状态变化与新评论的事件
        registerEvent(8512);
        registerEvent(5002);
    }

    /**
     * Fills the header from answerData.answerInfo and is called only from the first successful
     * comment reply. The follow control is hidden when answerUid equals the session user id;
     * toggleFollow refuses the same case.
     */
    private void bindAnswerInfo() {
        AnswerMain.AnswerInfo info = answerData.answerInfo;
        reviewedUid = info.answerUid;
        userPhoto.init(info.answerAvatar, imageOptions);
        teacherPhoto.init(info.teacherAvatar, imageOptions);
        userNameText.setText(info.answerNick);
        teacherNameText.setText(info.teacherNick);
        if (info.answerUid.equals(UserSession.getUserId())) {
            followLayout.setVisibility(View.GONE);
        } else {
            followLayout.setVisibility(View.VISIBLE);
            followed = answerData.followStatus;
            followText.setSelected(followed);
            followText.setText(followed ? "已关注" : "+ 关注");
        }


        DateFormatter.setDuration(userTimeText, info.timeLength);
        timeHelper.setRelativeTime(userDateText, info.upTime);
        timeHelper.setRelativeTime(teacherDateText, info.revTime);
        // Teacher length followed by two single quotes, so 12 is shown as 12''.
        timesText.setText(info.revTimeLength + "''");

        // The seek bar max is the teacher length, while onProgressChanged scales the answerer's
        // timeLength by progress divided by this max.
        progressSeekBar.setMax(info.revTimeLength);
        // With no comments, headerView moves into changeLayout, the sofa shows and the list is
        // hidden. Otherwise headerView goes back into the list header and the count is shown.
        if (info.commentNums == 0) {
            switchHeaderLayout(View.VISIBLE, View.GONE, changeLayout);
        } else {
            switchHeaderLayout(View.GONE, View.VISIBLE, headerContainer);
            commentCountText.setText("评论(" + info.commentNums + ")");
        }
        commentAdapter.updateVoiceMargin(dividerView, info.revTimeLength);
        likeText.setText("赞 (" + info.likeNum + ")");
        if (info.likeStatus) {
            likeIcon.setImageResource(R.drawable.icon_praise_big_press);
        } else {
            likeIcon.setImageResource(R.drawable.icon_praise_big_normal);
        }
        // The teacher label and row appear only when a teacher voice URL exists.
        if (TextUtils.isEmpty(info.teacherVoiceUrl)) {
            teacherText.setVisibility(View.GONE);
            teacherLayout.setVisibility(View.GONE);
        } else {
            teacherText.setVisibility(View.VISIBLE);
            teacherLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends lastCommentId as the page cursor: 0 for the first page, otherwise the last loaded
     * comment's id as set by onLoadMore. The reply arrives in onResponse under REQ_LOAD_COMMENTS.
     */
    private void requestComments() {
        setRefreshState(true, null);
        RequestBuilder request = new RequestBuilder().setListener(this);
        request.setRequestId(REQ_LOAD_COMMENTS);
        request.setUrl(ApiUrls.getAnswerCommentsUrl);
        request.addParam("answerId", answerId);
        request.addParam("commentId", lastCommentId);
        request.send(this);
    }

    /**
     * Deletes selectedCommentId, the comment most recently tapped. When offline, it only shows a
     * toast.
     */
    private void requestDeleteComment() {
        if (!NetUtil.checkNet(getActivity())) {
            showToast(R.string.net_exception2);
        } else {
            RequestBuilder request = new RequestBuilder().setListener(this);
            request.setRequestId(REQ_DELETE_COMMENT);
            request.setUrl(ApiUrls.delCommentUrl);
            request.addParam("commentId", selectedCommentId);
            request.send(this);
        }
    }

    @Override
    public boolean onResponse(String url, ResponseData rd) {
        // Nothing is updated while rootView is null. Each handled case falls through to
        // hideLoading, even when it breaks early.
        if (rootView != null) {
            AnswerMain answerMain;
            switch (rd.requestId) {
                case REQ_LOAD_COMMENTS:
                    setRefreshState(false, commentListView);
                    // A missing res object ends this case with the list and header left unchanged.
                    answerMain = rd.getObject(AnswerMain.class, "res");
                    if (answerMain == null) {
                        break;
                    }
                    hasNextPage = answerMain.hasNextPage;
                    // Only the first successful reply sets answerData and binds the header. A null
                    // answerNick is replaced with an empty string before the adapter receives it.
                    if (answerMain != null && answerData == null) {
                        if (answerMain.answerInfo.answerNick == null) {
                            answerMain.answerInfo.answerNick = "";
                        }
                        answerData = answerMain;
                        commentAdapter.setTopicId(answerData.answerInfo.answerNick);
                        bindAnswerInfo();
                    }
                    ArrayList<AnswerMain.CommentList> coments = answerMain.commentList;
                    if (coments != null) {
                        // A lastCommentId of 0 means a first load or a pull-down refresh, so old
                        // comments are cleared; a later page is appended. A null comment list
                        // leaves commentList unchanged.
                        if (lastCommentId == 0) {
                            commentList.clear();
                        }
                        commentList.addAll(coments);
                    }
                    // Any voice that is playing is cancelled before the adapter gets the updated
                    // list.
                    subscription.cancel();
                    commentAdapter.setComments(commentList);
                    break;
                case REQ_LIKE:
                    // The server's count replaces the count set when the like was clicked.
                    // answerInfo.likeNum itself is not updated from this reply.
                    String likeNum = rd.getString("res", "likeNumber");
                    if (likeNum != null)
                        likeText.setText("赞 (" + likeNum + ")");
                    break;
                case REQ_REPORT:
                    showToast("举报成功");
                    break;
                // Removes the adapter's selected comment and lowers the count. When it falls below
                // 1, for example from 1 to 0, headerView moves back to the sofa layout.
                case REQ_DELETE_COMMENT:
                    commentAdapter.removeSelectedComment();
                    answerData.answerInfo.commentNums--;
                    if (answerData.answerInfo.commentNums < 1) {
                        switchHeaderLayout(View.VISIBLE, View.GONE, changeLayout);
                    } else {
                        commentCountText.setText("评论(" + answerData.answerInfo.commentNums + ")");
                    }
                    showToast("删除成功");
                    break;
                // followed was already flipped in toggleFollow, so this only redraws the control.
                // The returned followData replaces the session user's copy, the user is saved, and
                // a remote flag is set to true.
                case REQ_FOLLOW:
                    stopFollowAnim();
                    followText.setSelected(followed);
                    followText.setText(followed ? "已关注" : "+ 关注");
                    UserBean.FollowData fdata = rd.getObject(UserBean.FollowData.class, "res", "followData");
                    UserSession.getUser().followData = fdata;
                    UserSession.saveUser();
                    RemoteValues.putBoolean("Acc", "isChange", true);
                    break;
            }
            hideLoading();
        }

        return false;
    }

    @Override
    public void onRequestError(int code, int status, String response, Throwable exception) {
        if (rootView != null) {
            if (code == REQ_LOAD_COMMENTS && lastCommentId == 0) {
                showNetworkError();
            } else if (code == REQ_FOLLOW) {
                stopFollowAnim();
            }
            setRefreshState(false, commentListView);
            hideLoading();
        }
    }

    /**
     * headerView is detached from its current parent first, because a view can have only one
     * parent and addView throws otherwise. listVisibility controls the count row and the whole
     * list; sofaVisibility controls the sofa layout.
     */
    private void switchHeaderLayout(int sofaVisibility, int listVisibility, ViewGroup targetView) {
        ViewGroup vgp = (ViewGroup) headerView.getParent();
        if (vgp != null) {
            vgp.removeView(headerView);
        }
        targetView.addView(headerView);
        answerCountLayout.setVisibility(listVisibility);
        commentListView.setVisibility(listVisibility);
        sofaLayout.setVisibility(sofaVisibility);
    }

    @Override
    public void onEvent(int evt, int eventType, Object data) {
        switch (evt) {
            // The data is a list of new comments. They go to the top of the adapter, the count
            // grows by the list size, and the list scrolls to the top after layout. For example, a
            // count of 0 plus one comment moves headerView into the list header and shows a count
            // of 1.
            case 5002:
                if (data != null) {
                    ArrayList<AnswerMain.CommentList> lists = (ArrayList<AnswerMain.CommentList>) data;
                    commentAdapter.prependComments(lists);
                    if (answerData != null && answerData.answerInfo != null) {
                        if (answerData.answerInfo.commentNums == 0 && lists.size() > 0) {
                            switchHeaderLayout(View.GONE, View.VISIBLE, headerContainer);
                        }
                        answerData.answerInfo.commentNums += lists.size();
                        commentCountText.setText("评论(" + answerData.answerInfo.commentNums + ")");
                        // 选钟定位到listview列表第一条数据
                        commentListView.post(new ScrollToTopRunnable(this));
                    }
                }
                break;
            case MSG_SCROLL_TO_TOP:
                commentListView.getRefreshableView().setSelection(0);
                break;
            case 8512:
                // The data is a user id. eventType 2 sets followed and any other value clears it.
                // The change applies when the id matches the answerer, or whenever no answer has
                // loaded yet.
                String uid = (String) data;
                if (answerData == null || answerData.answerInfo.answerUid.equals(uid)) {
                    followed = eventType == 2;
                    followText.setSelected(followed);
                    followText.setText(followed ? "已关注" : "+ 关注");
                }
                break;
            default:
                super.onEvent(evt, eventType, data);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mBtnCancel:
                popupWindow.dismiss();
                break;
            // Teacher voice: the shared listener is pointed at the teacher loading icon and voice
            // icon, then loaded with id -2. The answerer's time text is reset to its full length.
            case R.id.mRlRecord:
                if (answerData != null) {
                    Analytics.onEvent("tj_topic_comment", "老师点评录音");
                    voicePlayListener.setViews(teacherLoadingIcon, voiceIcon)
                            .setResIds(R.drawable.animation_list_voice, R.drawable.anim_voice03);
                    subscription.load(answerData.answerInfo.teacherVoiceUrl, -2,
                            voicePlayListener);
                    DateFormatter.setDuration(userTimeText, answerData.answerInfo.timeLength);
                }
                break;
            case R.id.right:
                break;
            // Updates the screen first: the status flips and the count moves by step, floored at
            // 0, so a liked answer with 5 becomes unliked with 4. The same step, -1 or 1, is then
            // sent, and the reply's count replaces the shown text.
            case R.id.mLlLike:
                Analytics.onEvent("tj_topic_comment", "赞");
                if (answerData != null) {
                    int step;
                    if (answerData.answerInfo.likeStatus) {
                        step = -1;
                        AnimationHelper.switchImage(likeIcon, R.drawable.icon_praise_big_press,
                                R.drawable.icon_praise_big_normal);
                    } else {
                        step = 1;
                        AnimationHelper.switchImage(likeIcon, R.drawable.icon_praise_big_normal,
                                R.drawable.icon_praise_big_press);
                    }
                    answerData.answerInfo.likeStatus = !answerData.answerInfo.likeStatus;
                    answerData.answerInfo.likeNum += step;
                    if (answerData.answerInfo.likeNum < 0) {
                        answerData.answerInfo.likeNum = 0;
                    }
                    likeText.setText("赞 (" + answerData.answerInfo.likeNum + ")");
                    sendLike(step);
                }
                break;
            // Replies to the answer itself: the reply fields take the answerer's nick, uid and
            // this answer id.
            case R.id.mRlCom:
            case R.id.mTvSofa:
                Analytics.onEvent("tj_topic_comment", "我要评论");
                if (answerData != null) {
                    replyNick = answerData.answerInfo.answerNick;
                    reviewedUid = answerData.answerInfo.answerUid;
                    replyAnswerId = answerId;
                    openReplyDialog(true);
                }
                break;
            case R.id.mIvUPhoto:
                if (answerData != null) {
                    new ActivityLauncher(this, new TeacherInfoFragment()).put("id", answerData.answerInfo.answerUid).start();
                }
                Analytics.onEvent("tj_topic_comment", "用户头像");
                break;
            // The spinner starts before toggleFollow runs. If toggleFollow sends nothing, the
            // spinner keeps running.
            case R.id.mRlFllow:
                Analytics.onEvent("tj_topic_comment", "关注");
                if (answerData != null) {
                    startFollowAnim();

                    toggleFollow();
                }
                break;
            // Answerer voice, loaded with id -3; onProgressChanged allows seeking only while
            // subscription.requestId is -3. The listener is rebound to these views even when there
            // is no voice URL.
            case R.id.mRlplay:
                Analytics.onEvent("tj_topic_comment", "版主录音");
                voicePlayListener.setViews(userLoadingIcon, playIcon, progressSeekBar).setResIds(R.drawable.icon_rank_pause, R.drawable.icon_rank_play);
                if (answerData != null && answerData.answerInfo != null && !TextUtils.isEmpty(answerData.answerInfo.voiceUrl)) {
                    subscription.load(answerData.answerInfo.voiceUrl, -3, voicePlayListener);
                }
                break;
            // Replies to the tapped comment, using the fields set in onItemClick.
            case R.id.mRlReply:
                Analytics.onEvent("tj_topic_comment", "回复留言");
                openReplyDialog(false);
                popupWindow.dismiss();
                break;
            // Playback is cancelled before the delete is sent. The popup closes whether or not the
            // device is online.
            case R.id.mRldelete:
                Analytics.onEvent("tj_topic_comment", "删除");
                subscription.cancel();
                requestDeleteComment();
                popupWindow.dismiss();
                break;
            // Swaps the action menu for the reason menu. A null replyerId skips the visibility
            // rules in showPopupMenu.
            case R.id.mRlReport:
                Analytics.onEvent("tj_topic_comment", "举报");
                popupWindow.dismiss();
                showPopupMenu((String) null, R.layout.pop_topic_report_menu);
                break;
            // Each reason row sends its own index, 1 to 5, as the report reason.
            case R.id.mRlReport1:
                reportComment(1);
                break;
            case R.id.mRlReport2:
                reportComment(2);
                break;
            case R.id.mRlReport3:
                reportComment(3);
                break;
            case R.id.mRlReport4:
                reportComment(4);
                break;
            case R.id.mRlReport5:
                reportComment(5);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * Loads the rotation only once and reuses it. The follow text is hidden while the progress
     * icon spins; stopFollowAnim undoes both changes.
     */
    private void startFollowAnim() {
        if (rotateAnim == null) {
            rotateAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_progress);
            LinearInterpolator lir = new LinearInterpolator();
            rotateAnim.setInterpolator(lir);
        }
        followText.setVisibility(View.GONE);
        progressIcon.setVisibility(View.VISIBLE);
        progressIcon.startAnimation(rotateAnim);
    }

    private void stopFollowAnim() {
        progressIcon.clearAnimation();
        progressIcon.setVisibility(View.GONE);
        followText.setVisibility(View.VISIBLE);
    }

    // 设置是否已关注
    private void toggleFollow() {
        if (answerData.answerInfo.answerUid != null && !answerData.answerInfo.answerUid.equals(UserSession.getUserId())) {
            followed = !followed;
            new RequestBuilder().setUrl(ApiUrls.followUrl).setListener(this).setRequestId(REQ_FOLLOW).addParam("userId", answerData.answerInfo.answerUid)
                .addParam("followStatus", followed ? 1 : 0).send(this);
        }
    }

    /**
     * num is the step from the like click, +1 or -1. The answer is identified by its voiceKey.
     */
    private void sendLike(int num) {
        new RequestBuilder().setUrl(ApiUrls.setMissionLikeDataV2Url).setListener(this).setRequestId(REQ_LIKE).addParam("number", num)
                .addParam("url", answerData.answerInfo.voiceKey).send(this);
    }

    /**
     * Closes the reason menu first. The request sends the reason, selectedCommentId and a
     * tipoffertype of 1.
     */
    private void reportComment(int reason) {
        popupWindow.dismiss();
        if (!NetUtil.checkNet(getActivity())) {
            showToast(R.string.net_exception2);
        } else {
            new RequestBuilder().setUrl(ApiUrls.tipOffUrl).setListener(this).setRequestId(REQ_REPORT).addParam("reason", reason).addParam("commentId", selectedCommentId)
                    .addParam("tipoffertype", 1).send(this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View item, int index, long id) {
        Object obj = adapter.getItemAtPosition(index);
        if (obj != null && obj instanceof AnswerMain.CommentList) {
            AnswerMain.CommentList comment = (AnswerMain.CommentList) obj;
            selectedCommentId = comment.commentId;
            replyNick = comment.reviewNick;
            reviewedUid = comment.reviewUid;
            replyAnswerId = comment.answerId;
            showPopupMenu(comment.reviewUid, R.layout.pop_topic_menu);
        }
    }

    /**
     * One PopupWindow is created when first needed and reused, with its content replaced on each
     * call. With a commenter id, the user's own comment shows only delete, while other comments
     * hide delete. Full-screen size, a background drawable, focus and outside-touchable let
     * outside touches and back close it. A tap on the content's root goes to
     * DismissClickListener2.
     */
    private void showPopupMenu(String replyerId, int layoutResId) {
        View view = View.inflate(getActivity(), layoutResId, null);

        if (replyerId != null) {
            RelativeLayout deleteLayout = (RelativeLayout) view.findViewById(R.id.mRldelete);
            RelativeLayout replyLayout = (RelativeLayout) view.findViewById(R.id.mRlReply);
            RelativeLayout reportLayout = (RelativeLayout) view.findViewById(R.id.mRlReport);
            if (replyerId.equals(UserSession.getUserId())) {
                deleteLayout.setVisibility(View.VISIBLE);
                replyLayout.setVisibility(View.GONE);
                reportLayout.setVisibility(View.GONE);
            } else {
                deleteLayout.setVisibility(View.GONE);
            }
        }

        view.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_yiyue));
        view.setOnClickListener(new DismissClickListener2(this));

        if (popupWindow == null) {
            popupWindow = new PopupWindow(getActivity());
            popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
        }
        popupWindow.setContentView(view);
        popupWindow.showAtLocation(commentListView, Gravity.BOTTOM, 0, 0);
        popupWindow.update();
    }

    /**
     * Passes whichever reply fields were set last. isReplyHost is true for a reply to the answer
     * and false for a reply to a tapped comment.
     */
    public void openReplyDialog(boolean isReplyHost) {
        Bundle bundle = new Bundle();
        bundle.putString("name", replyNick);
        bundle.putString("reviewedId", reviewedUid);
        bundle.putString("answerId", replyAnswerId);
        bundle.putBoolean("is_main", isReplyHost);
        TopicReplyFragment fragment = new TopicReplyFragment();
        fragment.setArguments(bundle);
        pushFragment(fragment, 2);
    }

    @Override
    public void onLoadMore(int direction) {
        if (direction == 0) {
            lastCommentId = 0;
            requestComments();
        } else if (direction == 1 || direction == 2) {
            if (hasNextPage == 0) {
                sendMessage(MSG_REFRESH_COMPLETE, 0, commentListView, 200);
            } else {
                lastCommentId = commentList.size() > 0 ? commentList.get(commentList.size() - 1).commentId : 0;
                requestComments();
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekEnabled != 0) {
            if (fromUser) {
                // 只有在播放版主录音时才允许拖动
                if (subscription.requestId == -3) {
                    subscription.updateStatus(answerData.answerInfo.voiceUrl, progress);
                } else {
                    seekBar.setProgress(0);
                    return;
                }
            }
        }
        if (answerData != null && answerData.answerInfo != null) {
            int timeLength = answerData.answerInfo.timeLength;
            DateFormatter.setDuration(userTimeText, timeLength - (int) (progress * (float) timeLength / seekBar.getMax()));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}

/*
 * Shows one post and its comments as a single list: many small adapters are registered in a
 * ListCoordinator, and the coordinator's item-id list fixes the order of rows. onCreateView builds
 * the views, reads the arguments, wires the adapters and requests the post detail. The detail
 * response binds the post, except when pageType is 1, and then requests the comment list; the
 * comment response rebuilds the comment section below the post rows. Clicks, popup-menu choices
 * and events start like, follow, delete, report and reply requests, which come back through
 * onResponse or onRequestError keyed by request id. postInfo, the two comment lists, the lastTime
 * cursor, hasMore, commentOffset and selectedComment are shared across these paths.
 */
package com.telnevia.talk.post;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.FontHelper;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.acc.UserBean;
import com.telnevia.talk.bean.topic.PostCommentList;
import com.telnevia.talk.bean.topic.PostInfo;
import com.telnevia.talk.cache.store.UserKeys;
import com.telnevia.talk.home.SingleViewAdapter;
import com.telnevia.talk.home.TitleSectionAdapter;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.net.TimeUtil;
import com.telnevia.talk.openclass.HomeClassAdapter;
import com.telnevia.talk.openclass.PayWebFragment;
import com.telnevia.talk.openclass.RecommendAdapter;
import com.telnevia.talk.profile.TeacherInfoFragment;
import com.telnevia.talk.util.AnimationHelper;
import com.telnevia.talk.util.DateFormatter;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.talk51.afast.utils.NetUtil;
import com.talk51.afast.view.RecycleImageView;
import com.talk51.afast.view.pulltorefresh.ILoadingLayout;
import com.talk51.afast.view.pulltorefresh.PullToRefreshBase;
import com.talk51.afast.view.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;
import app.adapter.DividerAdapter;
import app.adapter.ListCoordinator;
import app.drawable.BarDrawable;
import app.frame.Analytics;
import app.frame.list.LoadMoreHelper;
import app.frame.ActivityHost.ActivityLauncher;
import app.frame.Closeables.ViewHelper;

/**
 * 帖子详情界面
 */
public class PostDetailFragment extends BaseTitleFragment implements OnClickListener, OnItemClickListener, ParamKeys, RequestBuilder.RequestListener2, ApiCallback, PhotoViewAttacher.OnViewTapListener {
	/**
	 * Request ids and event codes are all offsets from this base, so onResponse, onRequestError
	 * and onEvent can tell them apart by value; for example REQUEST_LIKE is 6801 and
	 * REQUEST_FOLLOW is 6820.
	 */
	public static final int MSG_BASE = 6800;
	//点赞
	private static final int REQUEST_LIKE = MSG_BASE + 1;
	//删除评论
	private static final int REQUEST_DELETE_COMMENT = MSG_BASE + 2; 
	//帖子详情
	private static final int REQUEST_POST_DETAIL = MSG_BASE + 3; 
	//评论举报
	private static final int REQUEST_REPORT = MSG_BASE + 4; 
	//发布回复
	private static final int REQUEST_SEND_REPLY = MSG_BASE + 11; 
	//评论列表
	private static final int REQUEST_COMMENTS = MSG_BASE + 12; 
	//关注老师
	private static final int REQUEST_FOLLOW =  MSG_BASE + 20; 
	
	/**
	 * Public event codes. onEvent handles EVENT_REPLY_COMMENT by opening the reply panel on a
	 * comment, and EVENT_REPLY_POST and EVENT_REPLY_REPLY by sending the reply; codes it does not
	 * match go to the reply panel.
	 */
	public static final int EVENT_COMMENT_PRESS = MSG_BASE+5;
	public static final int EVENT_COMMENT_LONG_PRESS = MSG_BASE+6;
	public static final int EVENT_COMMENT_DELETE = MSG_BASE+7;
	public static final int EVENT_REPLY_COMMENT = MSG_BASE+8;
	public static final int EVENT_REPLY_POST = MSG_BASE+9;
	public static final int EVENT_REPLY_REPLY = MSG_BASE+10;

	public static final int EVENT_HIDE_REPLY = MSG_BASE+14;
	public static final int EVENT_CANCEL_REPLY = MSG_BASE+19;
	
	/**
	 * For both scroll events, the event's status value is the distance passed to smoothScrollBy:
	 * with duration 0 for SMOOTH_SCROLL and 250 ms for SMOOTH_SCROLL_WITH_DURATION.
	 */
	public static final int SMOOTH_SCROLL = MSG_BASE+17;
	public static final int SMOOTH_SCROLL_WITH_DURATION = MSG_BASE+18;

	private PullToRefreshListView pullList;
	private PostImageAdapter imageItem;
	private PostLessonAdapter lessonItem;
	private PostCommentAdapter loadMoreItem;
	private TitleSectionAdapter commentTitleItem;
	private SingleViewAdapter headItem;
	
	private PostTextAdapter textItem;
	private PostMediaAdapter audioItem;
	private HomeClassAdapter openCourseItem;
	private RecommendAdapter classLessonItem;
	/**
	 * Holds the ordered list of row ids; every adapter below is registered here and hands out the
	 * ids that this list references.
	 */
	private ListCoordinator commentAdapter;
	/**
	 * Divider rows, addressed by the index they were added in initData: 0 is the wide band between
	 * sections, 1 and 2 are thin and thick bars around embedded lessons, 3 separates comments, 4
	 * sits under section titles.
	 */
	private DividerAdapter itemStyles;
	
	private TextView likeText;
	private TextView tagText;
	private TextView titleText;
	private TextView dateText;
	private ImageView likeIcon;
	private LinearLayout bottomBar;
	private LinearLayout shareContainer;
	private RelativeLayout footerContainer;
	private LoadMoreHelper loadMoreHelper;
	private RelativeLayout errorView;//net error页面

	private VoiceReplyView replyPanel;
	private String tagName = "";
	private DateFormatter timeFormatter;
	private PostInfo postInfo;
	private String replyUserId;
	private int pageType;
	private PostCommentList.PostCommet selectedComment;
	private ArrayList<PostCommentList.PostCommet> comments = new ArrayList<PostCommentList.PostCommet>();
	private ArrayList<PostCommentList.PostCommet> hotComments = new ArrayList<PostCommentList.PostCommet>();
	/**
	 * Cleared once a comment page has fewer than 20 entries or is empty; onLoadMore requests a
	 * further page only while it is true.
	 */
	private boolean hasMore = true;
	/**
	 * Paging cursor sent with each comment request. 0 means the first page, and the response then
	 * replaces comments instead of appending to them.
	 */
	private long lastTime = 0;
	/**
	 * Copied from post.comment.page in bindPost and set back to -1 after a reply is sent.
	 */
	private int page = -1;
	private int pendingPage = -1;
	/**
	 * Index of the last row that belongs to the post itself, counted in bindPost; rows after index
	 * commentOffset form the comment section that trimComments removes.
	 */
	private int commentOffset = 3;
	/**
	 * Set by the load-more click; from then on refreshCommentList lists every hot comment instead
	 * of the first five.
	 */
	private boolean loadingMore;
	/**
	 * One PopupWindow, reused for both the comment menu and the report menu; showPopup swaps its
	 * content view each time.
	 */
	PopupWindow popupMenu;
	private View headView;
	private View teacherView;
	private LinearLayout followLayout;
	private TextView followText;
	private SingleViewAdapter teacherItem;
	private SingleViewAdapter loadMoreFooter;
	private View loadMoreView;
	private View sofaView;
	private PhotoView photoView;
	private TextView teacherDescText;
	private RecycleImageView teacherAvatar;
	private TextView teacherNameText;
	
	public static final String ARG_POST = "post";
	/**
	 * Event key passed to Analytics.onEvent and to the course adapters.
	 */
	public static String postTag = "tj_postinfo";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// rootView is kept across view recreation, so setup and the first request run only once
		// per fragment instance.
		if (rootView == null) {
			Analytics.onEvent(postTag, "进入");
			rootView = inflater.inflate(R.layout.frag_post_info, null);
			
			setTitles("返回", "", "分享");

			initViews();
			initData();
			initList();
			// When offline, the error page is shown instead of sending the detail request; its
			// retry button sends the request later.
			if (NetUtil.checkNet(getActivity())) {
				loadPostDetail();
			} else {
				showNetError();
			}
			setPageName("帖子详情页");
		}

		return rootView;
	}

	private void initViews() {
		// Runs before initData, which hands subscription to the media and comment adapters.
		initSubscription();
		pullList = (PullToRefreshListView) findView(R.id.mLvAns);
		
		bottomBar = (LinearLayout) findView(R.id.mLlBottom);
		likeIcon = (ImageView) findView(R.id.mIvLike);
		likeText = (TextView) findView(R.id.mTvLike);
		shareContainer = (LinearLayout) findView(R.id.right);

		// Header and teacher views are inflated outside the list and become rows through
		// SingleViewAdapter in initData.
		headView = View.inflate(getActivity(), R.layout.item_post_info_head, null);
		titleText = (TextView) headView.findViewById(R.id.mTvTitle);
		FontHelper.applyFont(titleText);
		tagText = (TextView) headView.findViewById(R.id.mTvTag);
		dateText = (TextView) headView.findViewById(R.id.mTvPDate);
		
		teacherView = View.inflate(rootView.getContext(), R.layout.item_post_tea, null);
		teacherDescText = (TextView) teacherView.findViewById(R.id.mTvTeaDesc);
		teacherNameText = (TextView) teacherView.findViewById(R.id.mTvTeaName);
		teacherAvatar = (RecycleImageView) teacherView.findViewById(R.id.mIvTea);
		followText = (TextView) teacherView.findViewById(R.id.mTvFollow);
		followLayout = (LinearLayout) teacherView.findViewById(R.id.mLlFollow);
		
		loadMoreView = View.inflate(rootView.getContext(), R.layout.item_post_load_more, null);

		// Empty footer that showSofa fills with the empty-comments view.
		footerContainer = new RelativeLayout(getActivity());
		pullList.getRefreshableView().addFooterView(footerContainer);
		
	}

	private void initData() {
		timeFormatter = new DateFormatter();
		
		Bundle arguments = getArguments();
		// Two argument forms are accepted: a serialized PostInfo under "post", or just a post id
		// under "data" with an optional reply user id and page type. In the second form only
		// postInfo.id is set until the detail response arrives.
		if (arguments != null) {
			postInfo = (PostInfo) arguments.getSerializable(ARG_POST);
			if (postInfo == null) {
				postInfo = new PostInfo();
				replyUserId = arguments.getString("userId");
				postInfo.id = arguments.getString("data");
				pageType = arguments.getInt("type");
			}
		}

		commentAdapter = new ListCoordinator();
		itemStyles = new DividerAdapter();
		textItem = new PostTextAdapter();
		imageItem = new PostImageAdapter(this);
		lessonItem = new PostLessonAdapter(this);
		openCourseItem = new HomeClassAdapter(this, postTag,true, true); //开放课程
		classLessonItem = new RecommendAdapter(this, postTag, false, true, false);
		teacherItem = new SingleViewAdapter(teacherView);
		loadMoreFooter = new SingleViewAdapter(loadMoreView);

		audioItem = new PostMediaAdapter(subscription);
		loadMoreItem = new PostCommentAdapter(this, subscription);
		commentTitleItem = new TitleSectionAdapter(this);
		headItem = new SingleViewAdapter(headView);
		
		// The order of registration does not fix row order; bindPost and refreshCommentList build
		// the id list that does.
		commentAdapter.addAdapter(itemStyles);
		commentAdapter.addAdapter(commentTitleItem);
		commentAdapter.addAdapter(headItem);
		commentAdapter.addAdapter(textItem);
		commentAdapter.addAdapter(imageItem);
		commentAdapter.addAdapter(audioItem);
		commentAdapter.addAdapter(lessonItem);
		commentAdapter.addAdapter(openCourseItem);
		commentAdapter.addAdapter(classLessonItem);
		commentAdapter.addAdapter(loadMoreItem);
		commentAdapter.addAdapter(loadMoreItem.childAdapter);
		commentAdapter.addAdapter(audioItem.childAdapter);
		commentAdapter.addAdapter(teacherItem);
		commentAdapter.addAdapter(loadMoreFooter);

		// itemId(n) later refers to the nth drawable added here, so reordering these calls changes
		// which divider every section uses.
		itemStyles.addItem(
				new BarDrawable.EdgeBarDrawable().setBands(0xFFF2F2F2, 1, 1).configure(0xFFCCCDCF, 22)
				);
		itemStyles.addItem(
				new BarDrawable.SideBarDrawable().setEdges(0x00FFFFFF, AppHolder.dpToPx(12.0F), 0).configure(0xFFCCCDCF, 1)
				);
		itemStyles.addItem(
				new BarDrawable.SideBarDrawable().configure(0xFFCCCDCF, 1)
				);
		itemStyles.addItem(
				new BarDrawable.SideBarDrawable().setEdges(0x00FFFFFF, AppHolder.dpToPx(69.0F), 0).configure(0xFFCCCDCF, 1))
				;
		itemStyles.addItem(
				new BarDrawable.SplitBarDrawable().setSplit(0xFFFF0000, AppHolder.dpToPx(67.0F), 1).setEdges(0x00FFFFFF,
						AppHolder.dpToPx(12.0F), 0).configure(0xFFCCCDCF, 2));

		pullList.setOnItemClickListener(this);
		setupRefreshList(pullList);
		// With pageType 1 the first bind waits for the comment response; otherwise the post is
		// bound at once, even when only its id is known yet.
		if (postInfo != null && pageType != 1) {
			bindPost(postInfo, true);
		}
		
		// Subscribes to event 8001, which onEvent uses to mark courses as appointed or bought.
		registerEvent(8001);
	}

	private void initList() {
		// Pull gestures are off; the labels are still set on the bottom loading layout, and
		// LoadMoreHelper is attached to the inner list for paging.
		pullList.setMode(PullToRefreshBase.Mode.DISABLED);
		ILoadingLayout loading = pullList.getLoadingLayoutProxy(false, true);
		loading.setPullLabel("上拉加载...");
		loading.setRefreshingLabel("正在加载...");
		loading.setReleaseLabel("松开加载更多...");
		pullList.setScrollingWhileRefreshingEnabled(true);
		pullList.getRefreshableView().setDivider(null);
		
		loadMoreHelper = new LoadMoreHelper();
		loadMoreHelper.attach(pullList.getRefreshableView(), R.layout.item_next_page_loading);
		
		// Set after initData has filled the coordinator with its adapters.
		pullList.setAdapter(commentAdapter);
		
	}

	public void showNetError(){
		// Returns early when called before the views exist.
		if(rootView==null||pullList==null){
			return;
		}
		// The error view is inflated once, laid over the root with a 50dp top margin, and then
		// only shown or hidden.
		if (errorView == null) {
			errorView = (RelativeLayout)View.inflate(rootView.getContext(), R.layout.common_network_error, null);
			LayoutParams errorParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			errorParams.topMargin = AppHolder.dpToPx(50.0F);
			((RelativeLayout)rootView).addView(errorView,errorParams);
		}
		errorView.setVisibility(View.VISIBLE);
		pullList.setVisibility(View.GONE);
		bottomBar.setVisibility(View.GONE);
		shareContainer.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Rebuilds the comment section with loadingMore set, so every hot comment is listed, then
		// appends all loaded latest comments with divider 3 between them.
		case R.id.mLlLoadMore:
			{ //加载更多评论
				trimComments();
				
				loadingMore = true;
				refreshCommentList();
				loadMoreItem.addItems(commentAdapter.getItems(), 
						comments, itemStyles.itemId(3), false);
				loadMoreItem.commit();
				commentAdapter.notifyDataSetChanged();
			}
			break;

		case R.id.mTvTag:
			{ //话题标签
				Analytics.onEvent(postTag, "话题标签");
				if (postInfo != null && postInfo.tags != null &&
						postInfo.tags.size() > 0) {
					// Opens the post list for the post's first tag only.
					ActivityLauncher pop = new ActivityLauncher(this, new PostListFragment());
					pop.put("data", postInfo.tags.get(0)).start();
				}
			}
			break;

		case R.id.mBtnAnsCancle:
		case R.id.mBtnCancel:
			{
				if (popupMenu != null) {
					popupMenu.dismiss();
				}
				// The re-record dialog (its id is EVENT_CANCEL_REPLY, 6819) closes when it exists.
				if (replyPanel != null && replyPanel.reRecordDialog != null) {
					dismissDialog(EVENT_CANCEL_REPLY);
				} 
			}
			break;

		case R.id.mRlNetError:
			{ // 网络重连
				// Restores the hidden views and repeats the detail request only when the network
				// is up; otherwise it shows a toast and leaves the error page in place.
				if (!NetUtil.checkNet(getActivity())) {
					showToast("请检查你的网络");
				} else {
					errorView.setVisibility(View.GONE);
					pullList.setVisibility(View.VISIBLE);
					bottomBar.setVisibility(View.VISIBLE);
					shareContainer.setVisibility(View.VISIBLE);
					loadPostDetail();
				}
			}
			break;

		case R.id.right:
			{ //分享
				Analytics.onEvent(postTag, "分享");
				if (postInfo != null && postInfo.content != null) {
					// Shares the value of the first content entry of type "image". If there is
					// none, the share carries only text and link. The text is the tag in brackets
					// followed by the title; with tag "Daily" and title "Hi" it is "【Daily】Hi",
					// and before any tag is bound tagName is "".
					String imgUrl = "";
					ArrayList<PostInfo.Content> content = postInfo.content;
					
					//查找分享的图片
					for (int i = 0; i < content.size(); i++) {
						if (content.get(i).type.equals("image")) {
							imgUrl = content.get(i).value;
							break;
						}
					}
					boolean isEmpty = TextUtils.isEmpty(imgUrl);
					Analytics shareBuilder =  shareBuilder(3).setText("【" + tagName + "】" + postInfo.title).setUrl(postInfo.shareUrl);
					if(!isEmpty){
						shareBuilder.setImage(imgUrl);
					}
					shareBuilder
					.show();
				}
			}
			break;

		case R.id.mIvPic:
			{
				Analytics.onEvent(postTag, "图片放大");
				showPhoto((String)v.getTag());
			}
			break;
			
		case R.id.mIvBg:
			{ //图片
				// Image content with a jump link opens that page in a web view; without one, the
				// image opens full screen.
				PostInfo.Content con = (PostInfo.Content) v.getTag();
				if (con != null) {
					if (!TextUtils.isEmpty(con.jump)) {
						PayWebFragment.openUrl(getContext(), con.jump, "");
					} else {
						Analytics.onEvent(postTag, "图片放大");
						showPhoto(con.value);
					}
				}
			}
			break;
			
		case R.id.mLlLike:
			{ //点赞
				Analytics.onEvent(postTag, "赞");
				// The icon, state and count change before the request is sent, and the count is
				// clamped at 0. From praiseNum 0 with likeStatus true, the count goes to -1 and is
				// shown as 0. like -1 is sent as 0 (unlike) and +1 as 1, and the server's
				// likeNumber later overwrites the label.
				if (postInfo != null) {
					int like = 0;
					if (postInfo.likeStatus) {
						AnimationHelper.switchImage(likeIcon,
								R.drawable.icon_praise_big_press,
								R.drawable.icon_praise_big_normal);
						like = -1;
					} else {
						AnimationHelper.switchImage(likeIcon,
								R.drawable.icon_praise_big_normal,
								R.drawable.icon_praise_big_press);
						like = 1;
					}
					postInfo.likeStatus = !postInfo.likeStatus;
					postInfo.praiseNum += like;
					if (postInfo.praiseNum < 0) {
						postInfo.praiseNum = 0;
					}
					likeText.setText("赞 (" + postInfo.praiseNum + ")");
					likePost(like == -1 ? 0 : 1);
				}
			}
			break;
		case R.id.mRlCom: //评论
		case R.id.mRlSofa: //沙发
			{ 
				Analytics.onEvent(postTag, "我要评论");
				// A reply to the post itself: any comment target in the panel is cleared, and the
				// type is set so that the panel's send leads to sendReply(EVENT_REPLY_POST).
				showReplyPanel();
				if (replyPanel != null) {
					replyPanel.setCommentInfo(null);
					replyPanel.setReCommentType(EVENT_REPLY_POST);
				}
			}
			break;
			
		case R.id.mLlFollow:
			{
				//关注老师或取消关注
				if (postInfo.teacherInfo != null) {
					Analytics.onEvent(postTag, postInfo.teacherInfo.followStatus?"顶部老师取消关注":"顶部老师关注");
					followTeacher();
				}
			}
			break;
			
	case R.id.mRlPostTea:
	{
		//顶部老师
		Analytics.onEvent(postTag, "顶部老师整条");
		// 8512 is registered only when the teacher is not the current user, so a follow change
		// made on the teacher page can come back through onEvent.
		if (postInfo != null && postInfo.teacherInfo != null && !TextUtils.isEmpty(postInfo.teacherInfo.teacherId)) {
			if (!postInfo.teacherInfo.teacherId.equals(UserKeys.UserSession.getUser().getId())) {
				registerEvent(8512);
			} 
			ActivityLauncher pop = new ActivityLauncher(this, new TeacherInfoFragment());
			pop.put("id", postInfo.teacherInfo.teacherId).start();
		}
	}
		break;
		
	case R.id.mRlReply:
		{ //回帖
			Analytics.onEvent(postTag, "帖子回复按钮");
			// selectedComment is set by onItemClick; the message goes to onEvent's
			// EVENT_REPLY_COMMENT case, which opens the reply panel on that comment.
			if (selectedComment != null) {
				if (popupMenu != null) {
					popupMenu.dismiss();
				}
				sendMessage(EVENT_REPLY_COMMENT, 0, selectedComment, 0);
			}
		}
		break;
		
	case R.id.mRldelete:
		{ //删除
			Analytics.onEvent(postTag, "删除");
			subscription.cancel();
			deleteComment();
			if (popupMenu != null) {
				popupMenu.dismiss();
			}
		}
		break;
		
	case R.id.mRlReport: 
		{ //举报
			Analytics.onEvent(postTag, "举报");
			if (popupMenu != null) {
				popupMenu.dismiss();
			}
			// userID null means no buttons are hidden in the report menu; it replaces the comment
			// menu inside the same popup.
			showMenu(null, R.layout.pop_topic_report_menu);
		}
		break;
		
	case R.id.mRlReport1: 
	case R.id.mRlReport2: 
	case R.id.mRlReport3: 
	case R.id.mRlReport4: 
	case R.id.mRlReport5: 
		{
			// mRlReport1 falls to the default and gives reason 1; mRlReport2 to mRlReport5 give 2
			// to 5.
			int type = 0;
			switch (v.getId()) {
			case R.id.mRlReport2:
				type = 2;
				break;
				
			case R.id.mRlReport3:
				type = 3;
				break;
				
			case R.id.mRlReport4:
				type = 4;
				break;
				
			case R.id.mRlReport5:
				type = 5;
				break;
				
			default:
				type = 1;
				break;
			}
			
			reportComment(type);
		}
		break;
		
		default:
			{
				// Ids not matched above go to the base class and then to the reply panel, which
				// handles its own buttons.
				super.onClick(v);
				if(replyPanel!=null){
					replyPanel.onClick(v);
				}
			}
			break;
		}
	}
	
	/**
	 * 关注
	 */
	private void followTeacher(){
		if (!NetUtil.checkNet(rootView.getContext())) {
			showToast("网络连接失败,请检查你的网络");
			return;
		}
		
		showLoading(true);
		// followStatus is sent as 0 when the teacher is currently followed, which asks to
		// unfollow, and 1 otherwise; the response then sets the real state.
		new RequestBuilder()
		.setRequestId(REQUEST_FOLLOW)
		.setUrl(ApiUrls.followUrl).setListener(this)
		.addParam("userId", postInfo.teacherInfo.teacherId)
		.addParam("followStatus", postInfo.teacherInfo.followStatus?0:1)
		.send(this);
	}

	private void trimComments() {
		// Keeps rows 0 to commentOffset, which are the post rows. For a post with one text and one
		// lesson entry, commentOffset is 3+1+3 = 7, so 8 rows stay and every comment row after
		// them goes.
		loadMoreItem.reset(true);
		
		ArrayList<Long> items = commentAdapter.getItems(); 
		while (items.size() > commentOffset + 1) {
			items.remove((commentOffset + 1));
		}
	}

	private void showPhoto(String url) {
		// Each call creates a new PhotoView laid over the whole root; a tap or the back key
		// removes it through hidePhoto.
		photoView = new PhotoView(getActivity());
		ImageLoaderHelper.display(url, photoView, imageItem.imageOptions);
		photoView.setOnViewTapListener(this);
		photoView.setClickable(true);
		photoView.setBackgroundColor(Color.BLACK);
		LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		((RelativeLayout)rootView).addView(photoView, param);
	}
	
	private void showReplyPanel() {
		// The first call creates the panel and adds it to the root. Later calls flip its
		// visibility and call showInput.
		if (replyPanel == null) { //创建录音界面
			replyPanel = new VoiceReplyView(this, subscription);
			((RelativeLayout)rootView).addView(replyPanel);
		} else {
			replyPanel.setVisibility(replyPanel.getVisibility() == View.VISIBLE?View.GONE:View.VISIBLE);
			replyPanel.showInput();
		}
	}
	
	private void loadPostDetail() {
		if (postInfo != null) {
			showLoading(true);
			RequestBuilder builder = new RequestBuilder().setListener(this);
			builder.setRequestId(REQUEST_POST_DETAIL);
			builder.setUrl(ApiUrls.getPostDetailUrl);
			builder.addParam("postId", postInfo.id);
			// Sends the result of isWechatInstalled as 1 or 0.
			builder.addParam("isWechat", Analytics.isWechatInstalled(AppHolder.context)?1:0);
			builder.send(this);
		}
	}
	
	// 点赞
	private void likePost(int isLike) {
		if (!NetUtil.checkNet(getActivity())) {
			showToast(R.string.net_exception2);
			return;
		}
		new RequestBuilder()
		.setUrl(ApiUrls.setPostLikeUrl).setListener(this)
		.setRequestId(REQUEST_LIKE)
		.addParam("postId", postInfo.id)
		.addParam("like", isLike).send(this);
	}

	private void deleteComment() {
		// Works on selectedComment; nothing is sent when no comment has been chosen or the network
		// is down.
		if (selectedComment != null) {
			if (!NetUtil.checkNet(getActivity())) {
				showToast(R.string.net_exception2);
			} else {
				new RequestBuilder().setListener(this).setRequestId(REQUEST_DELETE_COMMENT)
				.setUrl(ApiUrls.delPostCommentUrl)
				.addParam("commentId", selectedComment.commentId)
				.send(this);
			}
		}
	}
	
	private void reportComment(int type) {
		if (popupMenu != null) {
			popupMenu.dismiss();
		}
		if (selectedComment != null) {
			if (!NetUtil.checkNet(getActivity())) {
				showToast(getResources().getString(R.string.net_exception2));
			} else {
				// reason is the 1 to 5 value from the report menu; tipoffertype is always 2 here.
				new RequestBuilder().setUrl(ApiUrls.tipOffUrl).setListener(this)
				.setRequestId(REQUEST_REPORT)
				.addParam("reason", type)
				.addParam("commentId", selectedComment.commentId)
				.addParam("tipoffertype", 2)
				.send(this);
			}
		}
	}
	
	private void sendReply(int type) {
		if (replyPanel != null && 
				postInfo != null) {
			if (!NetUtil.checkNet(getActivity())) {
				showToast(R.string.net_exception2);
			} else {
				showLoading(true);
				RequestBuilder builder = new RequestBuilder().setUrl(ApiUrls.postCommentUrl).setListener(this);
				builder.setRequestId(REQUEST_SEND_REPLY)
				.addParam("postId", postInfo.id)
				.addParam("revDetail", replyPanel.editText == null?"":replyPanel.editText.getText().toString());
				
				//语音
				if (replyPanel.recordSeconds != 0 && 
						replyPanel.audioFile != null && replyPanel.hasVoice) {
					builder.addParam("revTimeLength", replyPanel.recordSeconds)
					.addParam("voice", replyPanel.audioFile);
				}
				//图片
				if (replyPanel.hasPicture) {
					builder.addParam("img", replyPanel.imagePicker.photoFile);
				}
				
				// reviewedUid is sent only for a reply to a comment, so a reply to the post
				// carries no target user.
				if (type == EVENT_REPLY_REPLY && replyPanel.currentComment != null) {
					builder.addParam("reviewedUid", replyPanel.currentComment.reviewUid);
				}

				builder.addParam("_timestamp", TimeUtil.format(System.currentTimeMillis()));
				
				builder.send(this);
			}
		}
	}
	
	public void loadComments() {
		if (!NetUtil.checkNet(getActivity())) {
			showToast(R.string.net_exception2);
			pullList.onRefreshComplete();
		} else {
			// lastTime 0 asks for the first page. replyUserId, when the arguments gave one, is
			// added to every page request.
			setRefreshState(true, null);
			RequestBuilder builder = new RequestBuilder().setUrl(ApiUrls.getPostCommentListUrl).setListener(this);
			builder.setRequestId(REQUEST_COMMENTS)
			.addParam("postId", postInfo.id)
			.addParam("lastTime", String.valueOf(lastTime));
			
			if (!TextUtils.isEmpty(replyUserId)) {
				builder.addParam("replyUserId", replyUserId);
			}
			
			builder.send(this);
		}
	}

	@Override
	public boolean onResponse(String url, ResponseData result) {
		// Responses that arrive after the view is gone are ignored; the method always returns
		// false.
		if (rootView != null) {
			switch (result.requestId) {
			case REQUEST_POST_DETAIL: //帖子详情
				{
					// The server object replaces postInfo entirely; a null result shows the error
					// page and no comments are requested.
					postInfo = result.getObject(PostInfo.class, "res");
					shareContainer.setVisibility(View.VISIBLE);
					
					if (postInfo != null) {
						if (pageType != 1) { //pageType 为 1 时帖子在评论列表返回后再绑定
							hideLoading();
							bindPost(postInfo, true);
						}
						loadComments();
					} else {
						showNetError();
					}
				}
				break;
				
			case REQUEST_SEND_REPLY: //发布回复
				if (replyPanel != null && replyPanel.editText != null) {
					replyPanel.editText.setText("");
				}
				
				//清空图片
				if (replyPanel.hasPicture) {
					replyPanel.removePicture();
				}
				
				//清空语音
				if (replyPanel.recordSeconds != 0 && 
						replyPanel.audioFile != null && replyPanel.hasVoice) {
					replyPanel.hasVoice = false;
					replyPanel.recordSeconds = 0;
				}
				
				// Resetting the cursor makes the comments response clear and rebuild the list, so
				// the new reply appears on the first page.
				lastTime = 0;
				page = -1;
				loadComments();
				
				showToast("发布成功");
				hideLoading();
				break;
				
			case REQUEST_COMMENTS: //评论列表
				{
					if (pageType == 1) { //pageType 为 1 时此处才绑定帖子
						hideLoading();
						// refreshList is false here because the list is notified further down in
						// this same response.
						bindPost(postInfo, false);
					}
					
					PostCommentList list = result.getObject(PostCommentList.class, "res");
					if (list != null && list.commentList != null) {
							
							// Hot comments are replaced only by a non-empty list, so an empty hot
							// list in a later page keeps the earlier ones.
							if (list.hotCommentList != null && list.hotCommentList.size() > 0) {
								hotComments.clear();
								hotComments.addAll(list.hotCommentList);
							}
							
							ArrayList<PostCommentList.PostCommet> com = list.commentList;
							if (com != null && com.size() > 0) {
								// A page of fewer than 20 comments is taken as the last page.
								if (com.size() < 20) {
									hasMore = false;
								} 
								if (lastTime == 0) {
									comments.clear();
								}
								comments.addAll(com);
							} else {
								hasMore = false;
							}
							
							// With no comments at all, the sofa view is shown. pageType drops to
							// 0, so the later scroll to the comments never happens.
							if (comments.size() == 0) {
								pageType = 0;
								showSofa();
								hasMore = false;
								loadMoreHelper.setState(hasMore?1:0);
								commentAdapter.notifyDataSetChanged();
								setRefreshState(false, pullList);
							} else {
								hideSofa();
								ArrayList<PostCommentList.PostCommet> rows = com;
								// With 20 or fewer comments loaded, the whole comment section is
								// rebuilt from comments. Beyond that, only the new page is
								// appended: after 20, a page of 15 makes 35 and adds just those 15
								// rows.
								if (comments.size() <= 20) { //重新构建列表
									trimComments();
									refreshCommentList();
									rows = comments;
								}
								loadMoreHelper.setState(hasMore?1:2);
								loadMoreItem.addItems(commentAdapter.getItems(), rows, itemStyles.itemId(3), false);
								loadMoreItem.commit();
								commentAdapter.notifyDataSetChanged();
								// The server's lastTime becomes the cursor for the next page.
								lastTime = list.lastTime;
								setRefreshState(false, pullList);
								
								if (pageType == 1) { //滚动到评论处
									// Puts the list near the start of the comment section once, on
									// the first load with pageType 1.
									pullList.getRefreshableView().setSelection(commentOffset + 2);
									pageType = 0;
								}
							}
					}
				}
				break;
				
			case REQUEST_DELETE_COMMENT: //删除评论
				// Removes the deleted comment from both lists by the selected comment's id and
				// rebuilds the section; when no latest comments remain, it shows the sofa view and
				// sets loader state 0.
				trimComments();
				removeSelfComment(comments);
				removeSelfComment(hotComments);
				if (comments.size() < 1) { //显示沙发
					showSofa();
					loadMoreHelper.setState(0);
				} else {
					refreshCommentList();
					loadMoreItem.addItems(commentAdapter.getItems(), comments, itemStyles.itemId(3), false);
					loadMoreItem.commit();
				}
				
				commentAdapter.notifyDataSetChanged();
				
				showToast("删除成功");
				hideLoading();
				break;
				
			case REQUEST_LIKE: //点赞
				{
					// The server's count replaces the one shown optimistically by the like click.
					String likeNum = result.getString("res", "likeNumber");
					if (likeNum != null) {
						likeText.setText("赞 (" + likeNum +")");
					}
					hideLoading();
				}
				break;
				
			case REQUEST_REPORT: //举报
				showToast("举报成功");
				hideLoading();
				break;
			case REQUEST_FOLLOW:
				{
					hideLoading();
					// followStatus defaults to false when missing. The layout and the text get
					// opposite selected states, and the returned followData replaces the session
					// user's data before it is saved.
					boolean follow = result.getBoolean(false, "res", "followStatus");
					postInfo.teacherInfo.followStatus = follow;
					followLayout.setSelected(!follow);
					followText.setSelected(follow);
					followText.setText(  follow?"已关注":"关注" );
					UserBean.FollowData followData = result.getObject(UserBean.FollowData.class, "res", "followData");
					UserKeys.UserSession.getUser().followData=followData;
					UserKeys.UserSession.saveUser();
					hideLoading();
				}
				break;
			}
		}
		
		return false;
	}

	private void refreshCommentList() {
		// Appends, under the post rows, the hot section: a title, divider 4, the hot comments and
		// a wide band. Then it appends the latest-comments title and divider 4; callers append the
		// latest comment rows after this.
		ArrayList<Long> items = commentAdapter.getItems(); 
		if (hotComments.size() > 0) { 
			commentTitleItem.addTitle(items, "热门评论", "");
			items.add(itemStyles.itemId(4));
			// With more than five hot comments and no load-more yet, only the first five are
			// listed, followed by the load-more row; with 7 hot comments, that gives 5 rows plus
			// the footer.
			if (hotComments.size() > 5) { //显示加载更多或显示全部
				if (loadingMore) {
					loadMoreItem.addItems(commentAdapter.getItems(), hotComments, itemStyles.itemId(3), true);
				} else {
					loadMoreItem.addItems(commentAdapter.getItems(), new ArrayList<PostCommentList.PostCommet>(hotComments.subList(0, 5)), itemStyles.itemId(3), false);
					items.add(loadMoreFooter.itemId(0));
				}
			} else {
				loadMoreItem.addItems(commentAdapter.getItems(), hotComments, itemStyles.itemId(3), true);
			}
			items.add(itemStyles.itemId(0));
		}
		loadMoreItem.commit(); 

		if (comments.size() > 0) { //显示最新评论
			commentTitleItem.addTitle(commentAdapter.getItems(), "最新评论", "");
			items.add(itemStyles.itemId(4));
		}
		commentAdapter.notifyDataSetChanged();
	}

	/**
	 * Removes the last entry whose commentId matches selectedComment; an empty list or no match
	 * leaves it unchanged.
	 */
	public void removeSelfComment(ArrayList<PostCommentList.PostCommet> comments) {
		if (comments == null || comments.size() == 0) {
			return ;
		}
		int index = -1;
		for (int i = 0; i < comments.size(); i++) {
			if (comments.get(i).commentId.equals(selectedComment.commentId)) {
				index = i;
			}
		}
		if (index != -1) {
			comments.remove(index);
		}
	}

	@Override
	public void onRequestError(int requestID, int status, String msg,
			Throwable error) {
		if (rootView != null) {
			switch (requestID) {
			case REQUEST_POST_DETAIL: //帖子详情
				// A failed detail request shows the error page with its retry button.
				showNetError(); //显示网络异常页面
				break;
				
			case REQUEST_COMMENTS: //评论列表
				{
					// A failed comment request still binds a post that was waiting on pageType 1,
					// so the post shows without comments, and it makes the list visible.
					setRefreshState(false, pullList);
					hideLoading();
					if (pageType == 1 && postInfo != null) {
						bindPost(postInfo, true);
						pageType = 0;
					}
					if (pullList.getVisibility() != View.VISIBLE) {
						pullList.setVisibility(View.VISIBLE);
					}
				}
				break;
				
			case REQUEST_SEND_REPLY: //发布评论
				showToast("发表评论失败");
				hideLoading();
				break;
			case REQUEST_FOLLOW:
				hideLoading();
				showToast("关注失败");
				hideLoading();
				break;
				
			}
		}
	}
	
	private void bindPost(PostInfo post, boolean refreshList) { //绑定帖子
		// Fills the header, then clears the coordinator and rebuilds the post rows from scratch;
		// calling this drops any comment rows, which later comment responses rebuild.
		titleText.setText(post.title);
		timeFormatter.setRelativeTime(dateText, post.updateTime);
		if (post.tags != null && post.tags.size() > 0) {
			tagName = post.tags.get(0).name;
			tagText.setText("#"+tagName+"#");
		}
		
		likeText.setText("赞 (" + post.praiseNum + ")");
		if (post.likeStatus) {
			likeIcon.setImageResource(R.drawable.icon_praise_big_press);
		} else {
			likeIcon.setImageResource(R.drawable.icon_praise_big_normal);
		}
		
		Long grayStyle = itemStyles.itemId(0);
		Long thinGrayStyle = itemStyles.itemId(1);
		Long thickGrayStyle = itemStyles.itemId(2);
		commentAdapter.clear();
		ArrayList<Long> items = commentAdapter.getItems();
		
		// The first row is the teacher card when a teacher id exists, otherwise a wide band. The
		// follow button is hidden when the teacher is the current user.
		if (post.teacherInfo!=null && TextUtils.isEmpty(post.teacherInfo.teacherId)==false) {
			DisplayImageOptions options = ImageLoaderHelper.buildOptions(R.drawable.bg_nologin_person, R.drawable.bg_nologin_person, R.drawable.bg_nologin_person, 300);
			teacherNameText.setText(post.teacherInfo.teacherName);
			teacherAvatar.init(post.teacherInfo.teacherAvatar, options);
			teacherDescText.setText( TextUtils.isEmpty(post.teacherInfo.teacherProfile)?
					"暂无简介":post.teacherInfo.teacherProfile );
			if (post.teacherInfo.teacherId.equals(UserKeys.UserSession.getUserId())) { // 是自己的作品，隐藏关注按钮
				followLayout.setVisibility(View.GONE);
			}else {
				followLayout.setVisibility(View.VISIBLE);
				followLayout.setSelected( !post.teacherInfo.followStatus );
				followText.setSelected(  post.teacherInfo.followStatus );
				followText.setText(  post.teacherInfo.followStatus?"已关注":"关注" );
			}
			items.add(teacherItem.itemId(0));
		}else {
			items.add(grayStyle);
		}
		items.add(headItem.itemId(0));
		items.add(thinGrayStyle);
		
		// Starts at 3 for the first row, the header and the thin bar. Text, image and audio add 1
		// row each; lesson, open course and class lesson add 3 each, including their two dividers.
		// Types not listed add no row. With text, image and class_lesson, commentOffset ends at
		// 3+1+1+3 = 8.
		commentOffset = 3; // 列表头部的三项
		if (post.content != null) { //帖子内容
			for (int i = 0; i < post.content.size(); i++) {
				PostInfo.Content con = post.content.get(i);
				
				if ("text".equals(con.type)) {
					items.add(textItem.addItem(con.value));
					commentOffset++;
				} else if ("image".equals(con.type)) {
					commentOffset++;
					items.add(imageItem.addItem(con));
				} else if ("audio".equals(con.type)) {
					commentOffset++;
					items.add(audioItem.addItem(con));
				} else if ("lesson".equals(con.type)) {
					items.add(thinGrayStyle);
					items.add(lessonItem.addItem(con));
					items.add(thinGrayStyle);
					commentOffset += 3;
				} else if ("open_course".equals(con.type)) {
					//开放课程
					items.add(thickGrayStyle);
					items.add(openCourseItem.addItem(con));
					items.add(thickGrayStyle);
					commentOffset += 3;
				} else if ("class_lesson".equals(con.type)) {
					items.add(thickGrayStyle);
					items.add(classLessonItem.addItem(con));
					items.add(thickGrayStyle);
					commentOffset += 3;
				}
			}
		}

		// Commits the audio rows added above, then closes the post with a wide band at index
		// commentOffset.
		audioItem.commit();
		items.add(itemStyles.itemId(0));
		
		// Only the emptiness of the embedded comment list is used here, to choose between the sofa
		// view and no sofa.
		if (post.comment != null) {
			page = post.comment.page;
			if (post.comment.commentList.size() == 0) {
				showSofa();
			} else {
				hideSofa();
			}
		}
		
		if (refreshList) {
			commentAdapter.notifyDataSetChanged();
		}
	}
	
	private void showMenu(String userID, int layout) { //显示菜单
		View v = View.inflate(getActivity(), layout, null);
		// Only the comment menu passes a user id. For the user's own comment, only delete stays
		// visible; for other comments, delete is hidden.
		if (userID != null) {
			final RelativeLayout deleteLayout = (RelativeLayout) v.findViewById(R.id.mRldelete);
			final RelativeLayout rlReply = (RelativeLayout) v.findViewById(R.id.mRlReply);
			final RelativeLayout rlReport = (RelativeLayout) v.findViewById(R.id.mRlReport);
			if(userID.equals(UserKeys.UserSession.getUserId())){
				deleteLayout.setVisibility(View.VISIBLE);
				rlReply.setVisibility(View.GONE);
				rlReport.setVisibility(View.GONE);
			}else{
				deleteLayout.setVisibility(View.GONE);
			}
		}
		showPopup(v);
	}

	private void showPopup(View v) {	 //显示弹出菜单
		v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_yiyue));
		v.setOnClickListener(new DismissClickListener(this));
		
		if (popupMenu == null) {
			popupMenu = new PopupWindow(getActivity());
			popupMenu.setWidth(LayoutParams.MATCH_PARENT);
			popupMenu.setHeight(LayoutParams.MATCH_PARENT);
			// PopupWindow needs a background drawable for outside touches to dismiss it; the
			// window fills the screen and is anchored at the bottom of the list.
			popupMenu.setBackgroundDrawable(new BitmapDrawable());
			popupMenu.setFocusable(true);
			popupMenu.setOutsideTouchable(true);
		} 
		popupMenu.setContentView(v);
		popupMenu.showAtLocation(pullList, Gravity.BOTTOM, 0, 0);
		popupMenu.update();
	}

	@SuppressWarnings("incomplete-switch")
	@Override
	public void onEvent(int what, int status, Object obj) {
		super.onEvent(what, status, obj);
		
		switch (what) {
		case EVENT_REPLY_COMMENT:
			{ //回复评论
				PostCommentList.PostCommet comment = (PostCommentList.PostCommet) obj;
				if (comment != null) {
					showReplyPanel();
					replyPanel.setCommentInfo(comment);
					replyPanel.setReCommentType(EVENT_REPLY_REPLY);
				}
			}
			break;
			
		case EVENT_REPLY_REPLY:
			sendReply(EVENT_REPLY_REPLY);
			break;
			
		case EVENT_REPLY_POST:
			sendReply(EVENT_REPLY_POST);
			break;
			
		case 8512:
			{ //关注老师事件
				// The follow event's status 2 means followed; any other value means not followed.
				postInfo.teacherInfo.followStatus = status == 2;
				followLayout.setSelected(!postInfo.teacherInfo.followStatus);
				followText.setSelected(postInfo.teacherInfo.followStatus);
				followText.setText( postInfo.teacherInfo.followStatus?"已关注":"关注" );
			}
			break;
			
		case 8001:
			{
				boolean notify = false;
				// Status 2 or 3 marks an open course as appointed, and status 1 marks a class
				// lesson as bought, using the id in obj. The list is refreshed only when an
				// adapter reports a change.
				if (status == 2 || status == 3) {
					if (openCourseItem.markAppointed((String)obj)) {
						notify = true;
					} 
				} else if (status == 1) {
					if (classLessonItem.markBought((String)obj)) {
						notify = true;
					} 
				}
				if (notify) {
					commentAdapter.notifyDataSetChanged();
				}
			}
			break;
			
		case SMOOTH_SCROLL:
			pullList.getRefreshableView().smoothScrollBy(status, 0);
			break;
			
		case SMOOTH_SCROLL_WITH_DURATION:
			pullList.getRefreshableView().smoothScrollBy(status, 250);
			break;
			
		default:
			
			if (replyPanel != null) {
				replyPanel.onEvent(what, status, obj);
			}
			break;
		}
	}

	@Override
	public boolean onBackPressed() {
		
		// The reply panel closes first, then the full-screen photo; returning false leaves the
		// back key to the host.
		if (replyPanel != null && replyPanel.getVisibility() == View.VISIBLE) {
			replyPanel.close();
			return true;
		} else if (photoView != null) {
			hidePhoto();
			return true;
		}
		return false;
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Activity results go to the reply panel for its picture picking.
		if (replyPanel != null) {
			replyPanel.onPhotoResult(requestCode, resultCode, data);
		}
	}

	// 滚动到底部时加载更多评论
	@Override public void onLoadMore(int scrollState) {
		// States 1 and 2 request the next page while hasMore is true. The loader is set to 0 with
		// no comments, otherwise to 1 while more pages remain and 2 when none do.
		switch (scrollState) {
		case 0:
			break;

		case 1:
		case 2:
			if (hasMore) {
				loadComments();
			}
			if (comments.size() == 0) {
				loadMoreHelper.setState(0);
			} else {
				loadMoreHelper.setState(hasMore?1:2);
			}
			break;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Object item = parent.getItemAtPosition(position);
		if (item != null) {
			// Only comment rows react: the tapped comment becomes selectedComment for the reply,
			// delete and report actions, and the menu is chosen by its author id.
			if (item instanceof PostCommentList.PostCommet) {
				selectedComment = (PostCommentList.PostCommet) item;
				showMenu(selectedComment.reviewUid, R.layout.pop_topic_menu);
			}
		}
	}
	
	@Override
	public void onViewTap(View view, float x, float y) {
		hidePhoto();
	}
	
	private void hidePhoto() {
		if (photoView != null) {
			((RelativeLayout)rootView).removeView(photoView);
			photoView = null;
		}
	}
	
	private void showSofa() {
		// Inflated once and moved into the list footer. hideSofa drops the reference, so the next
		// call inflates a new view.
		if (sofaView == null) {
			sofaView = View.inflate(getActivity(), R.layout.item_sofa, null);
			LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			sofaView.setLayoutParams(param);
		} 
		
		ViewHelper.setParent(sofaView, footerContainer, null);
	}
	
	private void hideSofa() {
		if (sofaView != null) {
			ViewHelper.setParent(sofaView, null, null);
			sofaView = null;
		}
	}

	@Override
	public void onDestroy() {
		// Resets the reply panel only when it is still visible as the fragment is destroyed.
		if (replyPanel != null && replyPanel.getVisibility() == View.VISIBLE) {
			replyPanel.resetState();
		}
		super.onDestroy();
	}
}

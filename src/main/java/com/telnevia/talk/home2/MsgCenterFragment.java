/*
 * Builds a two-page message center: page 0 lists server messages backed by MsgCache, and page 1
 * holds a chat conversation list created only when the pager first instantiates it. At setup,
 * cached messages are shown and a fetch is sent with the first cached message's time as lastTime.
 * The same fetch runs on pull-down and whenever page 0 is selected. Each response is saved to the
 * cache, and the adapter is then reloaded from the whole cache. When nothing is shown, an
 * empty-state view appears instead. Tapping a message marks it read and opens a screen chosen by
 * its type. A popup menu marks all messages or chats read, and DismissClickListener or the cancel
 * button closes it.
 */
package com.telnevia.talk.home2;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.adapter.acc.MsgListAdapter;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.MsgBean;
import com.telnevia.talk.bean.lesson.PkResult;
import com.telnevia.talk.cache.store.MsgCache;
import com.telnevia.talk.core.ErrorCodes;
import com.telnevia.talk.home.PkResultFragment;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.post.PostDetailFragment;
import com.telnevia.talk.post.TopicAnswerFragment;
import com.telnevia.talk.rong.RongImManager;
import com.talk51.afast.view.RecycleImageView;
import com.talk51.afast.view.pulltorefresh.PullToRefreshBase;

import app.frame.ActivityHost.ActivityLauncher;
import app.frame.Analytics;
import app.frame.ClickGuard;
import app.frame.JsonUtils;

import io.rong.imkit.fragment.ConversationListFragment;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.widget.adapter.ConversationListAdapter;

import java.util.ArrayList;

public class MsgCenterFragment extends BaseTitleFragment implements
		AdapterView.OnItemClickListener, ParamKeys, RequestBuilder.RequestListener, RequestBuilder.RequestCallback,
		ApiCallback, PullToRefreshBase.OnRefreshListener2<ListView> {

	public final static int REQ_LOAD_MSG = 3100;
	/**
	 * onPullDownToRefresh posts this with a 500 ms delay instead of fetching when no messages
	 * exist.
	 */
	public final static int REQ_END_REFRESH = 3101;

	private MsgListAdapter msgAdapter;
	private ArrayList<MsgBean> msgList;
	/**
	 * Holds the msgTime of msgList's first entry and is sent as lastTime. It stays null if the
	 * cache was empty at setup.
	 */
	private String lastMsgTime;
	private MsgPagerAdapter pagerAdapter = new MsgPagerAdapter();
	private ClickGuard clickThrottle = new ClickGuard();

	private View[] indicatorViews = new View[2];
	private TextView[] tabTitles = new TextView[2];
	/**
	 * Index 0 is inflated in initPages; index 1 is a FrameLayout made lazily by the adapter. The
	 * adapter adds and removes these same views rather than creating new ones.
	 */
	private View[] pageViews = new View[2];

	private ViewPager viewPager;
	private ListView listView;
	private RelativeLayout emptyLayout;
	private LinearLayout emptyView;
	private View msgRedDot,chatRedDot;
	private ConversationListFragment chatFragment;
	
	private int currentPage;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Only the first call records the entry event and builds the pages; later calls return the
		// cached rootView.
		if (rootView == null) {
			Analytics.onEvent("tj_msg_center", "进入");
			rootView = inflater.inflate(R.layout.activity_acc_msg,null);
			setPageName("消息页面");
			setLeftIcon(R.drawable.icon_play_more);
			if (!RongImManager.isConnected()) {
				RongImManager.setLoggedIn(true);
			}
			findViews();
			initPages();
		}
		return rootView;
	}

	private void findViews() {
		tabTitles[0] = (TextView) findView(R.id.mTvMsg);
		tabTitles[1] = (TextView) findView(R.id.mTvChat);
		
		indicatorViews[0] = findView(R.id.mViewMsg);
		indicatorViews[1] = findView(R.id.mViewChat);
		
		viewPager = (ViewPager) findView(R.id.mVpMsg);
		
		chatRedDot = findView(R.id.mVRedChat);
		msgRedDot = findView(R.id.mVRedMsg);

	}
	
	/** 初始化消息列表页与分页 */
	private void initPages() {
		
		//消息界面
		pageViews[0] = View.inflate(rootView.getContext(),R.layout.page_msg, null);
        
        //区域初始化内容
        listView = (ListView) pageViews[0].findViewById(R.id.mListMsg);
        emptyLayout = (RelativeLayout) pageViews[0].findViewById(R.id.mRlRankNull);

		msgAdapter = new MsgListAdapter(getActivity());
		
		bindItemClick();
		
		bindAdapter();
		
		msgList = MsgCache.getAllMsgs();
		// Both branches fetch; they differ only in whether cached rows are shown first and
		// lastMsgTime is set from the first entry.
		if(msgList != null && msgList.size() != 0){
			msgAdapter.setMessages(msgList);
			lastMsgTime = msgList.get(0).msgTime;
			loadMessages();
		}else{
			loadMessages();
		}
		
		viewPager.setOnPageChangeListener(pagerAdapter);
		viewPager.setAdapter(pagerAdapter);

		viewPager.setCurrentItem(0);
		
	}

	/**
	 * The empty view is inflated and added once, filling the message page; later calls only make
	 * it visible. The cast requires page_msg's root to be a RelativeLayout.
	 */
	private void showEmptyView() {
		if(pageViews[0] != null){
			if (emptyView == null) {
				emptyView = (LinearLayout) View.inflate(getActivity(),
						R.layout.frag_null, null);
				TextView tvNull = (TextView) emptyView.findViewById(R.id.mTvNull);
				RecycleImageView ivNull = (RecycleImageView) emptyView
						.findViewById(R.id.mIvNull);
				tvNull.setText("你还没有收到消息");
				ivNull.init(R.drawable.bg_lesson_null, null);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				((RelativeLayout)pageViews[0]).addView(emptyView,lp);
			}
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshRedDots();
	}

	private void refreshRedDots() {
		msgRedDot.setVisibility(RongImManager.hasUnreadMessages(1) ? RelativeLayout.VISIBLE : RelativeLayout.INVISIBLE);
		chatRedDot.setVisibility(RongImManager.hasUnreadMessages(2) ? RelativeLayout.VISIBLE : RelativeLayout.INVISIBLE);
	}

	/**
	 * The result arrives in onResponse or onRequestError, and both hide the loading indicator
	 * shown here.
	 */
	protected void loadMessages() {
		showLoading(true);
		RequestBuilder request = new RequestBuilder().setListener(this);
		request.setUrl(ApiUrls.getMsgListUrl);
		request.addParam("lastTime", lastMsgTime);
		request.send((Object) this);
	}

	@Override
	public boolean onResponse(String url, ResponseData resp) {
		hideLoading();
		ArrayList<MsgBean> list = MsgCache.fillSubIds(resp
				.getList(MsgBean.class, "res", "msgList"));

		// New messages are saved, and the adapter is reloaded from the entire cache, not just the
		// new batch. A save failure is only logged, and the list is still made visible. With no
		// new messages and nothing loaded, the list is hidden for the empty view; otherwise the
		// current list stays.
		if (list != null && list.size() > 0) {
			log("成功获取消息 >>>");
			try {
				MsgCache.saveMsgs(list);
				msgList = MsgCache.getAllMsgs();
				msgAdapter.setMessages(msgList);
			} catch (Exception e) {
				log("插入数据库错误" + e.toString());
			}
			if (emptyView != null) {
				emptyView.setVisibility(View.GONE);
			}
			listView.setVisibility(View.VISIBLE);
		} else if (msgList == null || msgList.size() == 0) {
			listView.setVisibility(View.GONE);
			showEmptyView();
			log("没有新的消息 >>>");
		} else {
			log("没有新的消息 >>>");
		}
		return true;
	}

	@Override
	public void onRequestError(int what, int statusCode, String result,
			Throwable error) {
		hideLoading();
		// Only status codes that ErrorCodes treats as network errors produce a toast; other
		// failures just clear the loading state.
		if (ErrorCodes.isNetworkError(statusCode))
			showToast(ResponseData.errorMessage(statusCode, result,
					"获取消息失败，请检查您的网络状况"));
	}

	private void bindItemClick() {
		listView.setOnItemClickListener(this);
	}

	private void bindAdapter() {
		listView.setAdapter(msgAdapter);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// A refresh refetches from the first entry's time. With an empty list it posts
		// REQ_END_REFRESH instead of sending a request.
		if (msgList.size() > 0) {
			lastMsgTime = msgList.get(0).msgTime;
			loadMessages();
		} else {
			sendMessage(REQ_END_REFRESH, 0, null, 500);
		}
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		Analytics.onEvent("tj_msg_center", "点击单条消息");
		// The event is logged before the guard, so fast repeat taps are counted but not acted on.
		if (clickThrottle.isFastClick())
			return;

		Object obj = parent.getItemAtPosition(position);
		if (obj instanceof MsgBean) {
			MsgBean bean = (MsgBean) obj;
			log("更新消息状态: " + bean.msgId);
			// Only unread ("n") messages are written to the cache. Flipping the bean in memory
			// keeps the adapter's data in step without a reload.
			if ("n".equals(bean.msgStatus)) {
				MsgCache.markRead(bean.msgId);
				bean.msgStatus = "y";
			}

			// The dot is hidden on the tapped row directly, so no adapter refresh is needed.
			ImageView dotView = (ImageView) view.findViewById(R.id.mIvDot);
			dotView.setVisibility(View.GONE);

			// Each handled type parses msgExt into its own shape, and most open a screen only when
			// a key field is non-empty. Types not listed are only marked read.
			switch (bean.msgType) {
			case 4:
				PkResult result = JsonUtils
						.fromJson(bean.msgExt, PkResult.class);
				if (!TextUtils.isEmpty(result.pkId)) {
					new ActivityLauncher(this, new PkResultFragment())
							.put("pkid", result.pkId).put("type", 1).start();
					log("打开PK结果页面 >>> ");
				}
				break;
			case 5:
				MsgBean.AcResp resp = JsonUtils.fromJson(bean.msgExt, MsgBean.AcResp.class);
				if (!TextUtils.isEmpty(resp.h5Url)) {
					pushFragment(
							BaseWebFragment.newInstance(resp.title, resp.h5Url,
									5), 2);
					log("打开活动页面 >>> ");
				}
				break;
			case 3:
				String answerId = bean.subId;
				MsgBean.AnswerResp answer = JsonUtils.fromJson(bean.msgExt,
						MsgBean.AnswerResp.class);
				// The launch needs a non-empty subId, but the extras passed are answerId and title
				// parsed from msgExt.
				if (!TextUtils.isEmpty(answerId)) {
					new ActivityLauncher(this, new TopicAnswerFragment())
							.put("answerId", answer.answerId)
							.put("title", answer.title).start();
					log("打开话题回答消息的内容: " + bean.msgExt);
				}
				break;
			case 2:
				String feedId = bean.subId;
				if (!TextUtils.isEmpty(feedId)) {
					new ActivityLauncher(this, new FeedbackFragment())
							.put("feedId", feedId)
							.put("msgId", bean.msgId).start();
					log("打开反馈消息的内容: " + bean.msgExt);
				}
				break;
			case 6:
				MsgBean.PostAnswerResp answerResp = JsonUtils.fromJson(bean.msgExt,
						MsgBean.PostAnswerResp.class);
				// replyUserId is passed as userId and postId as data, with no emptiness check.
				new ActivityLauncher(this, new PostDetailFragment()).put(
						"userId", answerResp.replyUserId).put("data",
						answerResp.postId).start();
				log("打开帖子详情页面: " + bean.msgExt);
				break;
			}
		}
	}

	@Override
	public void onEvent(int what, int arg1, Object obj) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mTvLeft:
			close(true);
			Analytics.onEvent("tj_msg_center", "返回");
			break;
		case R.id.mTvRight:
			showPopup(R.layout.pop_msg_menu);
			break;
		case R.id.mLlMsg:
			viewPager.setCurrentItem(0);
			break;
		case R.id.mLlChat:
			viewPager.setCurrentItem(1);
			break;
		case R.id.mBtnCancel:
			popupWindow.dismiss();
			break;
		case R.id.mRlNotify:
			// The cache is marked read in one call, and every unread bean in memory is flipped so
			// the list redraws correctly without refetching.
			MsgCache.markAllRead();
			msgRedDot.setVisibility(View.GONE);
			for (MsgBean msg : msgList) {
				if ("n".equals(msg.msgStatus)) {
					msg.msgStatus = "y";
				}
			}
			msgAdapter.notifyDataSetChanged();
			popupWindow.dismiss();
			break;
		case R.id.mRlChat:
			chatRedDot.setVisibility(RelativeLayout.GONE);
			RongImManager.clearAllUnread();
			// chatFragment stays null until page 1 has been instantiated. In that case only the IM
			// unread state and the red dot are cleared.
			if(chatFragment!=null){
				ConversationListAdapter adapter = chatFragment.getAdapter();
				for(int i=0;i<adapter.getCount();i++){
					UIConversation item = adapter.getItem(i);
					if(item!=null){
						item.setUnReadMessageCount(0);
					}
				}
				adapter.notifyDataSetChanged();
			}
			popupWindow.dismiss();
			break;
		}
		// Every click, handled here or not, is passed on to the base class afterward.
		super.onClick(v);
	}

	/**
	 * Package-visible so DismissClickListener can close it. It is created on the first showPopup
	 * and reused, with its content replaced each time.
	 */
	PopupWindow popupWindow;

	private void showPopup(int res) {
		View pop = View.inflate(getActivity(), res, null);
		Animation animation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.fade_in_yiyue);
		pop.startAnimation(animation);
		pop.setOnClickListener(new DismissClickListener(this));

		// The window is full screen, focusable and outside-touchable. The empty BitmapDrawable
		// background is what lets outside touches dismiss it on older platform versions.
		if (popupWindow == null) {
			popupWindow = new PopupWindow(getActivity());
			popupWindow.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
			popupWindow.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
		}
		popupWindow.setContentView(pop);
		// update applies the configured size and flags to the window just shown at the bottom of
		// viewPager's window.
		popupWindow.showAtLocation(viewPager, Gravity.BOTTOM, 0, 0);
		popupWindow.update();
	}

	/**
	 * Serves exactly two pages whose keys are their own views, so isViewFromObject is an identity
	 * check.
	 */
	class MsgPagerAdapter extends PagerAdapter implements
			ViewPager.OnPageChangeListener {

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view is only detached and stays in pageViews, so re-instantiation reuses it and
			// the chat fragment is never added twice.
			container.removeView(pageViews[position]);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The chat container gets the id mTvHome so the child transaction can place the
			// conversation list in it. Because the commit runs later, the container is already
			// attached by the next lines. commitAllowingStateLoss lets the add proceed even after
			// state has been saved.
			if(position==1){
				if(pageViews[1] == null){
					pageViews[1] = new FrameLayout(getActivity());
					pageViews[1].setId(R.id.mTvHome);
					chatFragment = RongImManager.getConversationListFragment();
					getChildFragmentManager()
							.beginTransaction()
							.add(R.id.mTvHome,chatFragment).commitAllowingStateLoss();
				}
			}
			container.addView(pageViews[position]);
			return pageViews[position];
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Selecting page 0 always refetches messages. The chosen tab gets its indicator and
			// orange text (255,130,0), and the other tab is reset to black with its indicator
			// invisible.
			currentPage = position;
			if (position == 0) {
				loadMessages();
			}
			indicatorViews[position].setVisibility(View.VISIBLE);
			// With two pages, position == 0 ? 1 : 0 picks the other tab.
			indicatorViews[position == 0 ? 1 : 0]
					.setVisibility(View.INVISIBLE);
			tabTitles[position].setTextColor(Color.rgb(255, 130, 0));
			tabTitles[position == 0 ? 1 : 0].setTextColor(Color.rgb(0, 0, 0));
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}
}

/*
 * Main screen that hosts four pages in a ViewPager (learning home, live classes, English corner,
 * account), with tab views, a side drawer built on first use, and several delayed startup tasks.
 * onCreateView does the one-time setup: cache migration, pages and tabs, startup events, tab
 * choice from the arguments, and a delayed remote-alert check. Work is sequenced through
 * sendMessage/onEvent event codes. Network replies arrive in onResponse or onRequestError, keyed
 * by request id. onResume refreshes the message list on a throttle, updates the red dot and
 * applies any static pendingTab.
 */
package com.telnevia.talk.home2;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.dashe.tallkk.R;
import com.telnevia.talk.activity.SentenceAct;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.MsgBean;
import com.telnevia.talk.cache.store.MsgCache;
import com.telnevia.talk.cache.store.UserKeys;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.net.TimeUtil;
import com.telnevia.talk.openclass.ClassTypePagerFragment;
import com.telnevia.talk.post.TopicPageFragment;
import com.telnevia.talk.profile.AccountHomeFragment;
import com.telnevia.talk.profile.LearnTagFragment;
import com.telnevia.talk.rong.RongImManager;
import com.telnevia.talk.util.DialogHelper;
import com.telnevia.talk.util.LocationHelper;

import java.util.ArrayList;

import app.database.RemoteDb.RemoteMapStore;
import app.database.RemoteDb.RemoteValues;
import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.ClickGuard;

/**
 * 主界面,包含学习、直播课、英语角和我四个页面
 * */
public class HomeFragment extends ActivityHost implements DrawerLayout.DrawerListener, ParamKeys, RequestBuilder.RequestListener2, ApiCallback {
	
	static final String KEY_FRAGMENT_STATE = "android:support:fragments";// onCreate中移除,不恢复旧的子Fragment
	private static final String TRACK_HOME_PAGE = "tj_home";// 主界面统计事件
	/**
	 * Used as the request id of the message-list fetch in fetchMessages and onResponse.
	 */
	private static final int EVENT_UPDATE_PERSON_INFO = 1012;
	
	public static final int EVENT_INIT_TASKS = 1901;   // 显示首页弹窗
	public static final int EVENT_SHOW_ALERT = 1906;  // 提示对话框
	public static final int EVENT_CHECK_ALERT = 1907;  
	public static final int EVENT_LOAD_TASKS = 1908;   // 显示浮层
	public static final int EVENT_SWITCH_TAB = 1910;   // 切换tab
	private static final int EVENT_REFRESH_MESSAGES = 1902; // 刷新消息
	
	
	private static final int EVENT_LOCATION_READY = 1905;
	public static final int EVENT_LOCATION_UPLOAD = 1904;

	public static final int EVENT_BASE = 1900;
	private static final String KEY_MSG_CACHE = "home_msg";
	public static final String KEY_SELECT_TAB = "select_tab";   // 参数中要选中的tab

	public static final int TAB_HOME = 0;
	public static final int TAB_CLASS = 1;
	public static final int TAB_TOPIC = 2;
	public static final int TAB_ACCOUNT = 3;
	public static final int TAB_EXTRA_4 = 4;
	public static final int TAB_EXTRA_5 = 5;
	public static final int TAB_EXTRA_6 = 6;
	public static final int TAB_EXTRA_7 = 7;
	/**
	 * Tab views indexed like pageFragments: 0 learning, 1 class, 2 topic, 3 account.
	 */
	private View[] tabViews = new View[4];
	
	/**
	 * Static, so other screens can set it before this fragment resumes. -1 means no switch is
	 * pending, and applyPendingTab resets it to -1 after posting.
	 */
	public static int pendingTab = -1; // onResume时要切换到的tab
	
	private ViewPager viewPager;
	private HomePagerAdapter pagerAdapter;
	private ClickGuard clickGuard = new ClickGuard();
	private LocationHelper locationHelper;
	private ActivityHost[] pageFragments = new ActivityHost[4];
	private View redDotView;
	private long lastBackPressTime;
	private DrawerLayout drawerLayout;
	private SplashFragment drawerMenu;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState!=null)
			savedInstanceState.remove(KEY_FRAGMENT_STATE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Setup runs once per fragment instance; a recreated view request reuses rootView without
		// re-registering events or rebuilding pages.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.activity_main, null);
			setPageName("主界面(Home)");
			registerEvent(EVENT_SWITCH_TAB);
			registerEvent(EVENT_LOAD_TASKS);
			drawerLayout = (DrawerLayout) findView(R.id.mDLayout);
			migrateDatabase();
			initViews();
			initData();
			selectTabFromArgs(getArguments());
			// The remote alert check is posted with a delay of 3000, so it runs after the startup
			// dialogs from EVENT_INIT_TASKS have been queued.
			sendMessage(EVENT_CHECK_ALERT, 0, null, 3000);
			
			RongImManager.saveMessageSettings();
			RongImManager.setLoggedIn(true);

			openSentenceIfNeeded();
		}
		return rootView;
	}
	
	/**
	 * Shows the remote alert only when both title and content are non-empty. It then clears the
	 * alertinfo map so the same alert is not shown again, and returns whether a dialog was shown.
	 */
	private boolean showAlertIfNeeded() {
		boolean res = false;
		if (rootView != null) {
			final Context context = rootView.getContext();
			final String title = RemoteValues.getString("alertinfo", "title");
			final String content = RemoteValues.getString("alertinfo", "content");
			if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(content)) {
				showDialog(EVENT_SHOW_ALERT, DialogHelper.createDialogWithListener(context, title, "我知道了", "", content, 0, new AlertOkListener(this)), false, R.style.SpecialDialog);
				RemoteMapStore.clearMap("alertinfo");
				res = true;
			}
		}
		return res;
	}
	

	
	private void initViews() {
		
		// Page order must match tabViews, the TAB_ constants and the onClick cases, because
		// ViewPager positions index this array directly.
		pageFragments[0] = new HomeFragment2();
		pageFragments[1] = new ClassTypePagerFragment();
		pageFragments[2] = new TopicPageFragment();
		pageFragments[3] = new AccountHomeFragment();
		
		viewPager = (ViewPager) findView(R.id.mVpHome);
		tabViews[0] = findView(R.id.mTvHome);
		tabViews[1] = findView(R.id.mTvClass);
		tabViews[2] = findView(R.id.mTvTopic);
		tabViews[3] = findView(R.id.mTvPersonalCenter);
		redDotView = findView(R.id.mVRed);
		FragmentManager fm = getChildFragmentManager();
		// The adapter marks tab 0 selected on construction and then keeps the tab selection in
		// step with page changes.
		pagerAdapter = new HomePagerAdapter(fm, pageFragments,tabViews);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(pagerAdapter);
		bindClicks();
		drawerLayout.setDrawerListener(this);
	}

	public void initData() {
		// Drops any tab switch or float-layer event still queued, so those cannot run before the
		// init tasks posted next.
		removeMessage(EVENT_SWITCH_TAB);
		removeMessage(EVENT_LOAD_TASKS);
		
		sendMessage(EVENT_INIT_TASKS, 0, null, 0);
		// 定位完成后上传当前位置
		locationHelper = new LocationHelper(this, EVENT_LOCATION_READY);
		locationHelper.start();
	}

	private void sendLocation(){
		if(locationHelper != null){
			// Sends the coordinates captured by locationHelper. This runs from
			// EVENT_LOCATION_READY, so the helper has a fix by then.
			log("mLocation.getLatitude() >>>"+locationHelper.getLatitude()+"  mLocation.getLongitude()"+locationHelper.getLongitude());
			new RequestBuilder().setRequestId(EVENT_LOCATION_UPLOAD).setListener(this).setUrl(ApiUrls.updateLocationUrl)
			.addParam("lat", locationHelper.getLatitude()).addParam("lon", locationHelper.getLongitude()).send(this);
		}
	}
	/**
	 * 检测参数中是否指定了要显示的tab,有则发送EVENT_SWITCH_TAB
	 * */
	public void selectTabFromArgs(Bundle args) {
		// The tab code is passed as ret of EVENT_SWITCH_TAB and remapped in onEvent. It is not a
		// page index: for example, select_tab=2 opens page 3 (account).
		if (args != null) {
			int w = args.getInt(KEY_SELECT_TAB, -1);
			if (w > -1) {
				sendMessage(EVENT_SWITCH_TAB, w, null, 20);
			}
		}
	}

	private void migrateDatabase() {
		// When the stored version differs from 11 or is absent, Integer.equals returns false. The
		// version is then written and both the lesson and message caches are cleared, so stale
		// data is fetched again.
		final int curVer = 11; // 目前软件需要的数据库版本号
		if (!Integer.valueOf(curVer).equals(RemoteValues.getInteger("checkdb", "ver"))) {
			RemoteValues.putInt("checkdb", "ver", curVer);
			RemoteMapStore.clearMap("home_lesson");
			RemoteMapStore.clearMap(KEY_MSG_CACHE);
		}
	}

	@Override
	public void onClick(View view) {
		// Clicks arriving too soon after the previous one are dropped, to avoid double tab
		// switches.
		if (clickGuard.isFastClick())
			return;
		
		switch (view.getId()) {
			case R.id.mTvHome:
				Analytics.onEvent(TRACK_HOME_PAGE, "学习");
				Analytics.onEvent(TRACK_HOME_PAGE, "进入");
				 
				viewPager.setCurrentItem(0);
				break;
			case R.id.mTvClass:
				Analytics.onEvent(TRACK_HOME_PAGE, "直播课");
				Analytics.onEvent("tj_openclass", "进入");
				
				viewPager.setCurrentItem(1);
				
				break;
			case R.id.mTvTopic:
				Analytics.onEvent(TRACK_HOME_PAGE, "英语角");
				Analytics.onEvent("tj_topic_home", "进入");
				viewPager.setCurrentItem(2);

				break;
			// The account tab is bound by the mRlPersonalCenter container id, not the
			// mTvPersonalCenter view kept in tabViews.
			case R.id.mRlPersonalCenter:// 点"我"
				Analytics.onEvent(TRACK_HOME_PAGE, "我");
				Analytics.onEvent("tj_acc_home", "进入");
				viewPager.setCurrentItem(3);
				
				break;
			default:
				// 其余点击交给当前页面处理
				if(pagerAdapter.currentPosition> -1 && pagerAdapter.currentPosition < pagerAdapter.getCount()){
					ActivityHost f = pageFragments[pagerAdapter.currentPosition];
					f.onClick(view);
				}
				break;
		}
	}

	/**
	 * Consumes pendingTab once: the switch is posted immediately and the field is reset, so the
	 * next resume does not repeat it.
	 */
	private void applyPendingTab(){
		if(pendingTab!=-1){
			sendMessage(EVENT_SWITCH_TAB, pendingTab, null, 0);
			pendingTab = -1;
		}
	}
	
	@Override
	public boolean onResponse(String tag, ResponseData data) {
		switch (data.requestId) {
			case EVENT_UPDATE_PERSON_INFO:{
				// lastok and the saved messages are updated only for a non-empty list. After an
				// empty reply, the next fetch is allowed once 300 has passed since lastreq,
				// instead of waiting 3600 after a success.
				ArrayList<MsgBean> list = MsgCache.fillSubIds(data.getList(MsgBean.class, "res", "msgList"));
				if(list !=null && list.size()>0){
					// Writes to the same home_msg map (KEY_MSG_CACHE) that fetchMessages reads
					// lastok from.
					RemoteValues.putInt("home_msg", "lastok", TimeUtil.currentTime());
					MsgCache.saveMsgs(list);
					updateRedDot();
				}
			}
				break;
			case EVENT_LOCATION_UPLOAD:
				// Once the upload has been answered, the location helper is released and cleared,
				// so later location events find it null.
				if(locationHelper != null){
					locationHelper.destroy();
					locationHelper = null;
				}
				break;
			default:
				break;
		}
		return true;
	}

	@Override
	public void onRequestError(int reqType, int ret, String message, Throwable t) {
		switch (reqType) {
			case EVENT_LOCATION_UPLOAD:
				// A failed upload also releases the helper, so the location is not retried in this
				// session.
				if(locationHelper != null){
					locationHelper.destroy();
					locationHelper = null;
				}
			default:
				break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Message fetching needs a logged-in session. onLoginChanged triggers it again after
		// login.
		if(UserKeys.UserSession.isLogged())
			fetchMessages();
		
		processPendingTask();
		Analytics.onEvent("tj_pv_home_enter", "首页进入");
		
		
		updateRedDot();
		applyPendingTab();
	}
	
	@Override
	public void onDestroy() {
		if(locationHelper != null){
			locationHelper.destroy();
			locationHelper = null;
		}
		super.onDestroy();
	}
	
	private void updateRedDot() {
		// INVISIBLE rather than GONE keeps the tab layout from shifting when the dot toggles.
		if(RongImManager.hasUnreadMessages(TAB_ACCOUNT)){
			redDotView.setVisibility(View.VISIBLE);
		}else{
			redDotView.setVisibility(View.INVISIBLE);
		}
	}

	private void processPendingTask(){
		// Pushes an achievement share page when a saved share configuration exists. The factory
		// returns null otherwise.
		AchieveShareFragment f = AchieveShareFragment.createFromSavedConfig();
		if(f!=null)
			pushFragment(f, 3);
	}
	
	private void fetchMessages(){
		RemoteMapStore store = new RemoteMapStore(KEY_MSG_CACHE);
		int lastTime = store.getInt("lastreq");
		int now = TimeUtil.currentTime();
		// 距上次请求至少5分钟,且距上次成功至少1小时
		if(now >= lastTime + 300 && now >= store.getInt("lastok")+3600){
			// lastreq is committed before the request is sent, so calls from onResume and login in
			// quick succession are throttled even while the first request is still in flight.
			store.putInt("lastreq", now);
			store.commit(false);
			String lastModified = MsgCache.getLatestMsgTime(); // fetch之前看数据库里最近的消息时间
			new RequestBuilder().setRequestId(EVENT_UPDATE_PERSON_INFO).setListener(this).addParam("lastTime", lastModified)
			.setUrl(ApiUrls.getMsgListUrl).send(this);
		}
	}

	@Override
	public boolean onBackPressed() {
		long current = System.currentTimeMillis();
		// 2秒内再按一次才退出
		if(lastBackPressTime==0 || current-lastBackPressTime >2000){
			lastBackPressTime = current;
			Toast.makeText(getActivity(), R.string.string_exit, Toast.LENGTH_SHORT).show();
			return true;
		}
		else if(current-lastBackPressTime<2000){
			
		}
		return false;
	}

	
	@Override
	public void onEvent(int type, int ret, Object msg) {
		switch (type) {
			case EVENT_INIT_TASKS:
				// Shows the home dialogs, then may open the learn-tag page when learnTags is set
				// but learnTagStatus is empty.
				HomeDialogFragment.showHomeDialogs(this);
				// a learner who hasn't picked her learning tags yet picks them first
				UserKeys.UserExtraState extra = UserKeys.UserSession.getExtra(false);
				if (extra.learnTags != null && TextUtils.isEmpty(extra.learnTagStatus))
					new ActivityLauncher(this, new LearnTagFragment()).start();
				break;
			case EVENT_LOAD_TASKS:
				HomeDialogFragment.showFloatLayer(this);
				break;
			case EVENT_SWITCH_TAB: {
				if (viewPager != null) {
					// Maps external tab codes to pages: 0→0, 1→2, 2→3, 3→1. Codes 5, 7 and any
					// others are ignored.
					switch (ret) {
						case 0:
							viewPager.setCurrentItem(0);
							break;
						case 2:
							viewPager.setCurrentItem(3);
							break;
						case 1:
							viewPager.setCurrentItem(2);
							break;
						case 3:
							viewPager.setCurrentItem(1);
							break;
						case 4:
						case 6:
							// 切到首页并交给首页处理
							viewPager.setCurrentItem(0);
							// For codes 4 and 6 the same event, with its ret and msg, is re-posted
							// to the home page after a delay of 20 so that page can act on it.
							pageFragments[0].sendMessage(type, ret, msg, 20);
							break;
						default:
							break;
					}
				}
			}
				break;
			case EVENT_REFRESH_MESSAGES:
				fetchMessages();
				break;
				
			case EVENT_LOCATION_READY:
				sendLocation();
				break;
			
			case EVENT_CHECK_ALERT:
				// The return value is ignored; with no alert data, nothing happens.
				showAlertIfNeeded();
				break;
			
			default:
				break;
		}
	}

	public void onLoginChanged(boolean isLoggedIn) {
		log("onLogin:" + isLoggedIn);
		if(isLoggedIn)	{
			fetchMessages();
			
		}
		
	}
	
	
	@Override
	public void onDrawerClosed(View arg0) {

	}

	@Override
	public void onDrawerOpened(View arg0) {

	}

	@Override
	public void onDrawerSlide(View view, float arg1) {
		// The drawer content is built on the first slide only; drawerMenu being non-null marks it
		// as done.
		if

		(drawerMenu == null) {
			// 首次滑动时创建抽屉内容
			FrameLayout menuView = (FrameLayout) view;
			ViewGroup.LayoutParams params = menuView.getLayoutParams();
			// Sizes the drawer to the parent's measured width so it covers the whole screen.
			params.width = ((ViewGroup) view.getParent()).getMeasuredWidth();
			menuView.setLayoutParams(params);
			drawerMenu = new SplashFragment();
			Bundle args = new Bundle();
			args.putInt("type", 1);
			drawerMenu.setArguments(args);
			// The SplashFragment's view is created by calling onCreateView directly and added to
			// the drawer frame, without a fragment transaction. Type 1 is passed through its
			// arguments.
			menuView.addView(drawerMenu.onCreateView(LayoutInflater.from(view.getContext()), menuView, null));
		}
	}

	@Override
	public void onDrawerStateChanged(int arg0) {

	}

	/** The tabs' clicks go to onClick. */
	private void bindClicks() {
		// These four ids match the explicit cases in onClick; other ids reach onClick only if
		// bound elsewhere, and then go to the current page.
		for (int id : new int[] { R.id.mTvHome, R.id.mTvClass, R.id.mTvTopic, R.id.mRlPersonalCenter })
			bindClick(id, this);
	}

	private void openSentenceIfNeeded(){
		// When the session extra carries a sentence, SentenceAct is started with request code
		// 8200.
		if(UserKeys.UserSession.getExtra(false).sentence != null){
			new ActivityLauncher(rootView.getContext(), SentenceAct.class, 8200).start();
		}
	}
}

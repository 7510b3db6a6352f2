/*
 * Shows the account settings page and reacts to its rows. onCreateView builds the view only once,
 * then finds the views, attaches listeners and fills in the version, questionnaire, voice and
 * phone state; onResume refreshes the dictionary dot each time. onClick sends each row by id,
 * after a click guard has dropped rapid repeats. The voice-public switch changes first and then
 * sends a request; onRequestError undoes the change and onResponse saves it to the session. The
 * clear-cache and version popups share one PopupWindow field, which ClearCacheListener also
 * closes.
 */
package com.telnevia.talk.home2;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.activity.HomeAct;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.AppConfig;
import com.telnevia.talk.bean.CnDic;
import com.telnevia.talk.bean.acc.UserBean;
import com.telnevia.talk.cache.store.SentenceCache;
import com.telnevia.talk.cache.store.UserKeys;
import com.telnevia.talk.core.AppCore;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.listen.DownloadManager;
import com.telnevia.talk.listen.ListenManager;
import com.telnevia.talk.listen.ListenReceiver;
import com.telnevia.talk.openclass.BindMobileFragment;
import com.telnevia.talk.service.PushConstants;
import com.telnevia.talk.target.LearnTargetFragment;
import com.telnevia.talk.util.ToastHelper;
import app.database.LocalDb.LocalMapStore;
import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.ClickGuard;
import app.frame.Closeables;
import com.talk51.afast.utils.DataCleanUtil;
import com.talk51.afast.utils.NetUtil;

import java.util.ArrayList;

/**
 * 账号设置
 */
public class SettingFragment extends BaseTitleFragment implements RequestBuilder.RequestListener2, PushConstants {

	private RelativeLayout versionLayout;
	private RelativeLayout questionnaireLayout; // 问卷调查
	private RelativeLayout clearLayout;
	private RelativeLayout debugLayout;
	
	/** 新版本提示信息*/
	private ImageView newVersionImage;
	private TextView newVersionText;
	private TextView questionnaireNameText;
	private TextView versionText;
	private ImageView dotImage;
	private RelativeLayout msgCenterLayout;
	private ImageView msgButtonImage;
	private TextView phoneText;
	
	private String questionnaireUrl;
	
	PopupWindow popupWindow;
	Context context ;
	private Boolean hasNewVersion = false;	// 是否有新版本
	private ArrayList<CnDic.DictBean> dictList;

	private ClickGuard clickLimiter = new ClickGuard();
	private static final String STATS_KEY = "tj_settings";
	public static final int REQUEST_SETTINGS = 4000;
	public static final int REQUEST_VOICE_STATUS = 4001;

    private boolean voiceOpen = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView is built only on the first call. Later calls return the same view, so this
		// setup and the "进入" event run once per fragment instance.
		if(rootView == null) {
			// 首次进入 统计
			Analytics.onEvent(STATS_KEY, "进入");
			
			rootView = inflater.inflate(R.layout.activity_acc_setting, null);
			
			// 设置标题
			setLeftText("设置页面");
			setTitles("返回", "设置", null);
			
			// Kept for the popups, toasts, notification cancelling and navigation below. It is
			// only set on this first pass.
			context = getActivity();
			
			// Must run before setClickListeners and the init calls below, because they use the
			// views found here.
			initViews();
			// 设置按钮监听器
			setClickListeners();
			versionText.setText("检查新版本");
			checkNewVersion();
			initQuestionnaire();
            initUserInfo();
		}
	
		return rootView ;
	}

    private void initUserInfo(){
        UserBean user = UserKeys.UserSession.getUser();
        // A voiceStatus of 0 means public and any other value means private. For example,
        // voiceStatus 1 gives voiceOpen false, and the switch thumb is drawn on the left.
        voiceOpen = user.voiceStatus==0;
        updateVoiceSwitch();
        updateBindPhone(user.mobile);
    }

    private void updateBindPhone(String phone){
        // A null or empty number hides the phone text and shows the arrow and dot that invite
        // binding. A bound number is shown, and both arrow and dot are hidden.
        if (TextUtils.isEmpty(phone)) {
            phoneText.setVisibility(View.GONE);
            Closeables.ViewHelper.setVisibility(rootView, R.id.mIvArrowBind, View.VISIBLE);
            Closeables.ViewHelper.setVisibility(rootView, R.id.mIvDotBindPhone, View.VISIBLE);
        }else{
            phoneText.setVisibility(View.VISIBLE);
            phoneText.setText(phone);
            Closeables.ViewHelper.setVisibility(rootView, R.id.mIvArrowBind, View.GONE);
            Closeables.ViewHelper.setVisibility(rootView, R.id.mIvDotBindPhone, View.GONE);
        }
    }

	private void initViews() {
		// 版本
		versionLayout = (RelativeLayout) findView(R.id.rl_version);
		// 问卷调查
		questionnaireLayout = (RelativeLayout) findView(R.id.mRlQuestionnaire);
		// 清除本地存储空间
		clearLayout = (RelativeLayout) findView(R.id.rl_clear);

		versionText = (TextView) findView(R.id.tv_version);
		questionnaireNameText = (TextView)findView(R.id.mTvQnName);

		// debugLayout is only looked up in debug mode and stays null otherwise, so
		// setClickListeners repeats the same check before using it.
		if (AppConfig.debugMode) {
			debugLayout = (RelativeLayout) findView(R.id.mRlDeBug);
			debugLayout.setVisibility(View.VISIBLE);
		}
		dotImage = (ImageView) findView(R.id.mIvDot);
		newVersionImage = (ImageView) findView(R.id.img_acc_setting_newversion);
		newVersionText = (TextView) findView(R.id.txt_acc_setting_newversion);
		msgCenterLayout = (RelativeLayout) findView(R.id.RlMsgCenter);
		// The switch thumb is looked up inside the message-center row; updateVoiceSwitch moves it
		// between the left and right edges.
		msgButtonImage = (ImageView) msgCenterLayout.findViewById(R.id.IvButton);
		phoneText = (TextView)findView(R.id.mTvPhone);
	}

	/**
	 * Only the version row, the clear row and, in debug mode, the debug row are registered here.
	 * The fragment itself is the listener, so these clicks arrive in onClick.
	 */
	public void setClickListeners() {
		versionLayout.setOnClickListener(this);
		clearLayout.setOnClickListener(this);
		if (AppConfig.debugMode) {
			debugLayout.setOnClickListener(this);
		}
	}

	/**
	 * 初始化问卷调查
	 */
	private void initQuestionnaire() {
		LocalMapStore qs = new LocalMapStore("questionnaire");
		String title = qs.getString("title");
		String url = qs.getString("url");
		// The row appears only when both the stored title and the URL are non-empty. Otherwise it
		// is hidden and questionnaireUrl keeps its earlier value, which is null on first creation.
		if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(url)) {
			questionnaireLayout.setVisibility(View.VISIBLE);
			questionnaireNameText.setText(title);
			questionnaireUrl = url;
		} else {
			questionnaireLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onResume() {
		// Runs on every resume, not only at creation, so the dictionary dot is recomputed when the
		// user comes back from another page.
		loadDictData();
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// Repeated fast clicks are dropped before any branch runs, including the popup's cancel
		// button.
		if(clickLimiter.isFastClick())
			return;
		
		switch (v.getId()) {
		case R.id.left:// 返回
			close(true);
			Analytics.onEvent(STATS_KEY, "返回");
			break;
		case R.id.rl_clear:// 清除缓存
			showClearCachePopup();
			Analytics.onEvent(STATS_KEY, "清除本地存储空间");
			break;
		case R.id.rl_version:// 点击版本更新
			// With no new version, a click on the row does nothing. With one, the popup opens only
			// if the network check passes; otherwise a network error toast is shown.
			if (hasNewVersion) {
				if (NetUtil.checkNet(context)) {
					showVersionUpdatePopup();
				} else showToast(R.string.net_exception);
			}
			break;
		case R.id.mRlAboutus:
			pushFragment(new AboutUsFragment(), 2);
			Analytics.onEvent(STATS_KEY, "关于我们");
			break;
		case R.id.mRlBindPhone:
			Analytics.onEvent(STATS_KEY, "绑定手机号");
			// Registers for event 8701 before opening the binding page, so onEvent can refresh the
			// phone row afterwards. An already bound number only gives a toast.
			if (TextUtils.isEmpty(UserKeys.UserSession.getUser().mobile)) {
				registerEvent(8701);//监听绑定结果
				new ActivityHost.ActivityLauncher(this, new BindMobileFragment()).put("key_view_type",
						0).start();
			}else{
				showToast("手机号已绑定");
			}
			break;
		case R.id.mRlChangeTarget:
			new ActivityHost.ActivityLauncher(this, new LearnTargetFragment()).put("targetId", 0).start();
			Analytics.onEvent(STATS_KEY, "修改学习目标");
			break;
		case R.id.mRlMsgNotify:
			pushFragment(new NotifySettingsFragment(), 2);
			Analytics.onEvent(STATS_KEY, "消息通知");
			break;
		case R.id.mRlDic:
			pushFragment(new OfflineDictFragment(), 2);
			Analytics.onEvent(STATS_KEY, "离线词典");
			break;
		case R.id.mRlQuestionnaire:// 问卷调查
			if (!TextUtils.isEmpty(questionnaireUrl)) {
				log("调查问卷页面地址 >>> " + questionnaireUrl);
				pushFragment(BaseWebFragment.newInstance("调查问卷", questionnaireUrl, 0), 2);
				Analytics.onEvent(STATS_KEY, "问卷调查");
			}
			break;
		case R.id.mRlHelp:
			HelpFragment.startHelp(this);
			Analytics.onEvent(STATS_KEY, "帮助");
			break;
		case R.id.mRlDeBug:
			pushFragment(new DebugFragment(), 2);
			break;
		case R.id.btn_exit: // 点击退出
			// Logout cancels notifications and hands off to SettingsStateCallback, then sends
			// command 0 to the listen receiver and stops listen playback.
			exitAccount();
			ListenReceiver.sendCommand(getActivity(), 0);
			ListenManager.getInstance().stopAndNotify(false, true);
			Analytics.onEvent(STATS_KEY, "退出当前账号");
			break;
		case R.id.RlMsgCenter://录音是否公开
			// The switch is flipped and redrawn before the server answers. The request result
			// later either reverts the flip or saves it.
			voiceOpen = !voiceOpen;
			updateVoiceSwitch();
			setVoiceStatus();
			Analytics.onEvent(STATS_KEY, "录音是否公开");
			break;
		case R.id.btn_version_cancel:
			// The cancel button in both popups is wired to this fragment, so it closes the shared
			// window here.
			if (popupWindow.isShowing()) popupWindow.dismiss();
			break;
		default:
			// Any id not listed above goes to the base fragment's handler.
			super.onClick(v);
			break;
		}
	
	}
	
	@Override
	public void onEvent(int key, int wp, Object value) {
		switch (key) {
			// The same key that was registered before the binding page opened. The phone is read
			// again from the session rather than from the event value.
			case 8701:
				// 修改成功 
				updateBindPhone(UserKeys.UserSession.getUser().mobile);
				break;
		}
		// The base class still gets every event, including 8701.
		super.onEvent(key, wp, value);
	}

    private void setVoiceStatus(){
        showLoading(true);
        RequestBuilder builder = new RequestBuilder().setListener(this).setRequestId(REQUEST_VOICE_STATUS);
        builder.setUrl(ApiUrls.alterUserExtInfoUrl);
        // The server value is the inverse of the flag, 0 for public and 1 for private, which
        // matches the mapping in initUserInfo.
        builder.addParam("voiceStatus",voiceOpen ? 0 : 1);
        // The reply arrives in onResponse or onRequestError under REQUEST_VOICE_STATUS.
        builder.send(this);
    }
	
	/**
	 * 加载字典数据
	 */
	private void loadDictData() {
		dictList = CnDic.loadDic();
		// The download status is corrected on the loaded list before the time stamps are compared.
		CnDic.fixDownloadStatus(dictList);
	
		for (int i = 0; i < dictList.size(); i++) {
			CnDic.DictBean bean = dictList.get(i);
			// The dot shows as soon as any dictionary's localTime differs from its update_time,
			// and the loop stops there. For example, with three entries where only the second
			// differs, the dot turns visible after two checks. An empty list leaves the dot
			// hidden.
			if (bean.localTime != bean.update_time) {
				dotImage.setVisibility(View.VISIBLE);
				return;
			}
		}
	    
	    dotImage.setVisibility(View.GONE);
	}
	
	/**
	 * 弹出清除缓存
	 */
	private void showClearCachePopup() {
		View view = View.inflate(context,
				R.layout.pop_version_updata_menu, null);
		RelativeLayout updataCacheRl = (RelativeLayout) view.findViewById(R.id.rl_version_updata);
	
		Button btnCancel = (Button) view.findViewById(R.id.btn_version_cancel);
		TextView updateTv = (TextView) view.findViewById(R.id.txt_version_update);
		updateTv.setText("清除缓存");
		// ClearCacheListener runs clearCache and then dismisses popupWindow. The field is assigned
		// below, before the window can be tapped.
		updataCacheRl.setOnClickListener(new ClearCacheListener(this));

		btnCancel.setOnClickListener(this);
	
		// 实例化动画
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.fade_in_yiyue);
		view.startAnimation(animation);
		
		// A tap on the popup's root view, outside its buttons, is handled by
		// DialogDismissListener.
		view.setOnClickListener(new DialogDismissListener(this));
	
		// Both popups share one full-screen PopupWindow that is created lazily. Later calls only
		// swap its content view.
		if (popupWindow == null) {
			// 实例化popupWindow
			popupWindow = new PopupWindow(context);
			popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
			popupWindow.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
			// A background drawable is set so that, with outside touch enabled, touches outside
			// the content can dismiss the window.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
	    }
	    
		popupWindow.setContentView(view);
		// The clear row serves as the anchor view. With full-screen size and bottom gravity, the
		// content covers the whole screen.
		popupWindow.showAtLocation(clearLayout, Gravity.BOTTOM, 0, 0);
		popupWindow.update();
	}

    public void updateVoiceSwitch() {
        if(voiceOpen) {
            msgCenterLayout.setBackgroundResource(R.drawable.icon_msg_notify_setting1);
            RelativeLayout.LayoutParams oldParams=(RelativeLayout.LayoutParams) msgButtonImage.getLayoutParams();
            // New params keep the thumb's width and height but replace its alignment rules. Public
            // pins it to the right edge on the setting1 background.
            RelativeLayout.LayoutParams newParams=new RelativeLayout.LayoutParams(oldParams.width,oldParams.height);
            newParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            newParams.addRule(RelativeLayout.CENTER_VERTICAL);

            msgButtonImage.setLayoutParams(newParams);
            msgButtonImage.requestLayout();
        } else {
            // Private pins the thumb to the left edge on the setting2 background.
            msgCenterLayout.setBackgroundResource(R.drawable.icon_msg_notify_setting2);
            RelativeLayout.LayoutParams oldParams=(RelativeLayout.LayoutParams) msgButtonImage.getLayoutParams();
            RelativeLayout.LayoutParams newParams=new RelativeLayout.LayoutParams(oldParams.width,oldParams.height);
            newParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            newParams.addRule(RelativeLayout.CENTER_VERTICAL);

            msgButtonImage.setLayoutParams(newParams);
        }
    }
	
	/**
	 * 清除缓存
	 */
	final void clearCache() {
		// 清除缓存目录
		DataCleanUtil.deleteAllFiles(AppCore.getCacheDir());
		// Files under the cache, temp and audio folders are deleted first, then sentence extras
		// are cleared, then listen downloads are handled.
		DataCleanUtil.deleteAllFiles(AppCore.getTempDir());
		DataCleanUtil.deleteAllFiles(AppCore.getAudioDir());
		
		SentenceCache.clearExtras();
		
		// 清除听听缓存
		DownloadManager dl = ListenManager.getInstance().getDownloadManager();
		// Running listen downloads are stopped before cleanOldFiles(24) removes old listen files.
		dl.stopAll();
		dl.cleanOldFiles(24);
		
		// The success toast is shown while the popup is still open; ClearCacheListener dismisses
		// it afterwards.
		ToastHelper.showIconToast(context, "清除成功", 0);
	}
	
	/**
	 * 退出登录
	 */
	private void exitAccount() {
		showLoading(true);
		NotificationManager m = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    // Every notification from this app is cleared before logout continues.
	    m.cancelAll();   // 清除全部通知
	    
	    SettingsStateCallback c = new SettingsStateCallback(this, false);
		// The rest of logout runs in SettingsStateCallback, which holds this fragment.
		c.execute();
	}
	
	/**
	 * 检查是否有新版本
	 */
	public void checkNewVersion() {
		int flag = HomeDialogFragment.computeVersionFlag(false);
		// Any non-zero flag counts as a new version, which sets hasNewVersion and shows the update
		// icon in place of the text. INVISIBLE keeps the hidden view's space in the layout.
		if(flag != 0) {
			log("发现有新版本");
			hasNewVersion = true;
			newVersionImage.setVisibility(View.VISIBLE);
			newVersionText.setVisibility(View.INVISIBLE);
		} else {
			log("没有新版本");
			hasNewVersion = false;
			newVersionImage.setVisibility(View.INVISIBLE);
			newVersionText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 弹出版本更新窗
	 */
	private void showVersionUpdatePopup() {
		View view = View.inflate(context, R.layout.pop_version_updata_menu, null);
		RelativeLayout updataVersionRl = (RelativeLayout) view.findViewById(R.id.rl_version_updata);
		Button btnCancel = (Button) view.findViewById(R.id.btn_version_cancel);
		// The update row starts the download through DownloadClickListener. The cancel button goes
		// through onClick like the clear-cache popup.
		updataVersionRl.setOnClickListener(new DownloadClickListener(this));
		
		btnCancel.setOnClickListener(this);
		// 实例化动画
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.fade_in_yiyue);
		view.startAnimation(animation);
		
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.ll_popup);
		// A tap on the popup's root view goes to CancelClickListener.
		view.setOnClickListener(new CancelClickListener(this));
		if (popupWindow == null) {
			// 实例化popupWindow
			popupWindow = new PopupWindow(context);
			popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);  
			popupWindow.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
		}
		popupWindow.setContentView(view);
		// Anchored to the version row; the shared window otherwise behaves the same as the
		// clear-cache popup.
		popupWindow.showAtLocation(versionLayout, Gravity.BOTTOM, 0, 0);
		popupWindow.update();
	}
	
	/**
	 * 跳转到首页
	 */
	final void openHome() {
		// Not called within this class. It starts HomeAct with kFID set to 1100, then closes this
		// page.
		Intent intent = new Intent(context, HomeAct.class);
		intent.putExtra("kFID", 1100);
		context.startActivity(intent);
        close(false);
	}

	@Override
	public void onRequestError(int requestId, int statesCode, String data, Throwable error) {
        // Only the voice request is handled. On failure the loading view is hidden, a toast is
        // shown and the switch is flipped back to its state before the click.
        switch (requestId) {
            case REQUEST_VOICE_STATUS:
                hideLoading();
                showToast("设置失败");
                voiceOpen = !voiceOpen;
                updateVoiceSwitch();
                break;
        }

	}

	@Override
	public boolean onResponse(String result, ResponseData responseData) {
	    
		switch (responseData.requestId) {
            case REQUEST_VOICE_STATUS:
                hideLoading();
                // Saves the same 0 for public and 1 for private mapping, so the next initUserInfo
                // reads the state just confirmed by the server.
                UserKeys.UserSession.setVoiceStatus(voiceOpen?0:1);
                break;
		}
		
		return false;
	}
	
}

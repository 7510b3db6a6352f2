/*
 * Shows and edits the signed-in user's profile: avatar, nickname, English name, bio, gender and
 * age group. onCreateView inflates the layout once and fills it from the session's user and study
 * data. Rows either open an editor screen, the photo picker, or an in-page list picker for gender
 * or age group. Changes are shown on screen right away and sent to the server; onResponse saves a
 * change locally when the request succeeds, and onRequestError puts the old value back when it
 * fails. Edits made in the nickname and bio screens come back through onEvent.
 */
package com.telnevia.talk.profile;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.adapter.PaddedListAdapter;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.bean.acc.UserBean;
import com.telnevia.talk.cache.store.UserKeys.UserSession;
import com.telnevia.talk.core.AppCore;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.target.StudyTarget;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.talk51.afast.utils.NetUtil;
import com.talk51.afast.view.RecycleImageView;

import app.frame.ActivityHost.ActivityLauncher;
import app.frame.Analytics;
import app.frame.ClickGuard;
import app.frame.Closeables.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 个人资料
 */
public class MyInfoFragment extends BaseTitleFragment //
        implements RequestBuilder.RequestListener, RequestBuilder.RequestCallback, ApiCallback {

	private ImageLoader imageLoader = ImageLoader.getInstance(); //加载图片工具

	/**
	 * Request ids are offsets from this base, so onResponse and onRequestError can tell the three
	 * uploads apart by requestId.
	 */
	public static final int BASE_REQUEST_CODE = 6200;
	private static final int REQUEST_UPLOAD_AVATAR = BASE_REQUEST_CODE + 1; //上传头像
	private static final int REQUEST_UPDATE_GENDER = BASE_REQUEST_CODE + 4;//修改性别
	private static final int REQUEST_UPDATE_BIRTHDAY = BASE_REQUEST_CODE + 5;//修改生日

	/**
	 * These values are also stored in pickerMode while a picker is open.
	 */
	public static final int TYPE_SEX = 1; //选择性别
	public static final int TYPE_AGE = 2; //选择年龄层

	private RelativeLayout containerLayout; //容器布局

	private ImageView photoView; // 头像图片
	private TextView nameView, enNameView, profileView, sexView, birthdayView; //昵称,英文名，个人简介，性别，生日
	private TextView pickNameView; //组件显示标题
	private ListView pickerList; // 选择性别/年龄层的列表

	private UserBean user; //登录的user
	private StudyTarget profileInfo; //个人信息
	private PhotoPicker avatarPicker; //图片选择类
	private DisplayImageOptions photoOptions;

	private PaddedListAdapter pickerAdapter; // 选择列表用的适配器
	private View pickerView; // 选择组件视图

	/**
	 * Holds 1 or 2: the list position of the confirmed row plus one.
	 */
	private int selectedGender; //选中的性别
	private int selectedBirthdayIndex; //选中的年龄层索引

	/**
	 * 0 means no list picker is open; TYPE_SEX or TYPE_AGE says which list the confirm button
	 * reads.
	 */
	private int pickerMode = 0; //表示选择组件的状态
	private ClickGuard clickGuard = new ClickGuard();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView is kept after the first call, so setup, the analytics event and the user load
		// run only once per fragment instance.
		if (rootView == null) {
			Analytics.onEvent("tj_myinfo", "进入");

			rootView = inflater.inflate(R.layout.frag_acc_myinfo, null);
			setTitles("返回", "个人资料", null);

			initViews();

			loadUserInfo();

			setPageName("个人资料页面");
		}
		return rootView;
	}

	/**
	 * 初始化views
	 */
	private void initViews() {

		containerLayout = (RelativeLayout) findView(R.id.mLlContainer);//容器布局

		photoView = (ImageView) findView(R.id.mIvPhoto);
		nameView = (TextView) findView(R.id.mTvName);
		enNameView = (TextView) findView(R.id.mTvEnName);
		profileView = (TextView) findView(R.id.mTvProfile);
		sexView = (TextView) findView(R.id.mTvSex);
		birthdayView = (TextView) findView(R.id.mTvBirthday);

	}

	/**
	 * load user's basic informations
	 */
	private void loadUserInfo() {
		// Replies to these registrations arrive in onEvent, which updates the matching text view.
		registerEvent(8508);// 监听昵称修改
		registerEvent(8511);// 监听简介修改
		user = UserSession.getUser();
		profileInfo = UserSession.getStudyData();
		// The picker writes the chosen photo to this file; applyPickedPhoto decodes it from there
		// and uploadAvatar sends it.
		avatarPicker = new PhotoPicker(this);
		avatarPicker.setPhotoFile(AppCore.getFile("photo.jpg"));

		photoOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_nologin_person,300);//头像显示选项

		// Sex 1 shows "男", 2 shows "女", and any other value leaves the field blank.
		sexView.setText(profileInfo.sex == 1 ? "男" : (profileInfo.sex == 2 ? "女" : ""));//设置性别
		if (user != null) {
			nameView.setText(user.nickName);
			enNameView.setText(user.nickNameEn);
			profileView.setText(TextUtils.isEmpty(user.profile) ? "" : user.profile);
			birthdayView.setText(user.getBirthday()); //获取生日的字符串
		}
		RecycleImageView imageView = (RecycleImageView) photoView;
		imageView.init(user.avatar, photoOptions);
	}

	@Override
	public void onClick(View v) {

		// 防重复点击
		if (clickGuard.isFastClick()) {
			return;
		}

		switch (v.getId()) {
		case R.id.mRlPhoto:
			Analytics.onEvent("tj_myinfo", "头像");
			avatarPicker.showMenu(false, rootView);
			return;// 不需要关闭选择组件
		case R.id.mRlName:
			Analytics.onEvent("tj_myinfo", "昵称");
			//修改名称
			pickerMode = 3300;
			new ActivityLauncher(this, new ResetNickFragment()).put("name", user.nickName)
					.put("type", 0).start();
			return;
		case R.id.mRlEnName:
			Analytics.onEvent("tj_myinfo", "英文名");
			pickerMode = 3300;
			new ActivityLauncher(this, new ResetNickFragment()).put("name", user.nickNameEn)
					.put("type", 1).start();
			return;
		case R.id.mRlProfile:
			Analytics.onEvent("tj_myinfo", "简介");
			new ActivityLauncher(this, new ProfileEditFragment()).start();
			return;
		case R.id.mRlSex:
			Analytics.onEvent("tj_myinfo", "性别");
			//性别
			showPicker(TYPE_SEX, "");
			return;
		case R.id.mRlAge:
			Analytics.onEvent("tj_myinfo", "年龄层");
			showPicker(TYPE_AGE, "");
			return;
		case R.id.mTvComplete:
			//确认按钮事件
			if (pickerList != null) {
				if (pickerMode == TYPE_SEX) {
					//选择性别的状态
					int idx = pickerList.getFirstVisiblePosition();
					selectedGender = idx + 1;//结果存储
					String sexStr = idx == 0 ? "男" : "女";
					sexView.setText(sexStr);

					// No request is sent when the chosen gender equals the saved one.
					if (selectedGender != profileInfo.sex) {
						//性别有变化时提交
						uploadGender();
					}
				} else {
					//选择年龄层的状态
					//选中的年龄层的索引
					selectedBirthdayIndex = pickerList.getFirstVisiblePosition();
					// CrowdTime holds the value that is sent and stored, and Crowd holds the label
					// shown; both use the same index.
					String birthday = UserBean.CrowdTime[selectedBirthdayIndex];
					birthdayView.setText(UserBean.Crowd[selectedBirthdayIndex]);
					if (user != null && !TextUtils.isEmpty(user.birthday) && user.birthday.equals(birthday)) {
						//生日未变，无需提交
					} else {
						//用户重新选择生日
						updateBirthday(birthday);
					}
				}
			}
		// The confirm case has no break, so it falls through to here and the picker closes after a
		// confirm as well as after a cancel or an outside tap.
		case R.id.mTvCancel:
		case R.id.mRlPicker:
			if (pickerView != null) {
				//关闭选择组件
				containerLayout.removeView(pickerView);// 移除组件视图
			}
			pickerMode = 0;//选择组件的状态
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	/**
	 * 显示选择组件
	 * @param mode 选择类型
	 * @param title 组件标题
	 */
	private void showPicker(int mode, String title) {
		// The picker view is inflated once and reused; later calls only reset its title, list
		// content and selection.
		if (pickerView == null) {
			pickerView = View.inflate(rootView.getContext(), R.layout.frag_time_picker, null);//选择组件
			pickerList = (ListView) pickerView.findViewById(R.id.mLvHour);//性别/年龄层 选择列表
		}
		pickNameView = (TextView) pickerView.findViewById(R.id.mTvPickName);//组件显示标题
		pickNameView.setText(title);
		ViewHelper.setVisibility(pickerView, R.id.mLvMinute, View.GONE); //隐藏 分钟选择列表

		// This must run before the view is attached, so the list opens already scrolled to the
		// current value.
		setupPicker(mode);//初始化已经选定的年龄层或性别
		pickerMode = mode;
		ViewHelper.setParent(pickerView, containerLayout, null);//添加选择组件到容器布局
	}

	/***
	 * 初始化listView,如果已有保存用户资料则默认显示选中
	 * @param mode 表示 "性别" 或者 "生日" 表示的状态
	 */
	private void setupPicker(int mode) {
		boolean genderMode = mode == TYPE_SEX;
		// A new adapter is built on each open because the same ListView shows either the Sex or
		// the Crowd entries.
		pickerAdapter = new PaddedListAdapter();
		pickerAdapter.bind(genderMode ? UserBean.Sex : UserBean.Crowd, pickerList);
		if (genderMode) {
			// Scrolls to the saved gender: sex 2 goes to position 1. With no saved gender (0) it
			// also shows position 1.
			pickerList.setSelectionFromTop(profileInfo.sex > 0 ? profileInfo.sex - 1 : 1, 0);
		} else {
			//如果已经有了生日的记录
			if (!TextUtils.isEmpty(birthdayView.getText().toString())) {
				for (int i = 0; i < UserBean.Crowd.length; i++) {
					if (UserBean.Crowd[i].equals(birthdayView.getText().toString())) {
						pickerList.setSelectionFromTop(i, 0);
						break;
					}
				}
			} else {
				pickerList.setSelectionFromTop(1, 0);//默认显示选项
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed picker results are dropped, and so are results that arrive while
		// offline, so no upload is tried.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		if (!NetUtil.checkNet(getActivity())) {
			showToast("请检查你的网络状况~");
			return;
		}

		// The avatar is shown and uploaded only when the picker returns 0 and cropType is 0.
		switch (avatarPicker.onActivityResult(requestCode, resultCode, data)) {
		case 0:
			if (avatarPicker.cropType == 0) {
				// 照片已保存，上传头像
				applyPickedPhoto();
			}
			break;
		}
	}

	private void applyPickedPhoto() {
		try {
			// Decodes the saved photo and shows it with rounded corners before the upload
			// finishes. If the file cannot be decoded, nothing is shown or sent.
			Bitmap b = BitmapFactory.decodeFile(avatarPicker.photoFile.getAbsolutePath());
			if (b != null) {
				photoView.setImageDrawable(new RoundedBitmapDisplayer.RoundedDrawable(b, 300, 0)); // 圆角显示
				uploadAvatar();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void uploadAvatar() {
		// Nothing is sent if the photo file was never set or is missing.
		if (avatarPicker.photoFile == null || !avatarPicker.photoFile.exists()) {
			return;
		}

		if (isNetUnavailable()) {
			return;
		}

		showLoading(true);
		RequestBuilder r = new RequestBuilder().setListener(this).setRequestId(REQUEST_UPLOAD_AVATAR);
		r.setUrl(ApiUrls.resetHeadUrl);
		try {
			// If the file cannot be attached, the error is only printed and the request is still
			// sent.
			r.addParam("file", avatarPicker.photoFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		r.send(this);
	}

	/**提交性别的选择到后台*/
	private void uploadGender() {
		// Runs after sexView already shows the new choice; profileInfo.sex changes only in
		// onResponse.
		if (isNetUnavailable()) {
			return;
		}

		showLoading(true);
		RequestBuilder r = new RequestBuilder().setListener(this).setRequestId(REQUEST_UPDATE_GENDER);
		r.setUrl(ApiUrls.alterUserExtInfoUrl);
		r.addParam("gender", selectedGender);
		r.send(this);
	}

	/***
	 * 判断网络是否不可用，不可用时提示用户
	 * @return 无网络时为true
	 */
	private boolean isNetUnavailable() {
		if (!NetUtil.checkNet(getActivity())) {
			showToast("无网络，请检查网络后重试");
			return true;
		}

		return false;
	}

	/**
	 * 提交生日的修改到后台
	 */
	private void updateBirthday(String birthday) {
		if (isNetUnavailable()) {
			return;
		}

		showLoading(true);
		RequestBuilder r = new RequestBuilder().setListener(this).setRequestId(REQUEST_UPDATE_BIRTHDAY);
		r.setUrl(ApiUrls.alterUserExtInfoUrl);
		r.addParam("birthday", birthday);
		r.send(this);
	}

	/***
	 *  RequestCallback  请求回调
	 */
	@Override
	public boolean onResponse(String url, ResponseData result) {
		// Each case stores the value the user chose only now, after the server has accepted it.
		switch (result.requestId) {
		case REQUEST_UPLOAD_AVATAR:
			// The local photo is deleted once the upload gets a reply, even if the reply holds no
			// avatar path.
			avatarPicker.deletePhoto();
			String avatar = result.getString("res", "avatar");
			if (!TextUtils.isEmpty(avatar)) {
				// 更新头像
				UserSession.setAvatar(avatar);
				// Sends the new avatar path so other screens can refresh, then reloads the image
				// from the server path.
				sendEvent(8509, 0, avatar);
				((RecycleImageView) photoView).init(avatar, photoOptions);
			}
			break;
		case REQUEST_UPDATE_GENDER:
			// 更新学习数据
			profileInfo.sex = selectedGender;
			profileInfo.save();
			sendEvent(8510, 0, selectedGender);
			// 更新用户资料
			UserSession.setGender(selectedGender);
			break;
		case REQUEST_UPDATE_BIRTHDAY:
			// 更新年龄层
			String birthdayEn = UserBean.CrowdTime[selectedBirthdayIndex];
			birthdayView.setText(UserBean.Crowd[selectedBirthdayIndex]);//生日
			UserSession.setBirthday(birthdayEn);//更新本地的生日信息
			break;
		}

		hideLoading();
		return true;
	}

	@Override
	public void onRequestError(int requestCode, int status, String err, Throwable e) {
		// Each failure puts the view back to its last saved value, which undoes the change shown
		// before the request.
		switch (requestCode) {
		case REQUEST_UPLOAD_AVATAR:
			// 上传失败
			showToast(TextUtils.isEmpty(err) ? "修改头像失败" : err);
			((RecycleImageView) photoView).init(user.avatar, photoOptions);
			break;
		case REQUEST_UPDATE_GENDER:
			// 提交性别失败
			showToast(TextUtils.isEmpty(err) ? "修改性别失败" : err);
			sexView.setText(profileInfo.sex == 1 ? "男" : (profileInfo.sex == 2 ? "女" : ""));
			break;
		case REQUEST_UPDATE_BIRTHDAY:
			// 提交生日失败
			showToast(TextUtils.isEmpty(err) ? "修改生日失败" : err);
			birthdayView.setText(user.getBirthday());
			break;
		}

		hideLoading();
	}

	/**更新用户信息*/
	@Override
	public void onEvent(int caseValue, int where, Object extra) {
		switch (caseValue) {
		// where 0 updates the nickname and any other value updates the English name, matching the
		// type values 0 and 1 passed to the editor in onClick.
		case 8508:
			if (where == 0) {
				user.nickName = (String) extra;
				nameView.setText(user.nickName);
			} else {
				user.nickNameEn = (String) extra;
				enNameView.setText(user.nickNameEn);
			}
			break;
		case 8511:
			user.profile = (String) extra;
			profileView.setText(user.profile);
			break;
		}
	}

	@Override
	public boolean onBackPressed() {
		// While a list picker is open, Back closes the picker and is consumed, so the screen stays
		// open.
		if (pickerMode != 0 && pickerView != null) {
			containerLayout.removeView(pickerView);// 移除组件视图
			pickerMode = 0;
			return true;
		}
		return false;
	}

}

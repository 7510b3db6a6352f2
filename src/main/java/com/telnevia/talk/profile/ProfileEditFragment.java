/*
 * Lets the user edit their bio and save it to the server. onCreateView builds the page once,
 * attaches ProfileBioWatcher and pre-fills the saved bio from the session. Saving strips line
 * breaks and sends the text; on success it stores the text in the session, broadcasts event 8511,
 * which AccountHomeFragment handles, and closes the page, and on failure it hides the loader and
 * shows a toast.
 */
package com.telnevia.talk.profile;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.bean.acc.UserBean;
import com.telnevia.talk.cache.store.UserKeys;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.talk51.afast.utils.NetUtil;

public class ProfileEditFragment extends BaseTitleFragment implements
		RequestBuilder.RequestListener, RequestBuilder.RequestCallback, ApiCallback {

	public final static int PAGE_CODE = 6300;

	private final static int REQUEST_SAVE_PROFILE = 6301;

	private EditText bioInput;
	/**
	 * Package-private so ProfileBioWatcher can update the remaining-characters text.
	 */
	TextView hintView;

	/**
	 * Created with the fragment, so it exists before bindViews attaches it to the input.
	 */
	private TextWatcher bioWatcher = new ProfileBioWatcher(this);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_acc_profile, null);
			setTitles("返回", "设置简介", null);
			// bindViews must run before fillProfile: the watcher is attached first, so the
			// pre-filled text also passes through afterTextChanged.
			bindViews();
			fillProfile();
			setPageName("保存个人简介页面");
			showSoftInput(true, bioInput);
		}
		return rootView;
	}

	/**
	 * 查找界面元素
	 */
	private void bindViews() {
		bioInput = (EditText) findView(R.id.mEtProfile);
		hintView = (TextView) findView(R.id.mTvHint);
		bioInput.addTextChangedListener(bioWatcher);
	}

	/**
	 * 显示之前已经填写的个人简介
	 */
	private void fillProfile() {
		UserBean bean = UserKeys.UserSession.getUser();
		// Without a session user or saved bio the editor stays empty and the hint keeps its layout
		// text.
		if (bean == null || TextUtils.isEmpty(bean.profile))
			return;
		String bio = bean.profile;

		bioInput.setText(bio);
		bioInput.requestFocus();

		// Same count as the watcher, e.g. a 30-character bio shows 70 remaining and 120 characters
		// show 0.
		int textLen = 100 - bio.length();
		textLen = textLen <= 0 ? 0 : textLen;
		hintView.setText("还剩" + textLen + "个字");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_profile:// 提交内容
			submitProfile();
			break;
		case R.id.left:// 返回
			close(true);
			break;
		default:
			break;
		}
	}

	/**
	 * 提交修改
	 */
	private void submitProfile() {
		// Returns before the loader is shown, so no loader is left open when offline.
		if (!NetUtil.checkNet(getActivity())) {
			showToast("无网络，请检查网络后重试");
			return;
		}
		// 弹出浮动框
		showLoading(true);
		showSoftInput(false, null);
		RequestBuilder builder = new RequestBuilder().setListener(this).setRequestId(
				REQUEST_SAVE_PROFILE);
		builder.setUrl(ApiUrls.alterUserExtInfoUrl);
		String str = bioInput.getText().toString();
		// Line breaks are dropped before sending, e.g. "a\r\nb" is sent as "ab".
		str = str.replaceAll("\r", "").replaceAll("\n", "");
		log("str >>>" + str);
		builder.addParam("profile", str);
		builder.send((Object) this);
	}

	@Override
	public boolean onResponse(String json, ResponseData responseData) {
		switch (responseData.requestId) {
		case REQUEST_SAVE_PROFILE: {
			// The text is read again from the input rather than kept from submitProfile, and
			// cleaned the same way.
			String str = bioInput.getText().toString();
			str = str.replaceAll("\r", "").replaceAll("\n", "");
			// The session and listeners both receive the text with line breaks removed.
			UserKeys.UserSession.setProfile(str);
			sendEvent(8511, 0, str);
			// 返回上一页面
			close(true);
			break;
		}
		default:
			break;
		}
		return true;
	}

	@Override
	public void onRequestError(int requestCode, int errorCode,
			String errorMessage, Throwable error) {
		switch (requestCode) {
		case REQUEST_SAVE_PROFILE: {
			hideLoading();
			// Falls back to a fixed message when the server gives none.
			showToast(TextUtils.isEmpty(errorMessage) ? "修改简介失败" : errorMessage);
			break;
		}
		default:
			break;
		}
	}
}

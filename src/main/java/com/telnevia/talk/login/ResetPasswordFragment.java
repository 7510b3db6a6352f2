/*
 * Lets the user set a new password for the phone number passed in as "mobile". Both entries must
 * be non-empty, at least 6 characters long and equal before the MD5 of the password is posted to
 * resetPwdUrl. On success the fragment sends the "psw.success" broadcast carrying the phone and
 * the unhashed new password, which PhoneLoginFragment's receiver uses to log in again. It then
 * closes itself.
 */
package com.telnevia.talk.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.RequestBuilder.RequestListener2;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.view.ClearableEditHelper;
import app.util.HashUtils;
import com.talk51.afast.utils.NetUtil;
import com.talk51.afast.utils.StringUtil;

import app.frame.ClickGuard;

/**
 * 类说明 重置密码
 */
public class ResetPasswordFragment extends BaseTitleFragment implements RequestListener2, ApiCallback {

	private ClearableEditHelper firstInput = new ClearableEditHelper();
	private ClearableEditHelper secondInput = new ClearableEditHelper();
	private String phoneNum, firstPassword, secondPassword;
	private ClickGuard clickGuard = new ClickGuard();

	public static final int REQUEST_RESET_PASSWORD = 1700;
	public static final String MOBILE_KEY = "mobile", SSO_TAG_KEY = "ssoTag";

	protected static final String TAG = ResetPasswordFragment.class.getSimpleName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_reset_pwd, null);
			setLeftText("设置新密码页面");
			firstInput.bind(rootView, R.id.edt_pwd, R.id.img_pwd_x);
			secondInput.bind(rootView, R.id.edt_new_pwd, R.id.img_newpwd_x);
			setTitles(R.string.back, R.string.title_newpwd, "");
			bindClick(R.id.btn_save, this);
			Bundle extras = getArguments();
			if (extras != null) {
				phoneNum = extras.getString(MOBILE_KEY);
			}
		}

		return rootView;
	}

	@Override
	public void onClick(View v) {
		if (!clickGuard.isFastClick()) {
			switch (v.getId()) {
				case R.id.btn_save:
					// The network is checked before validation, so a tap while offline shows only
					// the network message.
					if(NetUtil.checkNet(getActivity())){
						validatePasswords();
					}else{
						showToast(getResources().getString(R.string.net_exception2));
					}
					break;
				default:
					super.onClick(v);
					break;
			}
		}
	}

	/** 比较两次密码的合法性，并发起请求 */
	private void validatePasswords() {
		firstPassword = firstInput.getText();
		secondPassword = secondInput.getText();
		// One toast per failure, checked in this order; for example, "abc12" and "abc123" fail on
		// length before the mismatch check is reached.
		if (StringUtil.isEmpty(firstPassword) || StringUtil.isEmpty(secondPassword)) {
			showToast("输入的密码不能为空");

		} else if (firstPassword.length() < 6 || secondPassword.length() < 6) {
			showToast("请输入至少6位密码");

		} else if (!firstPassword.equals(secondPassword)) {
			showToast("两次密码输入不一致");
		} else {
			// 发起请求
			submitNewPassword();
		}
	}

	private void submitNewPassword() {
		showLoading(true);
		RequestBuilder request = new RequestBuilder().setListener(this);
		// Both entries are equal at this point, so hashing secondPassword hashes the confirmed
		// password.
		request.addParam("phoneNo", phoneNum).addParam("newPwd", HashUtils.md5(secondPassword));
		request.setUrl(ApiUrls.resetPwdUrl).send((Object) this);
	}


	@Override
	public boolean onResponse(String message, ResponseData response) {
		// 发送广播，让登录界面开始登录
		Intent it = new Intent();
		it.setAction("psw.success");
		// setPackage limits delivery to this app; the receiver exists only if PhoneLoginFragment
		// started the reset flow and has not been destroyed.
		it.setPackage(getActivity().getPackageName());
		it.putExtra("phoneNum", phoneNum);
		it.putExtra("psw", secondPassword);
		getActivity().sendBroadcast(it);
		hideLoading();
		close(true);
		return true;
	}

	@Override
	public void onRequestError(int requestId, int errorCode, String strResult, Throwable throwable) {
		// Shows the server error or the fallback text; the fragment stays open so the user can try
		// again.
		showToast(ResponseData.errorMessage(errorCode, strResult, "修改密码失败，请检查网络状况"));
		hideLoading();
	}
}

/*
 * Runs phone-number login: the phone and password fields are filled from the fragment's arguments
 * or typed by the user, then checked and handed to sendEvent for the request. The reset-password
 * path registers a receiver for the "psw.success" broadcast before it opens VerifyPhoneFragment.
 * When ResetPasswordFragment sends that broadcast, the receiver refills the fields and submits
 * login again. The receiver stays registered until onDestroy, which unregisters it and also
 * cancels the delayed focus and detaches both input helpers.
 */
package com.telnevia.talk.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dashe.tallkk.R;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.util.PhoneUtil;
import com.telnevia.talk.view.ClearableEditHelper;
import com.telnevia.talk.view.DelayedActionHelper;

import app.frame.ActivityHost.ActivityLauncher;
import app.frame.ClickGuard;

/**
 * 类说明 登陆页面
 */
public class PhoneLoginFragment extends BaseTitleFragment {

	/**
	 * Created on the first reset request and kept until onDestroy, so repeated taps register only
	 * one receiver.
	 */
	private BroadcastReceiver resetReceiver;

	private ClearableEditHelper phoneInput = new ClearableEditHelper();
	private ClearableEditHelper passwordInput = new ClearableEditHelper();
	private DelayedActionHelper delayHelper = new DelayedActionHelper();
	private ClickGuard clickGuard = new ClickGuard();
	private EditText passwordEdit;

	public static final int REQUEST_DEFAULT = 1300, REQUEST_DIALOG_DISMISS = 1301, REQUEST_LOGIN = 1302;

	private String phoneNum, password;

	/**
	 * 0 logs in as soon as the arguments carry both phone and password; any other value, such as
	 * the 1 that RegisterFragment passes, only prefills the fields.
	 */
	private int loginType = 0;
	public static final String PHONE_KEY = "phonenum", PASSWORD_KEY = "password", TYPE_KEY = "type";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated once and later calls reuse rootView, so the arguments are read and
		// auto-login runs only the first time.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.activity_acc_loginphone, null);
			setLeftText("手机登录页面");
			passwordInput.bind(rootView, R.id.mEtPassword, R.id.mIvPw);
			phoneInput.bind(rootView, R.id.mEtPhonenum, R.id.mIvPhoneNum);
			passwordEdit = (EditText) findView(R.id.mEtPassword);
			bindClick(R.id.left, this);
			bindClick(R.id.btn_reg, this);
			bindClick(R.id.btn_findpwd, this);
			setTitles("返回", "手机号登录", "");
			Bundle bundle = getArguments();
			if (bundle != null) {
				phoneNum = bundle.getString(PHONE_KEY);
				password = bundle.getString(PASSWORD_KEY);
				loginType = bundle.getInt(TYPE_KEY, 0);
			}

			// Auto-login needs both values; if either argument is missing, the phone field gets
			// focus after 1000 ms instead.
			if (phoneNum == null || password == null) {
				// 需要输入
				focusPhoneDelayed();

			} else {
				phoneInput.setText(phoneNum);
				passwordInput.setText(password);
				if (loginType == 0) {
					// 直接登录
					submitLogin();
				}
			}
		}
		return rootView;
	}

	private void focusPhoneDelayed() {
		delayHelper.focusDelayed(phoneInput.editText, 1000);
	}

	@Override
	public void onClick(View v) {
		if (!clickGuard.isFastClick()) {
			switch (v.getId()) {
				case R.id.btn_reg:
					submitLogin();
					break;
				case R.id.btn_findpwd:
					startResetPasswordFlow(0);
					break;

				// Dialog buttons: the left one dismisses the dialog and starts the reset flow, and
				// the right one clears the password and dismisses the dialog.
				case R.id.mBtnDlgLeft:// 找回密码
					dismissDialog(REQUEST_DIALOG_DISMISS);
					startResetPasswordFlow(1);
					break;
				case R.id.mBtnDlgRight:
					if (passwordEdit != null) {
						passwordEdit.setText("");
					}
					dismissDialog(REQUEST_DIALOG_DISMISS);
					break;
				default:
					super.onClick(v);
					break;
			}
		}
	}

	// 找回密码时，引导用户验证手机号
	private void startResetPasswordFlow(int fromWhere) {
		if (resetReceiver == null) {
			resetReceiver = new PswSuccessReceiver();
			IntentFilter it = new IntentFilter();
			it.addAction("psw.success");
			it.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
			// From API 33 a runtime receiver must state whether it is exported; this one is kept
			// private to the app, which matches the setPackage call on ResetPasswordFragment's
			// broadcast.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				getActivity().registerReceiver(resetReceiver, it, Context.RECEIVER_NOT_EXPORTED);
			} else {
				getActivity().registerReceiver(resetReceiver, it);
			}
		}
		new ActivityLauncher(this, new VerifyPhoneFragment()).start();
	}

	// 检测输入，发起登录请求
	private void submitLogin() {
		// --------------判断手机-----------------
		phoneNum = phoneInput.getText();
		// The checks stop at the first failure and show a toast: empty phone, then invalid phone,
		// then a password shorter than 6, so "12345" is rejected before any request is made.
		if (TextUtils.isEmpty(phoneNum)) {
			showToast("手机号不能为空");
			return;
		}
		if(!PhoneUtil.isValidPhone(phoneNum)){
			showToast("输入的手机号不正确");
			return;
		}
		// ------------检测密码-------------------------
		password = passwordInput.getText();
		if (password.length() < 6) {
			showToast("请输入至少6位密码");
			return;
		}
		showLoading(true);
		requestLogin(0, phoneNum, password);
	}

	/**
	 * Hides the keyboard and sends event 120 with urlKey and a two-element array holding the
	 * phone, then the password.
	 */
	private void requestLogin(int urlKey, String phoneNum, String password) {
		showSoftInput(false, null);
		sendEvent(120, urlKey, new String[] { phoneNum, password });
	}

	@Override
	public void onDestroy() {
		if (resetReceiver != null) {
			getActivity().unregisterReceiver(resetReceiver);
			resetReceiver = null;
		}
		delayHelper.cancelAll();
		phoneInput.detach();
		passwordInput.detach();
		super.onDestroy();
	}

	@Override
	public void onEvent(int requestId, int rspCode, Object rspObj) {
		switch (requestId) {
			case REQUEST_LOGIN:
				// Opens VerifyPhoneFragment with the last submitted phone and password as "mobile"
				// and "pwd".
				new ActivityLauncher(this, new VerifyPhoneFragment()).put("mobile", phoneNum).put("pwd", password).start();
				break;
			default:
				super.onEvent(requestId, rspCode, rspObj);
				break;
		}
	}

	/**
	 * Copies the extras in onReceive and applies them in run. Run is posted to rootView, so the
	 * fields are set and submitLogin, which reads them again, runs from the view's queue.
	 */
	private class PswSuccessReceiver extends BroadcastReceiver implements Runnable {
		private String phoneNum = null, psw = null;

		@Override
		public void run() {
			phoneInput.editText.setText(phoneNum);
			passwordInput.editText.setText(psw);
			submitLogin();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				phoneNum = intent.getStringExtra("phoneNum");
				psw = intent.getStringExtra("psw");
				rootView.post(this);// 线程间通信
			}
		}

	}

}

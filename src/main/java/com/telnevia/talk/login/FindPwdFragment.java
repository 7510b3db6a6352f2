/*
 * Collects a phone number, checks it locally, asks the server to send a code to it, and on success
 * replaces itself with VerifyPhoneFragment carrying the number. Taps pass through a ClickGuard,
 * then validateAndRequest, then requestCode. The fragment is both request listener and callback,
 * so onResponse or onRequestError ends the loading indicator. The number is kept in a field so
 * onResponse forwards the one that was sent.
 */
package com.telnevia.talk.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.util.PhoneUtil;
import com.telnevia.talk.view.ClearableEditHelper;
import com.talk51.afast.utils.NetUtil;
import com.talk51.afast.view.RecycleImageView;

import app.frame.ActivityHost;
import app.frame.ClickGuard;

public class FindPwdFragment extends BaseTitleFragment implements RequestBuilder.RequestListener2, ApiCallback {

    public static final int PAGE_DELAY_MS = 1500;

    private String mobile;
    private ClearableEditHelper phoneInput = new ClearableEditHelper();
    private ClickGuard clickGuard = new ClickGuard();
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The view is inflated once and reused if the fragment's view is created again, so the
        // bindings here run a single time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_acc_findpwd, null);
            setPageName("找回密码页面");

            RecycleImageView mainBg = (RecycleImageView)rootView.findViewById(R.id.bg_main);
            mainBg.init(R.drawable.bg_main, null);

            phoneInput.bind(rootView, R.id.edt_phonenum, R.id.mIvPw);

            bindClick(R.id.btn_findpwd, this);
            setTitles("返回", "找回密码", "");

            showSoftInput(true, phoneInput.editText);
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat taps are dropped before any dispatch.
        if (clickGuard.isFastClick()) {
            return;
        }
        
        switch (v.getId()) {
        case R.id.btn_findpwd: // 提交
            validateAndRequest();
            break;
        default:
            super.onClick(v);
            break;
        }
    }

    private void validateAndRequest() {
        // Empty input stops here before the format check; both failures show a toast and send
        // nothing.
        mobile = phoneInput.getText();

        if (TextUtils.isEmpty(mobile)) {
            showToast("手机号不能为空");
            return;
        }
        if(!PhoneUtil.isValidPhone(mobile)){
            showToast("输入的手机号不正确");
            return;
        }

        showSoftInput(false, null);
        requestCode();
    }

    private void requestCode() {
        // With no network no request is made and no loading indicator is shown.
        if(!NetUtil.checkNet(getActivity())){
            Toast.makeText(getActivity(), "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
            return;
        }        

        showLoading(true);
        RequestBuilder request = new RequestBuilder().setListener(this);
        request.addParam("phoneNo", mobile);
        request.setUrl(ApiUrls.sendCodeUrl).send(this);
    }

    @Override
    public boolean onResponse(String tag, ResponseData data) {
        hideLoading();

        // Any response counts as success: the page closes itself before launching the next one, so
        // going back does not return here.
        close(false);
        new ActivityHost.ActivityLauncher(this, new VerifyPhoneFragment())
                .put(VerifyPhoneFragment.KEY_MOBILE, mobile)
                .start();
        return true;
    }

    @Override
    public void onRequestError(int tag, int errType, String errCode, Throwable throwable) {
        hideLoading();

        showToast(ResponseData.errorMessage(errType, errCode, "获取验证码失败"));
    }
}

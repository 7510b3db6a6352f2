/*
 * Lets the user edit either the nickname (mode 0) or the English name (mode 1), chosen by the
 * "type" argument, with the current value from the "name" argument filled in. submit trims and
 * validates the input for the mode, checks the network and sends the value to the matching
 * endpoint. onResponse stores the new value in UserKeys.UserSession, sends event 8508 with the
 * mode and the text, and closes the page. On failure the page stays open with a toast, so the user
 * can try again.
 */
package com.telnevia.talk.profile;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.cache.store.UserKeys;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.util.PhoneUtil;
import com.talk51.afast.utils.NetUtil;

import java.util.regex.Pattern;

import app.frame.ClickGuard;

/**
 * 重置昵称(或英文名)
 */
public class ResetNickFragment extends BaseTitleFragment implements RequestBuilder.RequestListener2, ApiCallback {

    public static final int updateRequestId = 3300;
    public static final String argName = "name";
    public static final String argType = "type";

    private EditText nameEdit;
    private int mode = 0;         // 0 --- 昵称  1 --- 英文名
    private String originalName;
    /**
     * Saved by submit so that onResponse stores exactly the text that was sent.
     */
    private String inputText;

    /**
     * Clicks that isFastClick flags are dropped in onClick, which keeps repeated taps from sending
     * the save twice.
     */
    private ClickGuard clickFilter = new ClickGuard();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_reset_nick, null);
            Bundle bundle = getArguments();
            if (bundle != null) {
                originalName = bundle.getString(argName);
                mode = bundle.getInt(argType);
            }
            setTitles("返回", mode == 0 ? "修改昵称" : "修改英文名", null);
            nameEdit = (EditText) findView(R.id.edt_new_name);
            setupInput();
            setPageName(mode == 0 ? "重置昵称页面" : "重置英文名页面");
            showSoftInput(true, nameEdit);
        }
        return rootView;
    }

    /**
     * 设置输入框
     */
    public void setupInput() {
        // The length caps are 12 for a nickname and 20 for an English name, matching the checks in
        // submit.
        InputFilter[] filters = {new InputFilter.LengthFilter(mode == 0 ? 12 : 20)};
        nameEdit.setFilters(filters);
        nameEdit.setText(originalName);
    }

    @Override
    public void onClick(View v) {
        if (clickFilter.isFastClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.left:
                close(true);
                break;
            case R.id.btn_save:
                submit();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * 提交确认
     */
    private void submit() {
        inputText = nameEdit.getText().toString().trim();
        // Input that is empty after trimming is rejected in both modes, and the toast asks for a
        // nickname either way.
        if (TextUtils.isEmpty(inputText)) {
            showToast("请输入昵称");
            return;
        }
        if (mode == 0) {
            if (inputText.length() > 12) {
                showToast("昵称不能超过12字符");
                return;
            }
            if (!PhoneUtil.isValidName(inputText)) {
                showToast("抱歉，昵称只支持中英文，数字和下划线");
                return;
            }
        } else if (mode == 1) {
            // Letters only, 2 to 20 of them: "Tom" passes, while "T" and "Tom Lee" (which has a
            // space) fail.
            if (TextUtils.isEmpty(inputText) || !Pattern.matches("[a-zA-Z]{2,20}", inputText)) {
                showToast("英文名只能由2-20位字母组成");
                return;
            }
        }

        if (!NetUtil.checkNet(getActivity())) {
            showToast("修改失败，请检查您的网络");
            return;
        }

        showLoading(true);
        // Called with a null view.
        setRefreshState(false, (View) null);
        RequestBuilder request = new RequestBuilder().setListener(this);
        request.addParam(mode == 0 ? "newNick" : "englishName", inputText);
        request.setUrl(mode == 0 ? ApiUrls.resetNickUrl : ApiUrls.resetEnlishNameUrl)
                .send(this);
    }

    /**
     * 请求成功的回调
     *
     * @param tag  请求的标签
     * @param data 回调的数据
     */
    @Override
    public boolean onResponse(String tag, ResponseData data) {
        hideLoading();
        if (mode == 0) {
            // Only the English-name path shows a success toast; both paths then notify and close.
            UserKeys.UserSession.setNickName(inputText);
        } else {
            UserKeys.UserSession.setNickNameEn(inputText);
            showToast("修改英文名成功");
        }
        sendEvent(8508, mode, inputText);
        close(true);
        return true;
    }

    /**
     * 请求失败的回调
     *
     * @param errno 错误代码
     * @param msg   错误信息
     * @param e     异常
     */
    @Override
    public void onRequestError(int type, int errno, String msg, Throwable e) {
        // The toast text is built from errno and msg, with 修改失败 as the fallback; the page stays
        // open for another try.
        showToast(ResponseData.errorMessage(errno, msg, "修改失败"));
        hideLoading();
    }

}

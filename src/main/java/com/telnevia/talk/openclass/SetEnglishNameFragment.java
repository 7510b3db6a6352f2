/*
 * Puts entry to an open class behind having an English name. On creation it reads the course
 * Bundle from the "data" argument. If the user session has no English name, it shows a dimmed
 * input panel; otherwise it asks to join the course straight away. Saving a name sends it to the
 * server, stores it in UserSession on response and then moves on to enterCourse. A join response
 * with status 1 opens OpenClassAct with the same course data and closes this host, and every other
 * join outcome closes it after a toast.
 */
package com.telnevia.talk.openclass;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.dashe.tallkk.R;
import com.telnevia.talk.activity.OpenClassAct;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.cache.store.UserKeys.UserSession;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.util.AnimationHelper;
import com.talk51.afast.utils.ToastUtils;

import java.util.regex.Pattern;

import app.frame.ActivityHost;
import app.frame.Closeables.ViewHelper;

public class SetEnglishNameFragment extends ActivityHost implements ParamKeys, RequestBuilder.RequestListener2 {
    /**
     * Request ids are built from the base: 8301 for joining the course and 8302 for saving the
     * name, and onResponse and onRequestError switch on them.
     */
    public static final int REQUEST_ENGLISH_NAME_BASE = 8300;
    public static final int REQUEST_ENTER_COURSE = REQUEST_ENGLISH_NAME_BASE + 1;
    public static final int REQUEST_SAVE_ENGLISH_NAME = REQUEST_ENGLISH_NAME_BASE + 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            // Built once per instance; courseData stays null when no arguments are passed, in
            // which case initViews does nothing for a user who already has a name.
            rootView = inflater.inflate(R.layout.dal_set_en_name, null);
            Bundle arg = getArguments();
            if (arg != null) {
                courseData = arg.getParcelable("data");
            }
            initViews();
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mBtnSave:
                saveEnglishName();
                break;
            case R.id.mBtnCancel:
                close(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void saveEnglishName() {
        // nameInput is assigned only when the panel is shown, so this guards a host that went
        // straight to the course.
        if (nameInput == null) {
            return;
        }
        // Only the ends are trimmed, so inner spaces remain and fail the pattern below.
        englishName = nameInput.getText().toString().trim();
        if (TextUtils.isEmpty(englishName)) {
            ToastUtils.showShortToast("请输入英文名");
            return;
        }
        // Two to twenty ASCII letters: "Li" passes, while "A", "Mary Ann" and accented names are
        // rejected with a toast before any request.
        if (!Pattern.matches("[a-zA-Z]{2,20}", englishName)) {
            ToastUtils.showShortToast("英文名只能由2-20位字母组成");
            return;
        }
        showSaving(true);

        RequestBuilder req = new RequestBuilder().setListener(this);
        req.addParam("englishName", englishName).setRequestId(REQUEST_SAVE_ENGLISH_NAME);
        // The save result comes back under REQUEST_SAVE_ENGLISH_NAME in onResponse or
        // onRequestError.
        req.setUrl(ApiUrls.resetEnlishNameUrl).send((Object) this);
    }

    /**
     * While saving, the spinner runs and the button text is blanked; hiding stops the spinner and
     * restores the button label. The null checks cover hosts where initViews never assigned these
     * views.
     */
    private void showSaving(boolean show) {
        if (show) {
            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
                AnimationHelper.start(loadingView);
            }
            if (saveButton != null) {
                saveButton.setText("");
            }
        } else {
            if (loadingView != null) {
                AnimationHelper.stop(loadingView);
                loadingView.setVisibility(View.GONE);
            }
            if (saveButton != null) {
                saveButton.setText("保存");
            }
        }
    }

    private void initViews() {
        // The panel path assigns the input, spinner and button; the direct path leaves them null
        // and needs courseData to go on.
        if (TextUtils.isEmpty(UserSession.getUser().nickNameEn)) {
            ViewHelper.setVisibility(rootView, R.id.mLlSetEnName, View.VISIBLE);
            rootView.setBackgroundColor(0x88000000);
            nameInput = (EditText) findView(R.id.mEdEnName);
            showSoftInput(true, nameInput);
            loadingView = (ImageView) findView(R.id.mDlgLoading);
            saveButton = (Button) findView(R.id.mBtnSave);
        } else {
            if (courseData == null) {
                return;
            }
            enterCourse();
        }
    }

    public void enterCourse() {
        if (TextUtils.isEmpty(courseData.getString("cId"))) {
            // 无 课程 id,直接退出到上一页
            close(true);
            return;
        }
        showLoading(false);
        // The join request reports back under REQUEST_ENTER_COURSE, and the loading shown here is
        // cleared in onResponse or onRequestError.
        RequestBuilder req = new RequestBuilder().setListener(this);
        req.addParam("courseId", courseData.getString("cId")).setRequestId(REQUEST_ENTER_COURSE);
        req.setUrl(ApiUrls.joinClassUrl).send((Object) this);
    }

    public void openClassRoom() {
        // Forwards the same course Bundle under "data" to the classroom, then closes this host.
        Intent intent = new Intent(rootView.getContext(), OpenClassAct.class);
        intent.putExtra("data", courseData);
        startActivity(intent);
        close(true);
    }

    private String englishName;
    private EditText nameInput;
    private Bundle courseData;
    private ImageView loadingView;
    private Button saveButton;

    @Override
    public void onRequestError(int requestId, int type, String errorMessage, Throwable exception) {
        // hideLoading runs for every failed request. A failed join closes the host after showing
        // the server message or a fallback toast, while a failed save keeps the panel open so the
        // user can try again.
        hideLoading();
        switch (requestId) {
            case REQUEST_ENTER_COURSE:
                if (TextUtils.isEmpty(errorMessage)) {
                    showToast("网络连接失败,请检查你的网络");
                } else {
                    showToast(errorMessage);
                }
                close(true);
                break;
            case REQUEST_SAVE_ENGLISH_NAME:
                showSaving(false);
                showToast("英文名设置失败，请检查你的网络");
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onResponse(String tag, ResponseData data) {
        switch (data.requestId) {
            case REQUEST_ENTER_COURSE:
                if (data.getStatus() == 1) {
                    // 进入课程
                    openClassRoom();
                } else {
                    hideLoading();
                    showToast("进入课程失败，请稍后重试");
                    close(true);
                }
                break;
            case REQUEST_SAVE_ENGLISH_NAME:
                showSaving(false);
                // The panel is hidden and the dim background cleared before going on; the stored
                // name is the one validated in saveEnglishName, and the join runs only if course
                // data was passed.
                ViewHelper.setVisibility(rootView, R.id.mLlSetEnName, View.GONE);
                rootView.setBackgroundColor(Color.TRANSPARENT);
                UserSession.setNickNameEn(englishName);
                if (courseData != null) {
                    enterCourse();
                }
                break;
            default:
                break;
        }
        return false;
    }
}

/*
 * Fetches and shows one teacher's name, college text and photo. onCreateView builds the views once
 * and calls initData, which reads the "teacherID" argument and sends it as "tid". onResponse fills
 * the views through showTeacher when teacherInfo is present, and onRequestError hides loading and
 * shows a toast.
 */
package com.telnevia.talk.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.bean.lesson.TeacherInfoBean;
import com.telnevia.talk.home2.FeedbackFragment;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.talk51.afast.utils.StringUtil;
import com.talk51.afast.view.RecycleImageView;

import app.frame.ClickGuard;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * 外教信息页面
 */
public class SpecialTeacherFragment extends BaseTitleFragment implements RequestBuilder.RequestListener2, ApiCallback {
    private TextView     nameView;
    private String       teacherId;
    private RecycleImageView photoView;
    private TextView     collegeView;
    /**
     * Lets onClick drop clicks that follow too quickly on a previous one.
     */
    private ClickGuard   clickGuard = new ClickGuard();
    public static final int TEACHER_PAGE_ID = 3900;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is reused, so the lookups and the teacher request happen only once per
        // fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_lesson_special_teacher, null);
            setPageName("外教信息页面");
            setTitles("返回", "关于口语老师", null);
            photoView = (RecycleImageView) findView(R.id.mIvTeacherPhoto);
            nameView = (TextView) findView(R.id.mTvTeaName);
            collegeView = (TextView) findView(R.id.mTvTeaContent);
            initData();
        }
        return rootView;
    }

    public void initData() {
        teacherId = getArguments().getString("teacherID");
        if ( StringUtil.isEmpty(teacherId )){
            // An empty or missing argument falls back to a fixed teacher id.
            teacherId = "4203";//未传入时使用默认老师ID
        }
        requestTeacherInfo();
    }

    @Override
    public void onClick(View v) {
        if (clickGuard.isFastClick()) {
            return;
        }
        switch (v.getId()) {
            // The advice button opens the feedback page; other clicks, such as the title's back
            // button, go to the base class.
            case R.id.mBtnAdvice:
                pushFragment(new FeedbackFragment(), 2);
                break;
            default:
                super.onClick(v);
        }
    }

    private void requestTeacherInfo() {
        showLoading(true);
        RequestBuilder request = new RequestBuilder().setListener(this);
        request.addParam("tid",teacherId);
        request.setUrl(ApiUrls.getTeacherInfoUrl).send(this);
    }

    @Override
    public boolean onResponse(String actionId, ResponseData datas) {
        TeacherInfoBean teacher = datas.getObject(TeacherInfoBean.class, "res", "teacherInfo");
        // A response without teacherInfo leaves the views empty, but loading is still hidden.
        if (teacher != null) {
            showTeacher(teacher);
        }
        hideLoading();
        return true;
    }

    @Override
    public void onRequestError(int supportApi, int errCode, String msg, Throwable e) {
        hideLoading();
        showToast(ResponseData.errorMessage(errCode, msg, "获取老师信息失败"));
    }

    private void showTeacher(TeacherInfoBean teacher) {
        String imgUrl = teacher.getAvatar();
        nameView.setText(teacher.getTeaName());
        collegeView.setText(teacher.getCollege());
        // Options are rebuilt on each call, with the same default teacher image as placeholder,
        // fallback and error image.
        DisplayImageOptions imageOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_teacher_normal,R.drawable.bg_teacher_normal,R.drawable.bg_teacher_normal, 300);
        photoView.init(imgUrl, imageOptions);
    }
}

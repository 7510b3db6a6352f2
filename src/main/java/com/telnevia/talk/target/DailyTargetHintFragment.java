/*
 * Shows a one-screen daily-goal hint with the signed-in user's avatar, and adjusts its texts,
 * colours and visibility by the hint type passed in the arguments (1, 2 or 3). The view tree is
 * built once and kept in rootView: initHintViews resolves the widgets, then fillHintContent fills
 * them. A click on the cancel or set button closes the page and logs an analytics event. The set
 * button also opens SentenceAct in LearnTargetFragment's target-only mode.
 */
package com.telnevia.talk.target;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.activity.SentenceAct;
import com.telnevia.talk.bean.acc.UserBean;
import com.telnevia.talk.cache.store.UserKeys;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.talk51.afast.view.RecycleImageView;

import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.Closeables;

/**
 * [每日目标提示]
 */
public class DailyTargetHintFragment extends BaseTitleFragment implements View.OnClickListener {
    private static final String PV_TARGET_NOTIFY = "tj_target_notify";

    public static final String ARG_HINT_TYPE = "hintType";
    public static final int HINT_TYPE_ONE = 1;
    public static final int HINT_TYPE_TWO = 2;
    public static final int HINT_TYPE_THREE = 3;

    public static final int REQUEST_HINT_CODE = 5800;

    private UserBean user;
    private RecycleImageView mIvPhoto;// 头像
    private TextView mTvCont;
    private TextView mTvGood;
    private TextView mTvFirst;
    private TextView mTvSet;// 设定目标按钮
    private TextView mTvCount, mTvDay, mTvDesc1, mTvDesc2, mTvDesc3;
    public DisplayImageOptions imageOptions;// 头像加载选项
    public int hintType;// 提示类型

    @Override
    public View onCreateView(LayoutInflater mInflater, ViewGroup mContainer, Bundle savedInstanceState) {
        // rootView survives view recreation, so inflating, reading arguments and filling run only
        // on the first call; later calls return the same tree.
        if (rootView == null) {
            rootView = mInflater.inflate(R.layout.frag_taghint, null);
            Bundle extra = getArguments();
            if (extra != null) {
                // With no arguments, hintType stays 0, which matches none of the three types, so
                // fillHintContent keeps the layout's default texts and visibility.
                hintType = extra.getInt(ARG_HINT_TYPE);
            }
            // One placeholder drawable serves as the loading, empty and failure image for the
            // avatar.
            imageOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_nologin_person, R.drawable.bg_nologin_person,
                    R.drawable.bg_nologin_person, 300);
            // Views must be resolved before fillHintContent, which writes to them without null
            // checks.
            initHintViews();
            fillHintContent();
            setLeftText("每日目标提示");
        }
        return rootView;
    }

    private void initHintViews() {
        mIvPhoto = (RecycleImageView) findView(R.id.mIvPhoto);
        mTvCont = (TextView) findView(R.id.mTvCont);
        mTvGood = (TextView) findView(R.id.mTvGood);
        mTvCount = (TextView) findView(R.id.mTvCount);
        mTvDay = (TextView) findView(R.id.mTvDay);
        mTvDesc1 = (TextView) findView(R.id.mTvDesc1);
        mTvDesc2 = (TextView) findView(R.id.mTvDesc2);
        mTvDesc3 = (TextView) findView(R.id.mTvDesc3);
        mTvSet = (TextView) findView(R.id.mTvSet);
    }

    private void fillHintContent() {
        // The session user is read with no null check because the avatar is read from it at once,
        // so this page expects a user to be present.
        user = UserKeys.UserSession.getUser();
        mIvPhoto.init(user.avatar, imageOptions);
        if (hintType == HINT_TYPE_ONE) {
            mTvDesc2.setText("so easy ? ");
            mTvDesc3.setVisibility(View.VISIBLE);
        } else if (hintType == HINT_TYPE_TWO) {
            int blackColor = Closeables.ViewHelper.getColor(mTvCount, R.color.gray);
            mTvCount.setTextColor(blackColor);
            mTvDay.setTextColor(blackColor);
            mTvDesc1.setText(R.string.lesson_taghint3);
            mTvDesc2.setText(R.string.lesson_taghint4);
            mTvDesc2.setTextColor(blackColor);
            mTvDesc3.setVisibility(View.GONE);
            mTvSet.setText("");
            mTvCont.setVisibility(View.VISIBLE);
            mTvGood.setVisibility(View.GONE);
        } else if (hintType == HINT_TYPE_THREE) {
            // mTvFirst is resolved only in this branch, so it stays null for the other hint types.
            mTvFirst = (TextView) findView(R.id.mTvFirst);
            mTvDay.setText("");
            mTvCount.setVisibility(View.GONE);
            mTvFirst.setText("今天你已完成");
            mTvDesc1.setText("");
            mTvSet.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        // Both handled buttons close the page first. mTvSet then starts SentenceAct with
        // LearnTargetFragment's request code and MODE_TARGET, so only the target page appears
        // there.
        switch (v.getId()) {
            case R.id.mTvCancel:
                close(false);
                Analytics.onEvent(PV_TARGET_NOTIFY, hintType == HINT_TYPE_TWO ? "" : "");
                break;
            case R.id.mTvSet:
                close(false);
                new ActivityHost.ActivityLauncher(getActivity(), SentenceAct.class, LearnTargetFragment.REQUEST_SENTENCE)
                        .put(LearnTargetFragment.ARG_TARGET_ID, LearnTargetFragment.MODE_TARGET).start();
                Analytics.onEvent(PV_TARGET_NOTIFY, hintType == HINT_TYPE_TWO ? "" : "");
                break;
        }

    }

}

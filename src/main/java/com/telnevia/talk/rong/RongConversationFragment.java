/*
 * Fragment form of the conversation screen: it takes its rong URI from its arguments, points a
 * child ConversationFragment at it and runs the same blacklist flow, in which an asynchronous
 * status query sets isBlack and the popup's add or remove call reports back through
 * BlacklistOperationCallback. onCreateView inflates the view once, then runs initTitleView,
 * initData and checkReconnect in that order.
 */
package com.telnevia.talk.rong;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.home2.BaseTitleFragment;

import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.Locale;

public class RongConversationFragment extends BaseTitleFragment implements BlacklistScreen {
    private String targetId;//对话发起者id
    private String targetIds;
    private Conversation.ConversationType conversationType;
    private TextView titleView;

    /**
     * Created on the first showSelectMenu and reused; dismissPopup and the menu clicks act on it.
     */
    PopupWindow popupWindow;
    private static final String KEY_RONG_URI = "rongUri";
    /**
     * Written by both callbacks through setBlack; decides which menu item is hidden.
     */
    boolean isBlack = false;
    RongIMClient.ResultCallback resultCallback = new BlacklistStatusCallback(this);
    RongIMClient.OperationCallback operationCallback = new BlacklistOperationCallback(this);//添加黑名单回调

    /**
     * Same rule as ConversationActivity.create: only a VIEW intent whose URI has scheme rong and
     * host com.dashe.tallkk yields a fragment, with the URI under KEY_RONG_URI for onCreateView to
     * read; anything else gives null.
     */
    public static RongConversationFragment create(Intent intent){
        RongConversationFragment fragment = null;
        String action=intent.getAction();

        if(!(TextUtils.isEmpty(action)||!(action.equals("android.intent.action.VIEW")))){
            Uri uri = intent.getData();
            if(uri.getScheme().equals("rong") && uri.getHost().equals("com.dashe.tallkk")){
                Bundle b = new Bundle();
                b.putParcelable(KEY_RONG_URI, uri);
                fragment = new RongConversationFragment();
                fragment.setArguments(b);

            }
        }
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An existing rootView is returned as is, so the setup below runs only when the view is
        // first inflated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.rong_conversation, null);
        } else {
            return rootView;
        }

        final Bundle args = getArguments();
        // Missing arguments or URI close the fragment; the inflated view is still returned.
        if (args == null) {
            close(true);
            return rootView;
        }

        Uri uri = args.getParcelable(KEY_RONG_URI);
        if (uri == null) {
            close(true);
            return rootView;
        }
//        融云与titloe 相关
        initTitleView();

        // initTitleView has run already because initData sets the title on titleView;
        // checkReconnect comes after because it reads the type and target set here.
        initData(uri);

        checkReconnect(uri);

        setLeftText("聊天界面");
        return rootView;
    }

    /**
     * 展示如何从 Intent 中得到 融云会话页面传递的 Uri
     */
    private void initData(Uri uri) {
        Log.e("rongyunuri", uri + "");
        targetId = uri.getQueryParameter("targetId");
        targetIds = uri.getQueryParameter("targetIds");

        // E.g. a URI ending in /private gives PRIVATE; Locale.US keeps the case mapping
        // independent of device language, and an unknown name makes valueOf throw
        // IllegalArgumentException.
        String conversationType = uri.getLastPathSegment().toUpperCase(Locale.US);
        RongConversationFragment.this.conversationType = Conversation.ConversationType.valueOf(conversationType);

        enterFragment(this.conversationType, targetId);

        String title = uri.getQueryParameter("title");
        // An absent or empty title falls back to the target id.
        setActionBarTitle(TextUtils.isEmpty(title) ? targetId : title);

        // The answer arrives later in BlacklistStatusCallback, so isBlack stays false until then.
        RongIMClient.getInstance().getBlacklistStatus(targetId, resultCallback);//检测是不是黑名单

    }

    /**
     * 判断是否是 Push 消息，判断是否需要做 connect 操作
     */
    private void checkReconnect(Uri intent) {

        //push或通知过来
        if (intent != null && intent.getScheme().equals("rong")) {
            //判断intent中的push为true，或融云未连接时，重连
            if (intent.getQueryParameter("push") != null
                    && intent.getQueryParameter("push").equals("true")
                    || RongIM.getInstance() == null || RongIM.getInstance().getRongIMClient() == null) {
                // Since && binds tighter than ||, this runs for push=true or when RongIM or its
                // client is missing, calling RongImManager.setLoggedIn(true) instead of setting
                // the URI again.
                RongImManager.setLoggedIn(true);
            } else {
                enterFragment(conversationType, targetId);
            }
        }
    }

    /**
     * 加载会话页面 ConversationFragment
     *
     * @param conversationType 会话类型
     * @param targetId         会话 Id
     */
    private void enterFragment(Conversation.ConversationType conversationType, String targetId) {

//        获取ConversationFragment对象
        ConversationFragment fragment = (ConversationFragment) getChildFragmentManager().findFragmentById(R.id.conversation);
        Uri uri = Uri.parse("rong://" + getActivity().getApplicationInfo().packageName).buildUpon()
                .appendPath("conversation").appendPath(conversationType.getName().toLowerCase())
                .appendQueryParameter("targetId", targetId).build();
        //为 ConversationFragment 设置数据的 Uri
        fragment.setUri(uri);
    }

    private void initTitleView() {

        titleView = (TextView) findView(R.id.tv_title);
    }

    private void setActionBarTitle(String titlee) {

        titleView.setText(titlee);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Add and delete dismiss the menu before their call, whose result returns through
            // operationCallback.
            case R.id.mTvLeft:
                close(false);
                break;
            case R.id.mTvRight:
                showSelectMenu();
                break;
            case R.id.bt_cancle:
                popupWindow.dismiss();
                break;
            case R.id.tv_add:
                popupWindow.dismiss();
                RongIMClient.getInstance().addToBlacklist(targetId, operationCallback);
                break;
            case R.id.tv_delete:
                popupWindow.dismiss();
                RongIMClient.getInstance().removeFromBlacklist(targetId, operationCallback);
                break;

        }

    }


    /**
     * Inflates a fresh menu each time and shows only the action matching isBlack: remove when
     * blacklisted, add otherwise.
     */
    private void showSelectMenu() {


        View mView = View.inflate(getActivity(), R.layout.pop_blacklist_menu, null);
        TextView add = (TextView) mView.findViewById(R.id.tv_add);
        TextView delete = (TextView) mView.findViewById(R.id.tv_delete);
        if (isBlack) {//是黑名单
            add.setVisibility(View.GONE);
        } else {
            delete.setVisibility(View.GONE);
        }
        mView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_yiyue));//先loading 动画效果
//        加载popupwindow的ui 进入
        LinearLayout ll_popup = (LinearLayout) mView.findViewById(R.id.ll_popup);

        ll_popup.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_bottom_in_yiyue));

        // A tap anywhere on the menu's root view dismisses it.
        mView.setOnClickListener(new PopupDismissListener(this));
        if (popupWindow == null) {
//        处理popuwindow 显示不全的情况
            popupWindow = new PopupWindow(getActivity());
            // Full-screen, focusable and outside-touchable with a background drawable, so the menu
            // covers the window and a touch outside its content can close it.
            popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);

        }
        popupWindow.setContentView(mView);//显示内容的view
        // titleView only supplies the window; the popup sits at its bottom.
        popupWindow.showAtLocation(titleView, Gravity.BOTTOM, 0, 0);
        popupWindow.update();


    }

    @Override
    public boolean isBlack() {
        return isBlack;
    }

    @Override
    public void setBlack(boolean black) {
        isBlack = black;
    }

    @Override
    public void showShortToast(Object msg) {
        // Callback messages go to the base fragment's showToast.
        showToast(msg);
    }

    @Override
    public void dismissPopup() {
        popupWindow.dismiss();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}

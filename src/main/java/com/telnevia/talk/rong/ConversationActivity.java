/*
 * Opens a chat with one target from the rong URI in its launch intent, pointing a
 * ConversationFragment at it and tracking whether the target is blacklisted. onCreate runs
 * setActionBar, initData and isReconnect in that order; initData starts an asynchronous status
 * query whose BlacklistStatusCallback sets isBlack. The right title button opens a bottom popup
 * offering add or remove according to isBlack, and the chosen call reports back through
 * BlacklistOperationCallback, which toasts and flips isBlack.
 */
package com.telnevia.talk.rong;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.talk51.afast.utils.ToastUtils;

import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.Locale;

/**
 * 会话界面。
 */
public class ConversationActivity extends FragmentActivity implements View.OnClickListener, BlacklistScreen {

    private String mTargetId;//对话发起者id
    private String mTargetIds;
    private Conversation.ConversationType mConversationType;
    private TextView mTitle;
    /**
     * Created by the first showSelectMenu and reused afterwards; only its content view is replaced
     * each time.
     */
    PopupWindow mPopupWindow;
    private static final String kUri="rongUri";
    /**
     * Written by both callbacks through setBlack; decides which menu item showSelectMenu hides.
     */
    boolean isBlack = false;
    RongIMClient.ResultCallback mResultCallBack = new BlacklistStatusCallback(this);
    RongIMClient.OperationCallback mOperationCallback = new BlacklistOperationCallback(this);//添加黑名单回调

    /**
     * 初始化
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rong_conversation);
        Intent intent = getIntent();

        // Without an intent or a data URI there is nothing to show, so the activity finishes at
        // once.
        if (intent == null) {
            finish();
        } else {
            Uri rongUri = intent.getData();
            if (rongUri == null) {
                finish();
            } else {

                // setActionBar must come first because initData writes the title into the view it
                // looks up.
                setActionBar();
                initData(rongUri);
                isReconnect(rongUri);
            }
        }

    }
    /**
     * Returns a RongConversationFragment only for a VIEW intent whose URI has scheme rong and host
     * com.dashe.tallkk, with the URI stored under the rongUri key the fragment reads; any other
     * intent gives null.
     */
    public static RongConversationFragment create(Intent intent){
        RongConversationFragment fragment = null;
        String action=intent.getAction();

        // Reduces to: action is non-empty and equals VIEW.
        if(!(TextUtils.isEmpty(action)||!(action.equals("android.intent.action.VIEW")))){
            Uri uri = intent.getData();
            if(uri.getScheme().equals("rong") && uri.getHost().equals("com.dashe.tallkk")){
                Bundle b = new Bundle();
                b.putParcelable(kUri, uri);
                fragment = new RongConversationFragment();
                fragment.setArguments(b);

            }
        }
        return fragment;
    }

    /**
     * 展示如何从 Intent 中得到 融云会话页面传递的 Uri
     */
    private void initData(Uri uri) {
        Log.e("rongyunuri", uri + "");
        mTargetId = uri.getQueryParameter("targetId");
        mTargetIds = uri.getQueryParameter("targetIds");

        // The last path segment names the type, e.g. .../conversation/private becomes PRIVATE;
        // Locale.US keeps the upper-casing independent of device language, and an unknown name
        // makes valueOf throw IllegalArgumentException.
        String conversationType = uri.getLastPathSegment().toUpperCase(Locale.US);
        mConversationType = Conversation.ConversationType.valueOf(conversationType);

        enterFragment(mConversationType, mTargetId);

        String title = uri.getQueryParameter("title");
        // An absent or empty title falls back to the target id.
        setActionBarTitle(TextUtils.isEmpty(title)?mTargetId:title);

        // The answer arrives later in BlacklistStatusCallback, so isBlack stays false until then.
        RongIMClient.getInstance().getBlacklistStatus(mTargetId,mResultCallBack);//检测是不是黑名单

    }

    /**
     * 判断是否是 Push 消息，判断是否需要做 connect 操作
     */
    private void isReconnect(Uri intent) {

        //push或通知过来
        if (intent != null && intent.getScheme().equals("rong")) {
            //判断intent中的push为true，或融云未连接时，重连
            if (intent.getQueryParameter("push") != null
                    && intent.getQueryParameter("push").equals("true")
                    || RongIM.getInstance() == null || RongIM.getInstance().getRongIMClient() == null) {
                // Since && binds tighter than ||, this branch runs for push=true or when RongIM or
                // its client is missing, and calls RongImManager.setLoggedIn(true) instead of
                // setting the fragment URI again.
                RongImManager.setLoggedIn(true);
            } else {
                enterFragment(mConversationType, mTargetId);
            }
        }
    }

    /**
     * 加载会话页面 ConversationFragment
     *
     * @param mConversationType 会话类型
     * @param mTargetId         会话 Id
     */
    private void enterFragment(Conversation.ConversationType mConversationType, String mTargetId) {

    //获取ConversationFragment对象
        ConversationFragment fragment = (ConversationFragment) getSupportFragmentManager().findFragmentById(R.id.conversation);

        Uri uri = Uri.parse("rong://" + getApplicationInfo().packageName).buildUpon()
                .appendPath("conversation").appendPath(mConversationType.getName().toLowerCase())
                .appendQueryParameter("targetId", mTargetId).build();
        //为 ConversationFragment 设置数据的 Uri
        fragment.setUri(uri);
    }

    private void setActionBar() {

        mTitle = (TextView) findViewById(R.id.tv_title);
    }

    private void setActionBarTitle(String titlee) {

        mTitle.setText(titlee);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The add and delete items dismiss the menu before their call; the outcome returns
            // through mOperationCallback.
            case R.id.mTvLeft:
                finish();
                break;
            case R.id.mTvRight:
                showSelectMenu();
                break;
            case R.id.bt_cancle:
                mPopupWindow.dismiss();
                break;
            case R.id.tv_add:
                mPopupWindow.dismiss();
                RongIMClient.getInstance().addToBlacklist(mTargetId,mOperationCallback);
                break;
            case R.id.tv_delete:
                mPopupWindow.dismiss();
                RongIMClient.getInstance().removeFromBlacklist(mTargetId,mOperationCallback);
                break;

        }

    }
    /**
     * Inflates a fresh menu each time and leaves visible only the action that fits isBlack: remove
     * when blacklisted, add otherwise.
     */
    private void showSelectMenu() {
        View mView = View.inflate(this, R.layout.pop_blacklist_menu, null);
        TextView add = (TextView) mView.findViewById(R.id.tv_add);
        TextView delete = (TextView) mView.findViewById(R.id.tv_delete);
        if(isBlack){//是黑名单
            add.setVisibility(View.GONE);
        }
        else{
            delete.setVisibility(View.GONE);
        }
        mView.startAnimation(AnimationUtils.loadAnimation(this,R.anim.fade_in_yiyue));//先loading 动画效果
//        加载popupwindow的ui 进入
        LinearLayout ll_popup = (LinearLayout) mView.findViewById(R.id.ll_popup);

        ll_popup.startAnimation(AnimationUtils.loadAnimation(this,R.anim.push_bottom_in_yiyue));

        // A tap anywhere on the menu's root view dismisses it.
        mView.setOnClickListener(new PopupDismissListener(this));
        if (mPopupWindow == null) {
//        处理popuwindow 显示不全的情况
            mPopupWindow = new PopupWindow(this);
            // Full-screen, focusable and outside-touchable with a background drawable, so the menu
            // covers the window and a touch outside its content can close it.
            mPopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            mPopupWindow.setFocusable(true);
            mPopupWindow.setOutsideTouchable(true);

        }
        mPopupWindow.setContentView(mView);//显示内容的view
        // mTitle only supplies the window; Gravity.BOTTOM with zero offsets places the popup at
        // its bottom.
        mPopupWindow.showAtLocation(mTitle, Gravity.BOTTOM,0,0);
        mPopupWindow.update();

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
    public Context getContext() {
        return this;
    }

    @Override
    public void dismissPopup() {
        mPopupWindow.dismiss();
    }

    public void showShortToast(Object msg) {
        if (msg != null) {
            ToastUtils.showShortToast(String.valueOf(msg));
        }
    }
}

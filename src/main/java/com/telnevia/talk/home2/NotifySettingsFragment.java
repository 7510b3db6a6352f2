/*
 * Shows nine on/off notification switches and a time picker for the study reminder. Each switch is
 * first set from a local map store, and a server response then overrides switches 1, 2, 6 and 8. A
 * tap flips the switch in switchStates, animates its knob and redraws its row. Only those four
 * switches are also sent to the server, with the switch index as the request id, so
 * onRequestFinished can flip the same index back. The chosen time stays in pendingNotifyTime until
 * onDestroyView, which writes every switch, saves a changed time and pushes the combined chat
 * setting to the IM manager.
 */
package com.telnevia.talk.home2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.adapter.PaddedListAdapter;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.bean.acc.MsgNotifyBean;
import com.telnevia.talk.cache.store.UserKeys.UserSession;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.rong.RongImManager;
import com.telnevia.talk.service.LocalService;
import com.telnevia.talk.service.PushConstants;
import com.telnevia.talk.target.StudyTarget;
import app.database.LocalDb;
import app.frame.Analytics;
import app.frame.Closeables.ViewHelper;

/**
 * 消息设置页面
 */
public class NotifySettingsFragment extends BaseTitleFragment implements RequestBuilder.HttpListener, PushConstants {

    /**
     * Request id for loading the remote switch states. No uploaded switch index (1, 2, 6 or 8)
     * equals 3, so the response callbacks can tell the load from uploads by id alone.
     */
    private static final int NOTIFY_REQUEST_TYPE = 3;
    private static final String TJ_SWITCH_EVENT = "tj_msg_switch";
    /**
     * Row views by switch index: index i holds layout row RlMsgCenter(i+1). SWITCH_KEYS,
     * switchStates and centerIcons use the same index.
     */
    private RelativeLayout[] centerRows = new RelativeLayout[9];
    /**
     * Toggle knob inside each row, found by the shared id IvButton.
     */
    private ImageView[] centerIcons = new ImageView[9];
    private RelativeLayout rlChangeTime;// 设置通知时间style区域
    private RelativeLayout container;
    private TextView notifyTimeText; // 用于附加显示通知时间
    /**
     * Set while the picker view is attached to container, so onBackPressed can remove it instead
     * of leaving the page.
     */
    private boolean timePickerShowing = false;
    /**
     * Times are encoded as hour * 100 + minute, so 2130 means 21:30. The default when nothing is
     * stored is 2100.
     */
    private int notifyTime; // 保存的通知时间
    /**
     * Holds the picker's choice. It is written to storage only when it differs from notifyTime in
     * onDestroyView.
     */
    private int pendingNotifyTime; // 正在选择的通知时间
    private LocalDb.LocalMapStore switchPrefs;
    private boolean[] switchStates = new boolean[9]; // 各开关当前的状态
    public static final int NOTIFY_REQUEST_CODE = 5200;

    /**
     * Horizontal knob shift in pixels for slideIcon; it is reset to 10 on every call.
     */
    private float slideOffset = 0f;
    /**
     * Knob layout params, built lazily from the first icon seen in each state and then shared by
     * every icon in that state. Right-aligned means on, left-aligned means off.
     */
    private RelativeLayout.LayoutParams hiddenIconParams = null, shownIconParams = null;

    private LinearLayout llMsgSettingChild;

    /** 用于保存时间选择的本地key */
    private static final String NOTIFY_TIME_KEY2 = "learn_notify_time";
    /** 各设置项对应的本地key */
    private static final String[] SWITCH_KEYS = new String[] { "all", "comment", "reply", "new_less", "say", "learn_notify",
            "", "chat" , "follow"};

    /**
     * Values written to the store. On reading, only OFF_VALUE counts as off, so any other stored
     * value reads as on.
     */
    private static final int ON_VALUE = 1;
    private static final int OFF_VALUE = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated root is kept when the view is recreated, so binding and switch loading run
        // only on first creation. Later calls reuse the existing views and state.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_acc_msg_notify, null);

            setLeftText("消息开关页面");
            setTitles("", "", null);

            bindViews();
            initSwitches();
        }
        return rootView;
    }

    /** 绑定控件 */
    private void bindViews() {
        // Every slot must be filled, because the knob lookup below reads each row.
        centerRows[0] = findView(R.id.RlMsgCenter1);
        centerRows[1] = findView(R.id.RlMsgCenter2);
        centerRows[2] = findView(R.id.RlMsgCenter3);
        centerRows[3] = findView(R.id.RlMsgCenter4);
        centerRows[4] = findView(R.id.RlMsgCenter5);
        centerRows[5] = findView(R.id.RlMsgCenter6);
        centerRows[6] = findView(R.id.RlMsgCenter7);
        centerRows[7] = findView(R.id.RlMsgCenter8);
        centerRows[8] = findView(R.id.RlMsgCenter9);

        rlChangeTime = findView(R.id.mRlChangeTime);
        container = findView(R.id.mRlContainer);
        notifyTimeText = findView(R.id.mTvNotifyTime);
        // Each row must contain an IvButton child, since updateSwitchView reads its layout params.
        for (int i = 0; i < centerRows.length; ++i)
            centerIcons[i] = (ImageView) centerRows[i].findViewById(R.id.IvButton);
        llMsgSettingChild = (LinearLayout) findView(R.id.LlMsgSettingChild);
    }

    /** 初始化开关, 并加载远程设置来覆盖本地 */
    public void initSwitches() {
        // Local values are applied and drawn first. loadRemoteSettings then replaces the four
        // server-backed switches once the response arrives.
        switchPrefs = new LocalDb.LocalMapStore("msg_switch");

        final int count = centerRows.length;
        for (int i = 0; i < count; ++i) {
            // Only an explicit OFF_VALUE turns a switch off; a stored 1 or 0 both give true.
            switchStates[i] = switchPrefs.getInt(SWITCH_KEYS[i]) != OFF_VALUE ? true : false;
            updateSwitchView(i); // 根据开关布局
        }
        // 有提醒时, 再显示时间设置
        rlChangeTime.setVisibility(switchStates[5] ? View.VISIBLE : View.GONE);
        // 显示通知时间
        notifyTime = switchPrefs.getInt(NOTIFY_TIME_KEY2, 2100);
        // The picker starts from the saved time. If the user leaves without choosing, the two stay
        // equal and onDestroyView skips the time save.
        pendingNotifyTime = notifyTime;
        notifyTimeText.setText(String.format("", notifyTime / 100, notifyTime % 100));
        // 加载远程设置
        loadRemoteSettings();
    }

    /** 根据开关状态对应显示开关布局 */
    public void updateSwitchView(int iswitch) {
        // Redraws one row from switchStates: its background drawable, its knob position and, for
        // switch 0, the child settings block. Callers change switchStates before calling.
        if (switchStates[iswitch]) {
            centerRows[iswitch].setBackgroundResource(R.drawable.icon_msg_notify_setting1);
            if (shownIconParams == null) {
                // The first icon's current width and height seed a new params object. Later icons
                // reuse that single shared instance, which carries only the alignment rules.
                shownIconParams = (LayoutParams) centerIcons[iswitch].getLayoutParams();
                shownIconParams = new LayoutParams(shownIconParams.width, shownIconParams.height);
                shownIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                shownIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
            }
            centerIcons[iswitch].setLayoutParams(shownIconParams);
            centerIcons[iswitch].requestLayout();
        } else {
            centerRows[iswitch].setBackgroundResource(R.drawable.icon_msg_notify_setting2);
            if (hiddenIconParams == null) {
                hiddenIconParams = (LayoutParams) centerIcons[iswitch].getLayoutParams();
                hiddenIconParams = new LayoutParams(hiddenIconParams.width, hiddenIconParams.height);
                hiddenIconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                hiddenIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
            }
            centerIcons[iswitch].setLayoutParams(hiddenIconParams);
        }

        // Only the master switch 0 has an extra effect: turning it off hides llMsgSettingChild.
        switch (iswitch) {
            case 0:// all
                if (switchStates[iswitch])// 显示开
                    llMsgSettingChild.setVisibility(View.VISIBLE);
                else// 显示关
                    llMsgSettingChild.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 选择时间窗的选择按钮
            case R.id.mTvComplete:
                // hourList is null until the picker has been opened once.
                if (hourList != null) {
                    // The top visible row of each list is taken as the choice: hour row 7 and
                    // minute row 1 give 7 * 100 + 1 * 30 = 730, that is 07:30.
                    pendingNotifyTime = hourList.getFirstVisiblePosition() * 100
                            + minuteList.getFirstVisiblePosition() * 30;
                    notifyTimeText.setText(String.format("", pendingNotifyTime / 100,
                            pendingNotifyTime % 100));
                }
            // The complete case has no break, so after recording the choice it runs this case too.
            // The picker is removed either way, and the view is kept for reuse.
            case R.id.mTvCancel:
                if (timePickerView != null) {
                    container.removeView(timePickerView);
                    timePickerShowing = false;
                }
                break;

            // Switch 0 and switches 3, 4, 5 and 7 are local only and are saved in onDestroyView.
            // Switches 1, 2, 6 and 8 are also uploaded.
            case R.id.RlMsgCenter1:// 所有消息推送
                switchStates[0] = (switchStates[0]) ? false : true;
                slideIcon(centerIcons[0], switchStates[0]);
                updateSwitchView(0);
                Analytics.onEvent(TJ_SWITCH_EVENT, "");
                break;
            case R.id.RlMsgCenter2:// 点评老师推送
                switchStates[1] = !switchStates[1];
                slideIcon(centerIcons[1], switchStates[1]);
                // Sends 1 for on and 0 for off. The local state is already flipped, and
                // onRequestFinished may flip it back.
                uploadPushStatus(1, switchStates[1] ? 1 : 0);
                updateSwitchView(1);
                Analytics.onEvent(TJ_SWITCH_EVENT, "");
                break;
            case R.id.RlMsgCenter3:// 点评语推送
                switchStates[2] = !switchStates[2];
                slideIcon(centerIcons[2], switchStates[2]);
                uploadPushStatus(2, switchStates[2] ? 1 : 0);
                updateSwitchView(2);
                Analytics.onEvent(TJ_SWITCH_EVENT, "");
                break;
            case R.id.RlMsgCenter7:// pk推送
                switchStates[6] = !switchStates[6];
                slideIcon(centerIcons[6], switchStates[6]);
                uploadPushStatus(6, switchStates[6] ? 1 : 0);
                updateSwitchView(6);
                Analytics.onEvent(TJ_SWITCH_EVENT, "");
                break;
            // Row RlMsgCenter9 is switch index 8, which is uploaded as push type 4.
            case R.id.RlMsgCenter9:
                switchStates[8] = !switchStates[8];
                slideIcon(centerIcons[8], switchStates[8]);
                uploadPushStatus(8, switchStates[8] ? 1 : 0);
                updateSwitchView(8);
                Analytics.onEvent(TJ_SWITCH_EVENT, "");
                break;
            // Row 8 is index 7; together with switch 0 it decides the IM receive-chat flag in
            // onDestroyView.
            case R.id.RlMsgCenter8:// 系统聊天开关
                switchStates[7] = (switchStates[7]) ? false : true;
                slideIcon(centerIcons[7], switchStates[7]);
                updateSwitchView(7);
                Analytics.onEvent(TJ_SWITCH_EVENT, "");
                break;
            case R.id.RlMsgCenter4:// 新课程上线提醒
                switchStates[3] = (switchStates[3]) ? false : true;
                slideIcon(centerIcons[3], switchStates[3]);
                updateSwitchView(3);
                Analytics.onEvent(TJ_SWITCH_EVENT, "新课程上线提醒");
                break;
            case R.id.RlMsgCenter5:// 每日名言
                switchStates[4] = (switchStates[4]) ? false : true;
                slideIcon(centerIcons[4], switchStates[4]);
                updateSwitchView(4);
                Analytics.onEvent(TJ_SWITCH_EVENT, "每日名言警句");
                break;
            case R.id.RlMsgCenter6:// 学习提醒
                switchStates[5] = (switchStates[5]) ? false : true;
                slideIcon(centerIcons[5], switchStates[5]);
                updateSwitchView(5);
                // The time-change row is visible only while the study reminder switch is on.
                rlChangeTime.setVisibility(switchStates[5] ? View.VISIBLE : View.GONE);
                Analytics.onEvent(TJ_SWITCH_EVENT, "");
                break;
            case R.id.mRlChangeTime:// 点击学习提醒的换时间item
                showTimePicker();
                break;

            default:
                // Other ids go to BaseTitleFragment's handler.
                super.onClick(v);
                break;
        }
    }

    /** 选择时间窗 */
    private View timePickerView;
    /**
     * Hour and minute lists inside timePickerView; both are null until showTimePicker first runs.
     */
    private ListView hourList;
    private ListView minuteList;

    private void showTimePicker() {
        // The picker is inflated and its selection set only when no instance exists. onBackPressed
        // drops the instance, so the next open starts again from pendingNotifyTime. Cancel and
        // Complete keep it with its current scroll.
        if (timePickerView == null) {
            timePickerView = View.inflate(rootView.getContext(), R.layout.frag_time_picker, null);
            hourList = (ListView) timePickerView.findViewById(R.id.mLvHour);
            minuteList = (ListView) timePickerView.findViewById(R.id.mLvMinute);
            initTimePickerSelection();
        }

        timePickerShowing = true;
        ViewHelper.setParent(timePickerView, container, null);
    }

    private void initTimePickerSelection() {
        // Splits the encoded time: 2130 gives hour 21 and minute 30.
        int hour = pendingNotifyTime / 100;
        int minute = pendingNotifyTime % 100;
        String[] hours = { "00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14",
                "15", "16", "17", "18", "19", "20", "21", "22", "23" };
        new PaddedListAdapter().bind(hours, hourList);
        // Only :00 and :30 are offered, matching the * 30 step used when Complete reads the minute
        // row.
        String[] mins = { "00", "30" };
        new PaddedListAdapter().bind(mins, minuteList);

        hourList.setSelectionFromTop(hour, 0);
        // minute / 30 picks row 0 for 00 and row 1 for 30.
        minuteList.setSelectionFromTop(minute / 30, 0);
    }

    /**
     * Each time the view is destroyed, every switch is saved as ON_VALUE or OFF_VALUE, including
     * the server-backed ones, so the next local read matches what was last shown.
     */
    @Override
    public void onDestroyView() {
        // 保存开关设置
        for (int i = 0; i < SWITCH_KEYS.length; ++i)
            switchPrefs.putInt(SWITCH_KEYS[i], (switchStates[i] ? ON_VALUE : OFF_VALUE));
        // 有改变时, 更新保存
        if (pendingNotifyTime != notifyTime) {
            // Only a changed time is saved and handed to LocalService, and the study target's
            // lastPushDay is then set to 0 and saved.
            notifyTime = pendingNotifyTime;
            switchPrefs.putInt(NOTIFY_TIME_KEY2, notifyTime);
            LocalService.setNotifyTime(getActivity(), notifyTime);
            // 重置学习提醒标记
            StudyTarget target = UserSession.getStudyData();
            target.lastPushDay = 0;
            target.save();
        }
        // Commits the store once, after all the puts above.
        switchPrefs.commit(false);

        // 更新是否接收聊天的设置到IM库
        boolean receiveChat = switchStates[0] && switchStates[7];
        // Chat is received only when both master switch 0 and chat switch 7 are on.
        RongImManager.setReceiveChat(receiveChat);
        super.onDestroyView();
    }

    /** 加载远程的开关设置 */
    private void loadRemoteSettings() {
        // A loading indicator is shown here and hidden in onResponse or onRequestFinished.
        showLoading(true);
        RequestBuilder builder = new RequestBuilder();
        builder.setRequestId(NOTIFY_REQUEST_TYPE);
        builder.setUrl(ApiUrls.getPushStatusUrl).setListener(this).send(this);

    }

    /**
     * 开关结果 发送到远程
     *
     * @param remotePushType 开关序号, 6 和 8 分别对应推送类型 3 和 4
     * @param status         推送开关的状态(1:on 0:off)
     */
    private void uploadPushStatus(int remotePushType, int status) {
        showLoading(true);
        RequestBuilder builder = new RequestBuilder();
        // Maps the switch index to the server push type: 8 becomes 4, 6 becomes 3, and 1 and 2
        // pass through unchanged.
        builder.addParam("pushType", remotePushType == 8 ? 4 : (remotePushType == 6 ? 3 : remotePushType)); // 设置哪个切换开关
        builder.addParam("status", status); // 状态
        // The switch index, not the push type, is the request id, so onRequestFinished can address
        // switchStates directly. Switch 6 is sent as type 3 but tracked as id 6.
        builder.setRequestId(remotePushType);
        builder.setUrl(ApiUrls.pushSwitchUrl).setListener(this).send(this);
    }

    /** 切换开关时的移动动画 */
    private void slideIcon(View iv_view, boolean to_right) {
        // Turning on slides the knob from 0 to 10 pixels and turning off slides it from 10 back to
        // 0, over 250 ms. setFillAfter keeps the end position after the animation.
        slideOffset = 10f;
        if (iv_view != null) {
            if (to_right) {
                TranslateAnimation animation = new TranslateAnimation(0, slideOffset, 0, 0);
                animation.setFillAfter(true);
                animation.setDuration(250);
                iv_view.startAnimation(animation);
            } else {
                TranslateAnimation animation = new TranslateAnimation(slideOffset, 0, 0, 0);
                animation.setFillAfter(true);
                animation.setDuration(250);
                iv_view.startAnimation(animation);
            }
        }
    }

    @Override
    public boolean onResponse(String url, ResponseData rb) {
        // Only the load response is parsed; upload responses just hide the loading indicator.
        if (rb.requestId == NOTIFY_REQUEST_TYPE) {
            // 远程设置 1为打开
            MsgNotifyBean notifyBean = rb.getObject(MsgNotifyBean.class, new String[] { "res" });
            // A missing or unparsable result leaves the locally loaded values in place.
            if (notifyBean != null) {
                switchStates[1] = notifyBean.commentPushStatus == 1 ? true : false;
                switchStates[2] = notifyBean.reviewPushStatus == 1 ? true : false;
                switchStates[6] = notifyBean.pkPushStatus == 1 ? true : false;// pk开关
                switchStates[8] = notifyBean.followPushStatus == 1? true:false; // 关注开关
                // The new values are only drawn here; they reach the local store in onDestroyView.
                updateSwitchView(1);
                updateSwitchView(2);
                updateSwitchView(6);
                updateSwitchView(8); // 更新页面
            }
        }
        hideLoading();
        // Returns true after every response.
        return true;
    }

    @Override
    public void onRequestError(int code, int code2, String url, Throwable err) {

    }

    @Override
    public void onRequestFinished(int requestType, boolean dropped) {
        // For uploads, the request id is the switch index set in uploadPushStatus, so index 3, the
        // load id, is never flipped here.
        if (requestType != NOTIFY_REQUEST_TYPE && dropped == false) {
            // 更新远程设置失败时, 本地状态恢复原来的
            showToast("");
            // Flipping again restores the state from before the tap and redraws the row; the knob
            // animation is not replayed.
            switchStates[requestType] = !switchStates[requestType];
            updateSwitchView(requestType);
        }
        hideLoading();
    }

    @Override
    public boolean onBackPressed() {
        // While the picker is open, Back closes it, drops the instance and returns true so the
        // page stays; otherwise it returns false.
        if (timePickerShowing) {
            container.removeView(timePickerView);
            timePickerView = null;
            timePickerShowing = false;
            return true;
        }
        return false;
    }


}

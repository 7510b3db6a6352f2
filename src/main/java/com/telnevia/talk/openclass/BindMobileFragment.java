/*
 * Collects a phone number, SMS verification code and password, and binds the phone to the current
 * account, either as a full page or as a dialog-style layout chosen by the view-type argument.
 * Tapping the code button validates the number, sends request id 2 and starts a countdown driven
 * through onEvent, which blocks repeat requests until it runs out or the request fails. The
 * confirm button checks all three fields again and sends the bind request with id 1. On success
 * the phone is stored in the user session and REQ_BIND_SUCCESS is sent; an already-registered
 * error shows a failure tip that is built on first use and offers cancel, acknowledge or log-out
 * actions.
 */
package com.telnevia.talk.openclass;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.cache.store.UserKeys;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.listen.ListenManager;
import com.telnevia.talk.listen.ListenReceiver;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.util.PhoneUtil;
import com.telnevia.talk.view.ClearableEditHelper;
import app.util.HashUtils;
import com.talk51.afast.utils.NetUtil;
import app.frame.Analytics;
import app.frame.Closeables;

/**
 * 用于手机号绑定
 */
public class BindMobileFragment extends BaseTitleFragment implements TextWatcher, View.OnClickListener, ParamKeys, RequestBuilder.RequestListener2, ApiCallback {

    /**
     * Message id for the countdown tick handled in onEvent; REQ_NONE fills arg1 and is also the
     * fourth argument of the first tick, where later ticks pass 1000.
     */
    private static final int REQ_SEND_CODE_TIMER = 8702;
    private static final int REQ_NONE = 0;

    private TextView tvGetVcode, tvConfirm, tvHint;
    private EditText phoneInput, codeInput, passwordInput;

    /**
     * Seconds left in the code countdown; set back to 60 whenever the countdown ends or the code
     * request fails.
     */
    private int countdownSeconds = 60;
    /**
     * Tracks the confirm button's current style, so afterTextChanged swaps colour and background
     * only when the state actually flips.
     */
    private boolean confirmEnabled = false;
    /**
     * True from sending a code request until the countdown ends or the request errors;
     * validateAndRequestCode sends nothing while it is set.
     */
    private boolean codeRequesting;

    /**
     * Built on first use by showBindFailTip; later calls only make it visible again.
     */
    private View failTipView;
    /**
     * 0 builds the full page; 1 or more builds the dialog layout, where 1 also hides the skip
     * button and shows the adviser-call hint.
     */
    private int viewType = TYPE_BIND_PAGE;
    public static final int TYPE_BIND_PAGE = 0;
    public static final int TYPE_BIND_TIP = 1;
    public static final int REQ_BIND_SUCCESS = 8701;
    /**
     * Reused as the bind request id, so it must stay 1 to match case 1 in onResponse and the
     * TYPE_TIP case in onRequestError; it is also compared against viewType in showBindFailTip.
     */
    private static final int TYPE_TIP = 0b01;
    /**
     * Compared against viewType: a skip tap falls through to closing only when viewType is 2.
     */
    private static final int TYPE_CONFIRM = 0b10;
    private String eventId;
    private View bindRootView;
    public static final int APP_REQ_ID = 8700;
    public static final String KEY_VIEW_TYPE = "key_view_type";
    public static final String KEY_EVT_ID = "key_evt_id";
    /**
     * Static, so every instance shares it; set on a skip tap and reset nowhere in this class.
     */
    public static boolean skipped = false;
    private static final String STAT_EVENT_BIND = "tj_moblie_bind";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across calls, so reading arguments, inflating and attaching listeners
        // happen once; later calls return the same view.
        if (rootView == null) {
            if (getArguments() != null) {
                viewType = getArguments().getInt(KEY_VIEW_TYPE);
                eventId = getArguments().getString(KEY_EVT_ID);
            }
            if (viewType == TYPE_BIND_PAGE) {
                Analytics.onEvent(STAT_EVENT_BIND, "进入");
                rootView = inflater.inflate(R.layout.frag_bind_mobile, container, false);
                new ClearableEditHelper().bind(rootView, R.id.et_mobile, R.id.mIvPw);
                new ClearableEditHelper().bind(rootView, R.id.et_passwd, R.id.mIvDel);
                setTitles("返回", "绑定手机号", "");
            } else if (viewType >= TYPE_BIND_TIP) {
                rootView = inflater.inflate(R.layout.dialog_bind_mobile, container, false);
                bindRootView = rootView.findViewById(R.id.rl_bind);
                // Trace: viewType 1 hides mTvSkip; viewType 2 shows it.
                int visibility = viewType == TYPE_BIND_TIP ? View.GONE : View.VISIBLE;
                Closeables.ViewHelper.setVisibility(rootView, R.id.mTvSkip, visibility);
                tvHint = (TextView) findView(R.id.tv_hint);
                tvHint.setText(viewType == TYPE_BIND_TIP ? "您将会收到EnglishPal课程顾问电话" : "绑定手机号后可选择使用电脑或手机上课");
            }
            // These lookups run after either branch, so both layouts need the same input and
            // button ids.
            phoneInput = (EditText) findView(R.id.et_mobile);
            codeInput = (EditText) findView(R.id.et_vcode);
            passwordInput = (EditText) findView(R.id.et_passwd);
            tvGetVcode = (TextView) findView(R.id.tv_get_vcode);
            tvConfirm = (TextView) findView(R.id.tv_confirm);
            // All three fields share this fragment as watcher, so any edit re-evaluates the
            // confirm button's look.
            phoneInput.addTextChangedListener(this);
            codeInput.addTextChangedListener(this);
            passwordInput.addTextChangedListener(this);
        }
        return rootView;
    }

    private void validateAndRequestCode() {
        String phoneStr = phoneInput.getText().toString().trim();
        if (TextUtils.isEmpty(phoneStr)) {
            showToast("手机号不能为空");
        } else if (!PhoneUtil.isValidPhone(phoneStr)) {
            showToast("输入的手机号不正确");
        } else {
            // Hides the soft keyboard first; the codeRequesting check stops a second request while
            // a countdown is running.
            showSoftInput(false, null);
            if (!codeRequesting) sendVcodeRequest(phoneStr);
        }
    }

    private void sendVcodeRequest(String phone) {
        if (!NetUtil.checkNet(getActivity())) {
            showToast("网络连接失败，请稍后再试");
        } else {
            RequestBuilder builder = new RequestBuilder();
            // Id 2 routes a failure to the countdown-reset branch of onRequestError; a successful
            // reply with id 2 matches no case in onResponse and only hides the loading indicator.
            builder.setUrl(ApiUrls.sendBindingCodeUrl)
                    .setRequestId(2)
                    .addParam("phoneNo", phone)
                    .setListener(this).send((Object) this);
            showLoading(true);
            codeRequesting = true;
            // Starts the countdown at once, alongside the request, without waiting for its reply.
            sendMessage(REQ_SEND_CODE_TIMER, REQ_NONE, null, REQ_NONE);
        }
    }

    /**
     * Captured at confirm time, so the success handler stores the number that was actually sent
     * even if the field changed since.
     */
    String boundPhone;

    @Override
    public void afterTextChanged(Editable s) {
        // Only an emptiness check; the format and the password length are checked when confirm is
        // tapped, so this changes the button's look only.
        if (!TextUtils.isEmpty(phoneInput.getText()) && !TextUtils.isEmpty(passwordInput.getText()) && !TextUtils.isEmpty(codeInput.getText())) {
            if (!confirmEnabled) {
                tvConfirm.setTextColor(Color.WHITE);
                tvConfirm.setBackgroundResource(R.drawable.btn_rectangle_oval_yellow);
                confirmEnabled = true;
            }
        } else if (confirmEnabled) {
            tvConfirm.setTextColor(0xFF999999);
            tvConfirm.setBackgroundResource(R.drawable.btn_rectangle_oval_gray_stroke_tran);
            confirmEnabled = false;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void onEvent(int msgId, int arg1, Object obj) {
        switch (msgId) {
        // Each tick cancels any pending tick first, so at most one is queued. Trace: from 60 the
        // label shows 59s down to 0s, and the tick after 0s restores the label, resets to 60 and
        // allows code requests again.
        case REQ_SEND_CODE_TIMER:
            removeMessage(REQ_SEND_CODE_TIMER);
            if (countdownSeconds <= 0) {
                countdownSeconds = 60;
                tvGetVcode.setText("获取验证码");
                codeRequesting = false;
            } else {
                --countdownSeconds;
                tvGetVcode.setText(countdownSeconds + "s");
                sendMessage(REQ_SEND_CODE_TIMER, REQ_NONE, null, 1000);
            }
            break;
        }
        // Every message, the timer included, is also passed on to the base class.
        super.onEvent(msgId, arg1, obj);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_get_vcode:
            validateAndRequestCode();
            Analytics.onEvent(STAT_EVENT_BIND, "获取验证码");
            return;
        case R.id.mTvSkip:
            // No return here on purpose: for viewType 2 the tap falls through to the back cases
            // and closes; other types only record the flag.
            skipped = true;
            if (viewType != TYPE_CONFIRM) return;
        case R.id.left:
        case R.id.mFlContainer:
            Analytics.onEvent(STAT_EVENT_BIND, "返回");
            onBackPressed();
            return;
        // The 去登录 button of the failure tip: clears notifications, runs the logout task, sends
        // command 0 to the listen receiver and stops playback, so the user can log in with the
        // registered number.
        case R.id.tv_right:
            Context ctx = getContext();
            showLoading(true);
            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
            new LogoutTask(this, false, ctx).execute();
            ListenReceiver.sendCommand(getActivity(), 0);
            ListenManager.getInstance().stopAndNotify(false, true);
            Analytics.onEvent(eventId, "退出当前账号");
            break;
        // Left button of the failure tip; onBackPressed hides the tip on the full page and closes
        // otherwise.
        case R.id.tv_left:
            onBackPressed();
            return;
        case R.id.tv_confirm:
            Analytics.onEvent(STAT_EVENT_BIND, "完成");
            boundPhone = phoneInput.getText().toString().trim();
            if (TextUtils.isEmpty(boundPhone)) {
                showToast("手机号不能为空");
                return;
            }
            if (!PhoneUtil.isValidPhone(boundPhone)) {
                showToast("手机号码格式错误");
                return;
            }
            String vcode = codeInput.getText().toString().trim();
            if (TextUtils.isEmpty(vcode)) {
                showToast("验证码不能为空");
                return;
            }
            String pwd = passwordInput.getText().toString().trim();
            if (TextUtils.isEmpty(pwd)) {
                showToast("密码不能为空");
                return;
            }
            // Checked after trimming, so leading and trailing spaces do not count towards the six
            // characters.
            if (pwd.length() < 6) {
                showToast("请输入至少6位密码");
                return;
            }
            if (!NetUtil.checkNet(v.getContext())) {
                showToast(R.string.net_exception2);
                return;
            }
            showLoading(true);
            // The password is sent as its MD5 hash, under request id 1 (TYPE_TIP).
            new RequestBuilder().setRequestId(TYPE_TIP).setUrl(ApiUrls.bindingPhoneUrl)
                    .addParam("phoneNo", boundPhone)
                    .addParam("vcode", vcode)
                    .addParam("pwd", HashUtils.md5(pwd))
                    .setListener(this).send((Object) this);
            return;
        default:
            super.onClick(v);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Only the full page dismisses the tip in place; in dialog types any back press closes the
        // fragment. Always returns true, so the press is consumed.
        if (failTipView != null && failTipView.getVisibility() == View.VISIBLE && viewType == TYPE_BIND_PAGE) {
            failTipView.setVisibility(View.GONE);
            rootView.setVisibility(View.VISIBLE);
        } else {
            close(true);
        }
        return true;
    }

    @Override
    public boolean onResponse(String tag, ResponseData response) {
        hideLoading();
        switch (response.requestId) {
        // Shows the tag as a toast; no request built in this class uses id 0.
        case 0:
            showToast(tag);
            break;
        case 1:
            // Bind success: saves the phone, notifies listeners with REQ_BIND_SUCCESS, then closes
            // through onBackPressed.
            UserKeys.UserSession.setMobile(boundPhone);
            showToast("绑定手机号成功");
            sendEvent(REQ_BIND_SUCCESS, 0, null);
            onBackPressed();

        }
        return false;
    }

    @Override
    public void onRequestError(int typeId, int errorCode, String msg, Throwable throwable) {
        hideLoading();
        // typeId is the request id set in the builder: 1 for binding, 2 for the code request.
        switch (typeId) {
        case TYPE_TIP:
            // 手机号已注册
            if (errorCode == 10277) {
                showBindFailTip();
                // In dialog types the form becomes invisible so only the tip shows; on the full
                // page the tip, added last at full size, covers the form.
                if (viewType != TYPE_BIND_PAGE) bindRootView.setVisibility(View.INVISIBLE);
            } else {
                showToast(msg);
            }
            break;
        case 2:
            // Cancels the pending tick and restores the button, so a new code can be requested
            // right away.
            removeMessage(REQ_SEND_CODE_TIMER);
            countdownSeconds = 60;
            tvGetVcode.setText("获取验证码");
            codeRequesting = false;
            showToast(msg);
            break;
        }
    }

    private void showBindFailTip() {
        if (failTipView == null) {
            // Inflated only once per fragment, so its text follows the viewType at the first
            // failure.
            failTipView = LayoutInflater.from(rootView.getContext()).inflate(R.layout.dialog_title_desc_left_right, (ViewGroup) rootView, false);
            TextView tvTitle = (TextView) failTipView.findViewById(R.id.tv_title);
            TextView tvDesc = (TextView) failTipView.findViewById(R.id.tv_desc);
            tvTitle.setText("绑定失败");
            TextView tvLeft = (TextView) failTipView.findViewById(R.id.tv_left);
            tvLeft.setOnClickListener(this);
            if (viewType == TYPE_CONFIRM || viewType == TYPE_TIP) {
                tvDesc.setText("该手机号已注册过 EnglishPal，使用 EnglishPal 帐号直接登录后再来购买吧~");
                tvLeft.setText("取消");
                TextView tvRight = (TextView) failTipView.findViewById(R.id.tv_right);
                tvRight.setText("去登录");
                tvRight.setOnClickListener(this);
            } else if (viewType == TYPE_BIND_PAGE) {
                failTipView.findViewById(R.id.tv_right).setVisibility(View.GONE);
                tvDesc.setText("该手机号已注册过EnglishPal/，可直接使用手机号登录。");
                tvLeft.setText("知道了");
            }
            // LayoutParams are paired with the layout: RelativeLayout params for the full page,
            // FrameLayout params for the dialog; -1 is MATCH_PARENT in both.
            if (viewType == TYPE_BIND_PAGE) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -1);
                ((ViewGroup) rootView).addView(failTipView, lp);
            } else {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
                ((ViewGroup) rootView).addView(failTipView, lp);
            }
        } else {
            failTipView.setVisibility(View.VISIBLE);
        }
    }
}

/*
 * Checks a phone number with an SMS code in one of two modes set by the "type" argument:
 * reset-password mode lets the user edit the number, verify-phone mode locks it and starts the
 * countdown at once. Tapping the wait-time view validates the number and, unless a countdown runs,
 * sends a code request and starts a CodeCountDownTimer that writes back into waitTimeView,
 * hintView, sendCount and isTiming. The check button validates number and code and submits them; a
 * non-empty password argument selects the other endpoints for both steps. An SMS receiver fills in
 * a six-digit code, and onDestroy unregisters it and cancels the timer.
 */
package com.telnevia.talk.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.Closeables;
import app.frame.ClickGuard;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.acc.UserBean;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.util.PhoneUtil;
import com.telnevia.talk.view.ClearableEditHelper;
import com.talk51.afast.utils.NetUtil;
import com.talk51.afast.utils.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VerifyPhoneFragment extends BaseTitleFragment implements ParamKeys, RequestBuilder.HttpListener, ApiCallback {
    public static final int TIMEOUT_MS = 1600;
    /** 0 时手机号可编辑, 1 时手机号不可编辑且进入页面即开始倒计时 */
    public static final int TYPE_RESET_PASSWORD = 0, TYPE_VERIFY_PHONE = 1;

    private static final int REQ_SEND_CODE = 100, REQ_VERIFY_REGISTER = 101, REQ_VERIFY_RESET = 102;

    private static final long TICK_INTERVAL_MS = 100;

    private static final String PAGE_TRACK_TAG = "tj_check_mobile";
    public static final String KEY_MOBILE = "mobile", KEY_PWD = "pwd";

    private EditText phoneEdit, codeEdit;
    /**
     * Package-visible so CodeCountDownTimer can update them.
     */
    TextView waitTimeView, hintView;
    private Button checkButton;

    private String mobile, code, password;
    private UserBean user;
    private ClearableEditHelper phoneInput = new ClearableEditHelper();

    private BroadcastReceiver smsReceiver;
    /**
     * Countdown length of 60 seconds, used for the automatic start and for each resend.
     */
    private long COUNTDOWN_MS = 60000;

    /**
     * 计时正在进行
     * **/
    boolean isTiming = false;

    /** 倒计时结束的次数, 达到 2 次后显示提示 */
    int sendCount = 0;

    /**
     * 倒计时重新计时
     * **/
    private CountDownTimer countDownTimer;

    /**
     * 需要验证的类型
     * */
    private int type = TYPE_RESET_PASSWORD;

    private ClickGuard clickGuard = new ClickGuard();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Analytics.onEvent(PAGE_TRACK_TAG, "进入");
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_acc_checkphonenum, null);
            codeEdit = (EditText) rootView.findViewById(R.id.et_vcode);
            checkButton = (Button) rootView.findViewById(R.id.bt_check_startcheck);
            waitTimeView = (TextView) rootView.findViewById(R.id.tv_check_waittime);
            hintView = (TextView) rootView.findViewById(R.id.mTvHint);
            phoneEdit = (EditText) findView(R.id.mEtPhoneNum);

            Bundle bundle = getArguments();
            // Without arguments mobile and password stay null and type stays reset-password.
            if (bundle != null) {
                mobile = bundle.getString(KEY_MOBILE);
                password = bundle.getString(KEY_PWD);
                type = bundle.getInt("type", TYPE_RESET_PASSWORD);
            }

            if (type == TYPE_RESET_PASSWORD) {
                setPageName("找回密码页面");
                setTitles("返回", "找回密码", "");
                phoneInput.bind(rootView, R.id.mEtPhoneNum, R.id.mIvPw);
                showSoftInput(true, phoneEdit);
            } else {
                setPageName("验证手机号页面");
                setTitles(R.string.back, R.string.title_checkphone, "");
                phoneEdit.setText(TextUtils.isEmpty(mobile) ? "" : mobile);
                phoneEdit.setEnabled(false);
                // Stays disabled until the countdown started next finishes and CodeCountDownTimer
                // re-enables it.
                waitTimeView.setEnabled(false);
                
                startCountDown(COUNTDOWN_MS);
                showSoftInput(true, codeEdit);
            }

            smsReceiver = new SmsReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.provider.Telephony.SMS_RECEIVED");
            // High priority on the SMS broadcast so this receiver is among the first to get it.
            filter.setPriority(1000);
            // Registered only with the first inflation, matching the single unregister in
            // onDestroy.
            getActivity().registerReceiver(smsReceiver, filter);
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (clickGuard.isFastClick()) {
            return;
        }

        switch (v.getId()) {
        case R.id.left:
            close(true);
            Analytics.onEvent(PAGE_TRACK_TAG, "返回\t");
            break;
        case R.id.tv_check_waittime:
            Analytics.onEvent(PAGE_TRACK_TAG, "获取验证码");
            requestCode();
            break;
        case R.id.bt_check_startcheck:
            Analytics.onEvent(PAGE_TRACK_TAG, "验证按钮");
            validateInput();
            break;

        default:
            super.onClick(v);
            break;
        }
    }

    private void validateInput() {
        // Reads through the clearable helper in reset-password mode and from the locked field
        // otherwise.
        mobile = type == TYPE_RESET_PASSWORD ? phoneInput.getText() : phoneEdit.getText().toString().trim();

        if (TextUtils.isEmpty(mobile)) {
            showToast("手机号不能为空");
            return;
        }

        if (!PhoneUtil.isValidPhone(mobile)) {
            showToast("输入的手机号不正确");
            return;
        }

        code = codeEdit.getEditableText().toString().trim();
        if (StringUtil.isEmpty(code)) {
            showToast("验证码不能为空");
            return;
        }

        // Only codes shorter than six characters are rejected, e.g. "12345"; longer ones are sent
        // as typed.
        if (code.length() < 6) {
            showToast("输入的验证码应为6位");
            return;
        }

        submitVerify();
    }

    /**
     * 验证输入的验证码
     */
    private void submitVerify() {
        showLoading(true);
        showSoftInput(false, null);

        RequestBuilder request = new RequestBuilder();
        // A password argument picks REQ_VERIFY_RESET with verifyRegCodeUrl, otherwise
        // REQ_VERIFY_REGISTER with verifyCodeUrl; the id decides which branch onRequestFinished
        // takes.
        if (!TextUtils.isEmpty(password)) {
            request.setRequestId(REQ_VERIFY_RESET).setUrl(ApiUrls.verifyRegCodeUrl);
        } else {
            request.setRequestId(REQ_VERIFY_REGISTER).setUrl(ApiUrls.verifyCodeUrl);
        }

        request.addParam("phoneNo", mobile)
                .addParam("vcode", code)
                .setListener(this)
                .send(this);

    }

    private void requestCode() {
        mobile = type == TYPE_RESET_PASSWORD ? phoneInput.getText() : phoneEdit.getText().toString().trim();

        if (TextUtils.isEmpty(mobile)) {
            showToast("手机号不能为空");
            return;
        }

        if (!PhoneUtil.isValidPhone(mobile)) {
            showToast("输入的手机号不正确");
            return;
        }

        showSoftInput(false, null);

        // The control is grayed on every valid tap, even when a countdown is running and no
        // request is sent.
        waitTimeView.setBackgroundResource(R.drawable.btn_rectangle_gray4);
        Closeables.ViewHelper.setBackgroundColor(waitTimeView, R.color.gray_keyworddialog);
        if (!isTiming) {
            // Set before sending so another tap during the request cannot start a second one.
            isTiming = true;
            requestSmsCode();
        }
    }

    private void requestSmsCode() {
        if (!NetUtil.checkNet(getActivity())) {
            showToast("网络连接失败，请稍后再试");
            // Cleared so the user can tap again once the network is back; the control stays gray.
            isTiming = false;
            return;
        }
        
        RequestBuilder builder = new RequestBuilder();
        if (!TextUtils.isEmpty(password)) {
            builder.setUrl(ApiUrls.sendRegCodeUrl);
        } else {
            builder.setUrl(ApiUrls.sendCodeUrl);
        }
        builder.setRequestId(REQ_SEND_CODE)
                .addParam("phoneNo", mobile)
                .setListener(this)
                .send(this);

        // Loading is shown after the request is sent, and the countdown starts right away rather
        // than when the response arrives.
        showLoading(true);
        // 开始倒计时
        startCountDown(COUNTDOWN_MS);
    }

    /**
     * 开始倒计时
     */
    public void startCountDown(long COUNTDOWN_MS) {
        // Uses the passed duration, which shadows the field of the same name; the new timer
        // replaces the reference held in countDownTimer.
        countDownTimer = new CodeCountDownTimer(this, COUNTDOWN_MS, TICK_INTERVAL_MS);
        countDownTimer.start();
    }

    @Override
    public boolean onResponse(String tag, ResponseData data) {
        boolean handled = true;
        // Only REQ_VERIFY_RESET responses are inspected and others count as handled; for it a
        // missing "res" user returns false with an error toast, otherwise a non-empty tag is
        // shown.
        switch (data.requestId) {
        case REQ_VERIFY_RESET:
            user = data.getObject(UserBean.class, "res");
            if (user == null) {
                handled = false;
                showToast("服务器返回错误");
            } else if (!TextUtils.isEmpty(tag)) {
                showToast(tag);
            }
            break;
        }
        return handled;
    }

    @Override
    public void onRequestError(int tag, int errType, String errCode, Throwable throwable) {
        // All three request ids share one message, built from the error type and code with a
        // default text passed in.
        switch (tag) {
        case REQ_SEND_CODE:
        case REQ_VERIFY_REGISTER:
        case REQ_VERIFY_RESET:
            showToast(ResponseData.errorMessage(errType, errCode, "验证超时或失败"));
            break;
        }
    }

    @Override
    public void onRequestFinished(int tag, boolean isOk) {
        // Loading is hidden for every finished request; navigation follows only when isOk.
        hideLoading();
        if (isOk) {
            switch (tag) {
            case REQ_VERIFY_REGISTER:

                // Register verification closes this page and opens ResetPasswordFragment with the
                // verified number.
                close(false);
                new ActivityHost.ActivityLauncher(this, new ResetPasswordFragment())
                        .put(KEY_MOBILE, mobile)
                        .start();
                break;
            case REQ_VERIFY_RESET:
                // Reset verification posts event 120 with the number and password instead of
                // navigating.
                sendEvent(120, 0, new String[] { mobile, password });
                break;
            }
        }
    }
    @Override
    public void onDestroy() {
        // Set to null after unregistering, so a second onDestroy skips this.
        if (smsReceiver != null) {
            getActivity().unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }

        // Cancelling keeps onFinish from writing into the views of a destroyed fragment.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        super.onDestroy();
    }

    private class SmsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            log("接收到短信");
            if (bundle != null) {
                try {
                    String message = null;
                    // Before KitKat the first PDU is parsed with the GSM SmsMessage class; from
                    // KitKat on the platform parses the intent. Either way only the first message
                    // part is read.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {

                        Object[] objPdus = (Object[]) bundle.get("pdus");
                        if (objPdus == null || objPdus.length <= 0 || objPdus[0] == null)
                            return;

                        bundle.getString("format");

                        android.telephony.gsm.SmsMessage msg = android.telephony.gsm.SmsMessage.createFromPdu((byte[]) objPdus[0]);
                        if (msg == null) {
                            return;
                        }

                        message = msg.getDisplayMessageBody();
                    } else {

                        SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
                        if (msgs == null || msgs.length < 1) {
                            return;
                        }

                        SmsMessage msg = msgs[0];
                        if (msg == null) {
                            return;
                        }

                        message = msg.getDisplayMessageBody();
                    }

                    if (TextUtils.isEmpty(message)) {
                        return;
                    }

                    // Only texts containing the code keyword are used, and the first run of six
                    // digits fills codeEdit, e.g. "验证码123456" gives 123456.
                    if (message.contains("验证码")) {
                        Pattern p = Pattern.compile("\\d{6}");
                        Matcher m = p.matcher(message);
                        if (m.find()) {
                            codeEdit.setText(m.group());
                        }
                    }
                } catch (Throwable e) {
                    // Any parsing failure is printed and the message is ignored.
                    e.printStackTrace();
                }
            }
        }
    }
}

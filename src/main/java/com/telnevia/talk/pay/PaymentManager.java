/*
 * Starts an in-app payment by asking the server for a signed order for Alipay or WeChat Pay and
 * handing the returned data to that SDK. startPay records the calling host in the static
 * paymentView and sends a request tagged with a request id. onResponse routes on that id: for
 * WeChat it builds a PayReq, and for Alipay it passes the order string to launchAlipay, which
 * posts it to a Handler on a worker looper. handleMessage runs the Alipay PayTask there, parses
 * the semicolon-separated result and reports to the host through sendMessage before clearing
 * paymentView. Every callback stops early once paymentView is null.
 */
package com.telnevia.talk.pay;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import app.ext.frame.ExecutorProvider;
import app.frame.ActivityHost;
import app.frame.Closeables;

public class PaymentManager implements Handler.Callback, ParamKeys, RequestBuilder.RequestListener2, ApiCallback, Closeables {
    public static final String BASE_URL = "http://pay.example";

    // ========================HTTP ========================

    public static final String PATH_CHECK_ORDER = "/Pay/checkOrder";
    public static final String PATH_PAY_ORDER = "/Pay/order";

    public static final String PATH_PREPAY_ORDER = "/wappay/prepayOrder";
    public static final String PATH_ORDER_STATUS = "/pay/orderStatus";
    public static final String PATH_ORDER = "/wappay/order";
    public static final String PATH_STUDY = "/wappay/study";

    public static final String PATH_CONFIRM_ORDER = "/Api/Pay/confirmOrder";
    public static final String PATH_CLASS_ORDER = "/wappay/classOrder";
    public static final String PATH_ERROR_HANDLE = "/wappay/errorHandle";
    public static final String PATH_OPEN_51APP = "/wappay/open51App";
    public static final String PATH_DOWN_51APP = "/wappay/down51App";
    public static final String PAY_TYPE_ALIPAY = "alipay";
    public static final String PAY_TYPE_WEIXIN = "weixin";

    public static final String PATH_STUDY_ALT = "/wappay/study";
    // 绑定手机号
    public static final String PATH_BIND_PHONE = "/clientHandler/bindingPhone";
    public static final String PATH_CLASS_ORDER_ALT = "/wappay/classOrder";
    public static final String PATH_OPEN_CLASS_ORDER = "/wappay/openClassOrder";

    // ========================= 支付 ============================

    public static final int ALIPAY_REQUEST_CODE = 8001;
    /**
     * Used as request ids, so onResponse can tell which kind of order request a response answers.
     */
    public static final int WEIXIN_REQUEST_CODE = 8002;

    public static final int STATUS_FAILED = 0;      // 失败
    public static final int STATUS_PENDING = 1;     // 待支付
    public static final int STATUS_SUCCESS = 2;     // 成功
    public static final int STATUS_CANCELLED = 3;   // 取消
    /**
     * Used as the Message.what that tells handleMessage to run the Alipay payment.
     */
    public static final int STATUS_CHECK = 4;

    public static final int RESULT_OK = 1;
    public static final int RESULT_WAITING = 2;
    public static final int RESULT_NONE = 0;

    public static final int ERROR_UNKNOWN = -1;
    public static final int ERROR_CANCELLED = -1;
    public static final int ERROR_NETWORK = -2;

    private static volatile PaymentManager instance;
    /**
     * Host of the payment in progress, shared by all callbacks; startPay sets it, and the Alipay
     * result path clears it.
     */
    public static ActivityHost paymentView;

    /**
     * Created on the first call and returned on later ones.
     */
    public static PaymentManager getInstance() {
        if (instance == null) {
            instance = new PaymentManager();
        }
        return instance;
    }

    /**
     * 按支付方式请求服务端生成订单
     */
    public void startPay(ActivityHost host, String query, String type) {
        if (host == null)
            return;
        paymentView = host;
        paymentView.showLoading(true);
        RequestBuilder builder2 = new RequestBuilder().setListener(this);
        builder2.addParam("query", query);
        // A type other than these two constants sends no request.
        if (PAY_TYPE_ALIPAY.equals(type)) {
            builder2.setUrl(ApiUrls.getAliPaySignUrl);
            builder2.setRequestId(ALIPAY_REQUEST_CODE).send(paymentView);
        } else if (PAY_TYPE_WEIXIN.equals(type)) {
            builder2.setUrl(ApiUrls.getUnifiedOrderUrl);
            builder2.setRequestId(WEIXIN_REQUEST_CODE).send(paymentView);
        }
    }

    private void launchAlipay(String intent) {
        if (paymentView == null)
            return;
        if (TextUtils.isEmpty(intent)) {
            paymentView.sendMessage(RESULT_NONE, 0, null, 0);
            return;
        }
        paymentView.log("支付宝支付串  >>>>> " + intent);
        // PayTask.pay returns only when the payment ends, so the order string is posted to a
        // Handler on the worker looper and handled there by handleMessage.
        Handler mHandler = new Handler(ExecutorProvider.getWorkerLooper(), this);
        Message msg2 = Message.obtain();
        msg2.obj = intent;
        msg2.what = STATUS_CHECK;

        mHandler.sendMessage(msg2);
    }

    // 取出 fieldName={...} 中的内容
    private String extractField(String result, String fieldName) {
        // Example: in "resultStatus={9000}" the prefix is found at 0, so the text runs from 14 to
        // the last closing brace, giving 9000.
        String prefix = fieldName + "={";
        String target;
        if (result == null) {
            target = null;
        } else {
            int Index = result.indexOf(prefix);
            target = result.substring(prefix.length() + Index,
                    result.lastIndexOf("}"));
        }
        return target;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case STATUS_CHECK:

                // The host may have been cleared since the message was posted; returning true
                // marks the message as handled.
                if (paymentView == null)
                    return true;
                PayTask payTask = new PayTask(paymentView.getActivity());
                // 调用支付接口，获取支付结果
                String result = payTask.pay((String) msg.obj, true);
                // An empty result reports RESULT_NONE and ends the payment by clearing the host.
                if (TextUtils.isEmpty(result)) {
                    paymentView.sendMessage(RESULT_NONE, 0, null, 0);
                    paymentView = null;
                    return false;
                }
                String payResult = result;

                // resultStatus = 9000 返回正常
                String resultStatus = null;
                String status = null;
                // 逐项解析返回串
                String[] resultParams = payResult.split(";");
                for (String param : resultParams) {
                    if (param.startsWith("resultStatus")) {
                        resultStatus = extractField(param, "resultStatus");
                    }

                    if (param.startsWith("result")) {
                    }

                    if (param.startsWith("memo")) {
                        status = extractField(param, "memo");
                    }
                }
                // Codes 9000 and 8000 are both reported as STATUS_SUCCESS, 4000 and 6001 send
                // RESULT_NONE with the memo text, and any other code sends nothing.
                if (TextUtils.equals(resultStatus, "9000")
                        || TextUtils.equals(resultStatus, "8000")) {
                    paymentView.sendMessage(STATUS_SUCCESS, 0, null, 0);
                } else if (TextUtils.equals(resultStatus, "4000")) {
                    paymentView.sendMessage(RESULT_NONE, 0, status, 0);
                } else if (TextUtils.equals(resultStatus, "6001")) {
                    paymentView.sendMessage(RESULT_NONE, 0, status, 0);
                }
                // Clearing the host after any parsed result makes later callbacks return early
                // until startPay sets a new one.
                paymentView = null;
                return false;

            default:
                break;
        }
        return false;
    }

    @Override
    public void onRequestError(int i, int j, String s2, Throwable throwable) {
        // Only the loading view is hidden and a network toast shown; paymentView is kept.
        if (paymentView != null) {
            paymentView.hideLoading();
            paymentView.showToast("请检查您的网络");
        }
    }


    @Override
    public boolean onResponse(String path, ResponseData response) {
        // With no host the response is dropped and true is returned; otherwise the method returns
        // false in every case.
        if (paymentView == null)
            return true;
        paymentView.hideLoading();
        switch (response.requestId) {
            case ALIPAY_REQUEST_CODE:
                paymentView.log("开始支付宝支付");
                // The order string comes from res.orderStr; if it is empty, launchAlipay reports
                // RESULT_NONE instead of starting a payment.
                launchAlipay(response.getString("res", "orderStr"));
                break;
            case WEIXIN_REQUEST_CODE:
                paymentView.log("开始微信支付");
                PayReq req = new PayReq();
                // Each field of the WeChat request is copied from the server's res object, except
                // appId, which is taken from AppHolder.
                req.appId = AppHolder.wxAppId;
                req.partnerId = response.getString("res", "partnerId");
                req.prepayId = response.getString("res", "prepayId");
                req.packageValue = response.getString("res", "package");
                req.nonceStr = response.getString("res", "nonceStr");
                req.timeStamp = response.getString("res", "timeStamp");
                req.sign = response.getString("res", "sign");
                // 拉起微信支付界面
                IWXAPI wxApi = WXAPIFactory.createWXAPI(AppHolder.context, AppHolder.wxAppId, false);
                wxApi.sendReq(req);
                break;
            default:
                break;
        }
        return false;
    }
}

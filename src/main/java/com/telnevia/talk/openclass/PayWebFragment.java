/*
 * Shows a goods or course page in a WebView and turns certain page navigations into native
 * actions: payment, phone binding, opening the study screens, or opening an app store.
 * onCreateView reads the launch arguments once, sets cookies and loads the first URL.
 * shouldOverrideUrl then routes each navigation by its path and updates orderType along the way. A
 * payment started while the user has no mobile number waits in pendingUrl until event 8701 reaches
 * onEvent, which resumes it. A successful payment in onEvent sends a result request, and
 * onResponse loads the success page that request returns.
 */
package com.telnevia.talk.openclass;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dashe.tallkk.R;
import com.telnevia.talk.activity.HomeAct;
import com.telnevia.talk.activity.SentenceAct;
import com.telnevia.talk.bean.openclass.ClassInfoBean;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.AppConfig;
import com.telnevia.talk.cache.store.UserKeys;
import com.telnevia.talk.home2.BaseWebFragment;
import com.telnevia.talk.home2.HomeFragment;
import com.telnevia.talk.pay.PaymentManager;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.RequestBuilder.RequestListener2;
import com.telnevia.talk.net.ResponseData;
import com.talk51.afast.view.RecycleImageView;

import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.Closeables;
import app.http.CookieHelper;
import app.http.HttpCenter;

public class PayWebFragment extends BaseWebFragment implements
    RequestListener2 {
    /**
     * Request code used by openUrl when launching the sentence screen.
     */
    public static final int REQ_SENTENCE          = 8000;
    /**
     * Event id sent after a successful purchase, and from the study link, with orderType and
     * goodsId as payload.
     */
    public static final int REQ_STUDY             = 8001;
    /**
     * Request id of the pay-result query; onResponse only acts on responses carrying this id.
     */
    public static final int REQ_PAY_RESULT        = 8003;
    /**
     * When true together with flag bit 1, cookies are synced for AppConfig.serverUrl instead of
     * the page URL.
     */
    public static final String KEY_FORCE_COOKIE   = "key_force_cookie";
    public static final String KEY_TIME           = "key_time";      //开课时间
    private static final int REQ_INTRO_DIALOG = 8005;

    /**
     * Prepay URL held back while the phone-binding screen is open; cleared once confirmPayment
     * actually starts a payment.
     */
    private String pendingUrl;
    private String goodsId;
    /**
     * Taken from the prepay URL's orderid parameter and sent later in the pay-result request.
     */
    private String orderId;
    /**
     * Starts from the "type" argument and is overwritten by shouldOverrideUrl as the page
     * navigates (1, 2 or 3 by path); it decides the right-button action, the study event and the
     * success-page title.
     */
    private int     orderType;
    /**
     * Page to load after binding from the bindingPhone link; onEvent uses it only when no payment
     * is pending.
     */
    private String      autoLoginUrl;
    /**
     * Class start time in millis, from KEY_TIME; 0 when absent, and checked with isClassToday
     * after payment.
     */
    private long        startTime;
    private RecycleImageView introImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only once, so a fragment that is shown again keeps its loaded page and
        // state instead of re-reading its arguments.
        if (rootView == null) {
            try {
                rootView = inflater.inflate(R.layout.frag_webview, null);
            } catch (Exception e) {
                e.printStackTrace();
                close(true);
                return null;
            }
            initViews();
            Bundle data = getArguments();
            if (data != null) {
                startTime = data.getLong(KEY_TIME, 0);
                webUrl = data.getString("data");
                orderType = data.getInt("type");
                setTitles("返回", data.getString("title") , null);
                setPageName("商品详情");
                flags = data.getInt("flags");
                registerEvent(8701);
                // Only order types 1 and 2 carry a goods id; for other types goodsId stays null in
                // the study event.
                if(orderType == 2 || orderType==1){
                    goodsId = data.getString("id");
                }
                // Flags are a bit set: bit 4 shows the close button and bit 1 chooses cookie
                // syncing, so flags 5 does both.
                if ((flags & 4) == 4) {
                    Closeables.ViewHelper.setVisibility(titleBar, R.id.tv_close, View.VISIBLE);
                }

                try {
                    // With bit 1 the HTTP session cookies are copied into the WebView; otherwise
                    // an empty cookie is set for the page URL.
                    if((flags & 1) == 1){
                        boolean forceCookie = data.getBoolean(KEY_FORCE_COOKIE);
                        CookieHelper.syncCookies(forceCookie?AppConfig.serverUrl:webUrl, HttpCenter.getCookies());
                    }else {
                        CookieHelper.setWebCookie(webUrl, "");
                    }
                }catch (Exception e1){
                    e1.printStackTrace();
                }

                log("打开Web页面:title= 商品详情," + webUrl);
                try {
                    webView.loadUrl(webUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Without arguments there is no URL to show, so the fragment closes itself.
                close(true);
            }
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.right:
            // The right title button does something only on type-3 orders, where it opens the
            // intro image dialog.
            if(orderType==3){
                showIntroDialog();
            }
            break;
        case R.id.tv_left:
            onBackPressed();
            break;
        }
    }

    private void showIntroDialog() {
        // The intro image view is created once and reused for every later dialog.
        if(introImage==null){
            introImage = new RecycleImageView(rootView.getContext());
            introImage.setImageResource(R.drawable.dialog_talk_intro);
        }
        showDialog(REQ_INTRO_DIALOG,introImage,true, R.style.MyDialog);
    }

    /**
     * Back always closes this fragment instead of going back in the WebView history, and returns
     * true to mark the press as handled.
     */
    @Override public boolean onBackPressed() {
        close(true);
        return true;
    }

    /**
     * Returning true stops the WebView from loading the URL; false lets it load. Each matching
     * path decides which one applies.
     */
    @Override
    protected boolean shouldOverrideUrl(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        // A URL with no path matches none of the routes, so the WebView loads it as usual.
        if (path == null) {
            return false;
        }
        if (path.equalsIgnoreCase("/wappay/prepayOrder")) { //参数直接调起支付
            // Payment needs a bound mobile number unless the user skipped binding; binding opens
            // with view type 2, and the payment resumes when event 8701 arrives.
            if(TextUtils.isEmpty(UserKeys.UserSession.getUser().mobile)){
                if(!BindMobileFragment.skipped){
                    //先绑定再购买
                    this.pendingUrl = url;
                    new ActivityHost.ActivityLauncher(this,new BindMobileFragment())
                        .put("key_view_type",2).start();
                }else {
                    confirmPayment(url);
                }
            }else {
                confirmPayment(url);
            }
            return true;
        } else if (path.equalsIgnoreCase("/wappay/classOrder")) {
            // Switches the page into a type-1 purchase and retitles it, but still lets the WebView
            // load the order page.
            orderType = 1;
            setTitles("返回", "购买", null);
            return false;
        } else if (path.equalsIgnoreCase("/wappay/errorHandle")) {
            close(true);
            return true;
        } else if (path.equalsIgnoreCase("/wappay/study")) {
            close(true);
            // The tab index is set before the home and sentence screens are started, then the
            // study event is sent.
            HomeFragment.pendingTab = 3;
            new ActivityHost.ActivityLauncher(getContext(), HomeAct.class, 1900).start();
            new ActivityHost.ActivityLauncher(getContext(), SentenceAct.class, 8400).start();
            sendEvent(REQ_STUDY,orderType,goodsId);
            return true;
        } else if (path.equalsIgnoreCase("/wappay/open51App")) {
            try {
                Context context = getContext();
                // Any failure, including a missing package or a null launch intent, is caught and
                // printed, and the URL is still consumed.
                Intent launchIntent = context.getPackageManager().
                    getLaunchIntentForPackage("com.talk51.telnevia");
                startActivity(launchIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        } else if (path.equalsIgnoreCase("/wappay/down51App")) {
            // Try the app market first, then the Mi store page
            try {
                Uri marketUri = Uri.parse("market://details?id=com.talk51.telnevia");
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                // The market intent is started only if some activity resolves it; otherwise the
                // web store page is tried, and if neither resolves a toast is shown. The URL is
                // consumed in every case.
                if (marketIntent.resolveActivity(getContext().getPackageManager()) != null) {
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(marketIntent);
                    return true;
                }
            } catch (Exception ignored) {
            }
            try {
                Uri miUri = Uri.parse("http://app.mi.com/details?id=com.talk51.telnevia");
                Intent miIntent = new Intent(Intent.ACTION_VIEW, miUri);
                if (miIntent.resolveActivity(getContext().getPackageManager()) != null) {
                    startActivity(miIntent);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            showToast("请至Acme官网下载应用");
            return true;
        }else if((uri.getHost() + path).equalsIgnoreCase("www.school.example/ac/PromoAC.php")){
            return true;
        }else if(path.equalsIgnoreCase("/clientHandler/bindingPhone")){
            // The page to show after binding comes from the link's autoLoginUrl query parameter;
            // binding opens with view type 1.
            autoLoginUrl = uri.getQueryParameter("autoLoginUrl");
            new ActivityHost.ActivityLauncher(this,new BindMobileFragment())
                .put("key_view_type",1).start();
            return true;
        }else if(path.equalsIgnoreCase("/wappay/classOrder")){
            orderType = 1;
        }else if(path.equalsIgnoreCase("/wappay/openClassOrder")){
            orderType = 2;
        }else if(path.equalsIgnoreCase("/wappay/order")){
            orderType = 3;
        }
        // All other paths, including the order paths that only set orderType, are loaded by the
        // WebView.
        return false;
    }

    /**
     * Hands the prepay URL's raw encoded query, plus its payMethod parameter, to PaymentManager. A
     * URL with no query starts nothing and leaves pendingUrl set.
     */
    private void confirmPayment(String url) {
        Uri uri = Uri.parse(url);
        String query = uri.getEncodedQuery();
        if (!TextUtils.isEmpty(query)) {
            orderId = uri.getQueryParameter("orderid");
            String payMethod = uri.getQueryParameter("payMethod");
            PaymentManager.getInstance().startPay(this, query, payMethod);
            pendingUrl = null;
        }
    }

    @Override
    public void onRequestError(int reqId, int idx, String da, Throwable throwable) {
    }


    @Override
    public boolean onResponse(String tag, ResponseData tmData) {
        // Only the pay-result response is handled; it loads successUrl from the "res" object, and
        // an empty value leaves the page unchanged.
        switch (tmData.requestId) {
        case REQ_PAY_RESULT:
            String url = tmData.getString("res", "successUrl");
            if(!TextUtils.isEmpty(url)){
                webView.loadUrl(url);
                if(orderType==3){
                    setTitles("返回","购买","");
                    setLeftIcon(R.drawable.icon_hide);
                }
            }
            break;
        default:
            break;
        }
        // Returning false in every case, whatever the request id.
        return false;
    }

    @Override
    public void onEvent(int payFrom, int resultCode, Object msg) {
        switch (payFrom) {
        case 2:
        case 3:
            // For order types 1 and 2, listeners get the study event, and event 1223 when
            // startTime falls on today.
            if(orderType == 2 || orderType==1){
                sendEvent(REQ_STUDY,orderType,goodsId);
                if(ClassInfoBean.isClassToday(startTime)){
                    sendEvent(1223, 0, null);
                }
            }
            // The result request reports orderId, orderType and whether the package is installed
            // (1 or 0); its answer comes back to onResponse.
            new RequestBuilder()
                .setListener(this)
                .setRequestId(REQ_PAY_RESULT)
                .addParam("orderId", orderId)
                .addParam("orderType",orderType)
                .addParam("is51App", isPackageInstalled("com.talk51.telnevia",
                    getContext().getPackageManager())?1:0)
                .setUrl(ApiUrls.goodsPaySuccessUrl)
                .send(this);
            break;
        case 0:
        case 1:
            showToast("支付失败");
            break;
        case 8701:
            // The phone is bound: a payment that waited for it goes on.
            if (pendingUrl != null) {
                confirmPayment(pendingUrl);
            } else if(!TextUtils.isEmpty(autoLoginUrl)){
                webView.loadUrl(autoLoginUrl);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Any exception from getPackageInfo, such as the package not being found, counts as not
     * installed.
     */
    public static boolean isPackageInstalled(String packageName, PackageManager manager) {
        boolean installed = true;
        try {
            manager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            e.printStackTrace();
            installed = false;
        }
        return installed;
    }

    /**
     * Adds "?" when the URL has no query yet and "&" otherwise, then fixed channel parameters and
     * is_wechat set to 1 or 0. For example, a URL ending in /a becomes
     * /a?is_alipay=0&...&is_wechat=1 when WeChat is installed.
     */
    public static String appendChannelParams(Context context,String url){
        StringBuilder sb = new StringBuilder(url);
        sb.append(!url.contains("?")?"?":"&");
        sb.append("is_alipay=0&phoneType=ds_andr&channel=51talk&");
        sb.append("sub_channel=duoshuo&is_wechat=").append(Analytics.isWechatInstalled(context) ? 1 : 0);
        return sb.toString();
    }

    /**
     * Passes flags 1 and KEY_FORCE_COOKIE true, the same keys onCreateView reads, so cookies are
     * synced for AppConfig.serverUrl.
     */
    public static void openUrl(Context context, String url, String title) {
        new ActivityHost.ActivityLauncher(context, SentenceAct.class, REQ_SENTENCE)
            .put("data", appendChannelParams(context,url))
            .put("flags", 1)
            .put("title", title).put(KEY_FORCE_COOKIE,true).start();
    }


}

package com.telnevia.talk.core;

import android.content.Intent;
import android.widget.Toast;

import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.bean.acc.UserBean;
import com.telnevia.talk.bean.acc.UserExtra;
import com.telnevia.talk.cache.store.UserKeys.UserSession;
import com.telnevia.talk.coin.DictionaryPage;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;

import app.database.RemoteDb.RemoteValues;
import app.frame.ActivityHost;
import app.http.HttpCenter;
import app.util.HashUtils;

/**
 * The account and session controller, and the rules for server codes. Server codes are 10000 and
 * up (SESSION_EXPIRED ends the session); lower ones come from the transport. Subclasses hear the
 * end of login and check in onResult(LOGIN, ok), of logout in onStateChanged, and each failure
 * in onRequestError, whose default toasts the message on the host page. Callbacks run on the main
 * thread, whatever the constructor is told. The per-user database opens again at login and at
 * the session's end.
 */
public class ErrorCodes implements RequestBuilder.RequestListener2 {

    public static final int LOGIN = 12000;
    public static final int SESSION_EXPIRED = 10001;

    private static final int REQ_LOGIN = 1, REQ_EXTRA = 2, REQ_CHECK = 3, REQ_LOGOUT = 4;
    /** By login type: 0 phone, 1 Weibo, 2 QQ, 3 WeChat. */
    private static final String[] LOGIN_URLS = {ApiUrls.phoneLoginUrl, ApiUrls.weiboLoginUrl,
            ApiUrls.qqLoginUrl, ApiUrls.weixinLoginUrl};

    private ActivityHost host;
    private int oldState;

    public ErrorCodes(boolean onMainThread) {
    }

    public void setHost(ActivityHost host) {
        this.host = host;
    }

    /** Type 0: phone and password; 1-3: the platform's uid and token. */
    public void login(int type, String p1, String p2) {
        RequestBuilder request = new RequestBuilder().setUrl(LOGIN_URLS[type]).setRequestId(REQ_LOGIN).setListener(this);
        if (type == 0) {
            request.addParam("phoneNo", p1).addParam("pwd", HashUtils.md5(p2));
        } else {
            request.addParam("id", p1).addParam("token", p2);
        }
        request.send(this);
    }

    /** Checks the session with the server and refreshes the saved user. */
    public void check() {
        new RequestBuilder().setUrl(ApiUrls.getUserInfoUrl).setRequestId(REQ_CHECK).setListener(this).send(this);
    }

    /** Logs out: the session ends here whether or not the server answers. */
    public void execute() {
        oldState = isLogin() ? 1 : 0;
        new RequestBuilder().setUrl(ApiUrls.logOutUrl).setRequestId(REQ_LOGOUT).setListener(this).send(this);
    }

    public void onResult(int what, boolean ok) {
    }

    public void onStateChanged(int old, boolean ok) {
    }

    @Override
    public boolean onResponse(String msg, ResponseData data) {
        switch (data.requestId) {
        case REQ_LOGIN:
            UserBean user = data.getObject(UserBean.class, "res");
            if (user == null) {
                onRequestError(REQ_LOGIN, RequestBuilder.ERROR_DATA, null, null);
                return false;
            }
            user.exit = 0;
            UserSession.saveUser(user);
            new DictionaryPage().open(AppCore.getContext());
            // The answer's alert, for the home page to show once (in the user's own database, open now).
            if (user.alertinfo != null) {
                RemoteValues.putString("alertinfo", "title", user.alertinfo.title);
                RemoteValues.putString("alertinfo", "content", user.alertinfo.content);
            }
            UserSession.setLogin(HttpCenter.getCookies().size());
            new RequestBuilder().setUrl(ApiUrls.getUserExtUrl).setRequestId(REQ_EXTRA).setListener(this).send(this);
            break;
        case REQ_EXTRA:
            UserExtra extra = data.getObject(UserExtra.class, "res");
            if (extra != null) {
                UserSession.getExtra(false).apply(extra);
            }
            onResult(LOGIN, true);
            break;
        case REQ_CHECK:
            UserBean fresh = data.getObject(UserBean.class, "res");
            if (fresh != null) {
                fresh.mergeLogin(UserSession.getUser());
                UserSession.saveUser(fresh);
            }
            onResult(LOGIN, true);
            break;
        case REQ_LOGOUT:
            reset();
            onStateChanged(oldState, true);
            break;
        }
        return true;
    }

    @Override
    public void onRequestError(int requestId, int code, String msg, Throwable error) {
        if (requestId == REQ_LOGOUT) {
            reset();
            onStateChanged(oldState, false);
            return;
        }
        if (needToast(code) && host != null && host.getActivity() != null) {
            String text = isNetworkError(code) ? "网络连接失败，请检查网络后再试" : "操作失败，请稍后再试";
            Toast.makeText(host.getActivity(), ResponseData.errorMessage(code, msg, text), Toast.LENGTH_SHORT).show();
        }
        // The user is signed in once login answered; the extras only add to it.
        onResult(LOGIN, requestId == REQ_EXTRA);
    }

    public static boolean isLogin() {
        // The session cookie store opens with the HTTP center.
        RequestBuilder.center();
        return UserSession.isLogged();
    }

    /** Ends the session here: the saved user and the session cookies. */
    public static void reset() {
        UserSession.logout();
        RequestBuilder.center().getCookieStore().clear();
        new DictionaryPage().open(AppCore.getContext());
    }

    /** Whether a failure with this code is worth a toast: not when it ends the session. */
    public static boolean needToast(int code) {
        return code != SESSION_EXPIRED;
    }

    /** Codes below 10000 come from the transport, not the server. */
    public static boolean isNetworkError(int code) {
        return code < 10000;
    }

    /** A code that ends the session resets it and asks for a login again. */
    public static void handleError(int code) {
        if (code == SESSION_EXPIRED) {
            reset();
            Intent intent = new Intent().setClassName(AppCore.getContext(), "com.telnevia.talk.activity.HomeAct");
            intent.putExtra("kFID", 1100).putExtra("type", 1).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppCore.getContext().startActivity(intent);
        }
    }
}

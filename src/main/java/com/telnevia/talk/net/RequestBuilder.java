package com.telnevia.talk.net;

import android.text.TextUtils;

import com.telnevia.talk.cache.store.UserKeys;

import org.json.JSONObject;

import java.io.File;
import java.net.URLEncoder;

import app.http.HttpCenter;
import app.http.HttpConstants;
import app.http.HttpItem;

/**
 * One call to the backend: url, parameters (a File makes it a multipart post), request id and
 * listener, then send. The reply is the envelope {"code","msg","res"}: code 0 reaches the
 * listener's onResponse with msg and the whole reply, any other code reaches onRequestError with
 * that code and msg, and a transport failure reaches it with a code below 10000 (see
 * ErrorCodes.isNetworkError). HttpCenter delivers every callback on the main thread.
 */
public class RequestBuilder implements HttpConstants.StringCallback {

    /** Success: the server's message and the reply. The result is handed to onRequestFinished. */
    public interface RequestCallback extends ApiCallback {
        boolean onResponse(String msg, ResponseData data);
    }

    /** Failure: the request id, the server code (or a transport code), its message. */
    public interface RequestListener extends ApiCallback {
        void onRequestError(int requestId, int code, String msg, Throwable error);
    }

    public interface RequestListener2 extends RequestCallback, RequestListener {
    }

    /** Also told when the request ends: ok is false on failure or when onResponse gave false. */
    public interface HttpListener extends RequestListener2 {
        void onRequestFinished(int requestId, boolean ok);
    }

    /** Transport codes: no reply at all, or a reply that is not the envelope. */
    public static final int ERROR_NETWORK = -1, ERROR_DATA = -2;

    private final HttpItem item = new HttpItem();
    private ApiCallback listener;
    private int requestId;

    /** The process's HTTP center with its session cookie store, created on first use. */
    public static synchronized HttpCenter center() {
        HttpCenter center = HttpCenter.getInstance();
        return center != null ? center : HttpCenter.create(null, null);
    }

    /** The url with the session token, for pages opened in a WebView. */
    public static String buildUrl(String url) {
        String token = UserKeys.UserSession.getUser().token;
        if (TextUtils.isEmpty(token)) {
            return url;
        }
        try {
            return url + (url.indexOf('?') < 0 ? '?' : '&') + "token=" + URLEncoder.encode(token, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public RequestBuilder setUrl(String url) {
        item.setUrl(url);
        return this;
    }

    public RequestBuilder setListener(ApiCallback listener) {
        this.listener = listener;
        return this;
    }

    public RequestBuilder setRequestId(int requestId) {
        this.requestId = requestId;
        return this;
    }

    /** 0 GET, 1 POST (the default). */
    public RequestBuilder setMethod(int method) {
        item.setRequestType(method);
        return this;
    }

    /** A File is sent as a file part; a null value leaves the parameter out. */
    public RequestBuilder addParam(String key, Object value) {
        if (value instanceof File) {
            item.getParams().putFile(key, (File) value);
        } else {
            item.getParams().put(key, value == null ? null : String.valueOf(value));
        }
        return this;
    }

    /** Sends the request; tag is the key HttpCenter.cancel(tag) cancels it by. */
    public void send(Object tag) {
        item.setExecutor(center().getRequestHandler()).setListener(this).setTag(tag).start();
    }

    public void cancel(boolean notify) {
        item.cancel(notify);
    }

    @Override
    public void onString(HttpItem from, int status, String body, Exception error) {
        if (body == null || status != 200) {
            fail(body == null ? ERROR_NETWORK : status, null, error);
            return;
        }
        JSONObject reply;
        try {
            reply = new JSONObject(body);
        } catch (Exception e) {
            fail(ERROR_DATA, null, e);
            return;
        }
        ResponseData data = new ResponseData(requestId, item.getParams(), reply);
        int code = reply.optInt("code", ERROR_DATA);
        if (code != 0) {
            fail(code, data.getMessage(), null);
            return;
        }
        boolean ok = true;
        if (listener instanceof RequestCallback) {
            ok = ((RequestCallback) listener).onResponse(data.getMessage(), data);
        }
        if (listener instanceof HttpListener) {
            ((HttpListener) listener).onRequestFinished(requestId, ok);
        }
    }

    private void fail(int code, String msg, Throwable error) {
        if (listener instanceof RequestListener) {
            ((RequestListener) listener).onRequestError(requestId, code, msg, error);
        }
        if (listener instanceof HttpListener) {
            ((HttpListener) listener).onRequestFinished(requestId, false);
        }
    }
}

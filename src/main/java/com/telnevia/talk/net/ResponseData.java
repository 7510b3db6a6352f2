package com.telnevia.talk.net;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.frame.JsonUtils;
import app.http.RequestParams;

/**
 * A successful reply as the listener gets it: the request's id and parameters, and values read
 * from the reply's JSON by a path of keys from its root, e.g. ("res", "list").
 */
public class ResponseData {
    public final int requestId;
    public final RequestParams params;
    private final JSONObject json;

    ResponseData(int requestId, RequestParams params, JSONObject json) {
        this.requestId = requestId;
        this.params = params;
        this.json = json;
    }

    /** msg if the server gave one, else the fallback. */
    public static String errorMessage(int code, String msg, String fallback) {
        return TextUtils.isEmpty(msg) ? fallback : msg;
    }

    public String getMessage() {
        return json.optString("msg");
    }

    /** The status the server answered in res.status. */
    public int getStatus() {
        return getInt(0, "res", "status");
    }

    private Object get(String... path) {
        Object v = json;
        for (String key : path) {
            v = v instanceof JSONObject ? ((JSONObject) v).opt(key) : null;
        }
        return v == JSONObject.NULL ? null : v;
    }

    /** The value at path mapped to the class, or null when absent. */
    public <T> T getObject(Class<T> cls, String... path) {
        Object v = get(path);
        return v == null ? null : JsonUtils.fromJson(v.toString(), cls);
    }

    /** The array at path mapped to the class, or null when absent. */
    public <T> ArrayList<T> getList(Class<T> cls, String... path) {
        Object v = get(path);
        return v instanceof JSONArray ? JsonUtils.parseList(v.toString(), cls) : null;
    }

    public String getString(String... path) {
        Object v = get(path);
        return v == null ? null : v.toString();
    }

    public int getInt(int def, String... path) {
        Object v = get(path);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        try {
            return v == null ? def : Integer.parseInt(v.toString());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** true, or a number other than 0, reads as true. */
    public boolean getBoolean(boolean def, String... path) {
        Object v = get(path);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v == null ? def : getInt(0, path) != 0;
    }
}

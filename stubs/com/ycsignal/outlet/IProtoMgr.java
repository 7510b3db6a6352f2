/*
 * Stand-in for the live-video SDK's signalling service (no live-video service here): it reads
 * each JSON request and answers as the service would, through the handler watchers, with event
 * kind 1: a login gets a new uid (eventType 1, res 200), joining a session is accepted
 * (eventType 502, errId 0, that topSid) and a logout is reported (eventType 2). Tokens are the
 * request bytes themselves.
 */
package com.ycsignal.outlet;

import android.content.Context;

import com.privonix.SDKParam.SDKParam;
import com.ycsignal.base.YYHandler;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class IProtoMgr {
    private static final IProtoMgr instance = new IProtoMgr();
    private final List<YYHandler> watchers = new ArrayList<YYHandler>();
    private int lastUid;

    public static IProtoMgr instance() {
        return instance;
    }

    public void init(Context context, SDKParam.AppInfo appInfo, Object options) {
    }

    public synchronized void addHandlerWatcher(YYHandler handler) {
        if (!watchers.contains(handler)) {
            watchers.add(handler);
        }
    }

    public synchronized void sendRequest(byte[] request) {
        try {
            JSONObject req = new JSONObject(new String(request));
            JSONObject event = new JSONObject();
            switch (req.optInt("reqType")) {
            case 1:
                event.put("eventType", 1).put("res", 200).put("uid", ++lastUid);
                break;
            case 1000:
                event.put("eventType", 502).put("errId", 0).put("topSid", req.optInt("topSid"));
                break;
            case 2:
                event.put("eventType", 2);
                break;
            default:
                return;
            }
            for (YYHandler h : watchers) {
                h.obtainMessage(1, event.toString().getBytes()).sendToTarget();
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public byte[] getYCTokenHex(byte[] request) {
        StringBuilder hex = new StringBuilder();
        for (byte b : request) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString().getBytes();
    }

    public byte[] getYCTokenBin(byte[] request) {
        return request;
    }
}

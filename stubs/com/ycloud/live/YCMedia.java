/*
 * Stand-in for the live-video SDK's media engine (no live-video service here): it takes the
 * requests and sends no audio or video.
 */
package com.ycloud.live;

import android.content.Context;
import android.os.Handler;

import com.ycsignal.outlet.IProtoMgr;

public class YCMedia {
    private static final YCMedia instance = new YCMedia();

    public static YCMedia getInstance() {
        return instance;
    }

    public void init(Context context, IProtoMgr protoMgr, String logPath) {
    }

    public void addMsgHandler(Handler handler) {
    }

    public void requestMethod(YCMediaRequest request) {
    }
}

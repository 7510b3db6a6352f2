/*
 * Stand-in for the live-video SDK's signalling event handler (no live-video service here): a
 * Handler that hands each event (what = event kind, obj = its bytes) to the subclass methods
 * marked @MessageHandler with that kind.
 */
package com.ycsignal.base;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;

public class YYHandler extends Handler {
    @Retention(RetentionPolicy.RUNTIME)
    public @interface MessageHandler {
        int message();
    }

    public YYHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        for (Method m : getClass().getMethods()) {
            MessageHandler h = m.getAnnotation(MessageHandler.class);
            if (h != null && h.message() == msg.what) {
                try {
                    m.invoke(this, msg.obj);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}

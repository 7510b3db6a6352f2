/*
 * Stand-in for the push SDK's socket handler (the push service isn't rebuilt here): on the main thread, a disconnect
 * (4) closes the socket and its channels; the other codes are left alone.
 */
package com.igexin.base.core.task.net.socket;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class SocketHandler extends Handler {
    final SocketManager manager;

    SocketHandler(SocketManager manager) {
        super(Looper.getMainLooper());
        this.manager = manager;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 4) {
            manager.closeConnections();
            manager.onDisconnected();
        }
    }
}

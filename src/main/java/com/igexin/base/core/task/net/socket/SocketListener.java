/*
 * Relays output-channel events to the shared SocketManager: a written task goes to scheduleTask
 * for timeout tracking, a received packet posts message code 3 to the manager's handler, and a
 * write error is logged and becomes a disconnect request.
 */
package com.igexin.base.core.task.net.socket;

import com.igexin.base.core.task.Packet;
import com.igexin.base.core.task.net.socket.listener.ChannelListener;

class SocketListener implements ChannelListener {
    final SocketManager manager;

    SocketListener(SocketManager manager) {
        this.manager = manager;
    }

    @Override
    public void onTaskWritten(SocketTask task) {
        this.manager.scheduleTask(task);
    }

    @Override
    public void onPacket(Packet packet) {
        this.manager.handler.sendEmptyMessage(3);
    }

    @Override
    public void onError(Exception e) {
        com.igexin.base.core.log.Logger.log("SocketManager|write exception : " + e.toString());
        this.manager.sendDisconnect();
    }
}

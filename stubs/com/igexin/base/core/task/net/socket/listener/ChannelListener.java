/*
 * Stand-in for the push SDK's channel listener (the push service isn't rebuilt here).
 */
package com.igexin.base.core.task.net.socket.listener;

import com.igexin.base.core.task.Packet;
import com.igexin.base.core.task.net.socket.SocketTask;

public interface ChannelListener {
    void onTaskWritten(SocketTask task);

    void onPacket(Packet packet);

    void onError(Exception e);
}

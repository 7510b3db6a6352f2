/*
 * Stand-in for the push SDK's connect task (the push service isn't rebuilt here): opens no socket.
 */
package com.igexin.base.core.task.net.socket;

class ConnectChannel extends SocketTask {
    ConnectChannel(ConnectCallback callback) {
    }
}

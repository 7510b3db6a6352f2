/*
 * Stand-in for the push SDK's connect callback (the push service isn't rebuilt here): names the manager it reports to.
 */
package com.igexin.base.core.task.net.socket;

class ConnectCallback {
    final SocketManager manager;

    ConnectCallback(SocketManager manager) {
        this.manager = manager;
    }
}

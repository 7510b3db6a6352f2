/*
 * Stand-in for the push SDK's connect callback (the push service isn't rebuilt here): opens no socket, so it reports nothing.
 */
package com.igexin.base.core.task.net.socket;

class ConnectCallback {
    ConnectCallback(SocketManager manager) {
    }
}

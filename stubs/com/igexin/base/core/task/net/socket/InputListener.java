/*
 * Stand-in for the push SDK's reader listener (the push service isn't rebuilt here): it reports to the manager as the
 * writer's listener does.
 */
package com.igexin.base.core.task.net.socket;

class InputListener extends SocketListener {
    InputListener(SocketManager manager) {
        super(manager);
    }
}

/*
 * Stand-in for the push SDK's socket writer task (the push service isn't rebuilt here): holds the stream and writes no
 * packets.
 */
package com.igexin.base.core.task.net.socket;

import com.igexin.base.core.task.PacketCodec;
import com.igexin.base.core.task.SocketConfig;

class OutputChannel extends SocketTask {
    SocketOutputStream stream;

    OutputChannel(SocketOutputStream stream, SocketConfig config, PacketCodec codec) {
        this.stream = stream;
        this.config = config;
    }
}

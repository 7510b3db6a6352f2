/*
 * Stand-in for the push SDK's socket reader task (the push service isn't rebuilt here): holds the stream and reads no
 * packets.
 */
package com.igexin.base.core.task.net.socket;

import com.igexin.base.core.task.PacketCodec;
import com.igexin.base.core.task.SocketConfig;

class InputChannel extends SocketTask {
    SocketInputStream stream;

    InputChannel(SocketInputStream stream, SocketConfig config, PacketCodec codec) {
        this.stream = stream;
        this.config = config;
    }
}

/*
 * Stand-in for the push SDK's socket output stream (the push service isn't rebuilt here): the socket's own stream.
 */
package com.igexin.base.core.task.net.socket;

import java.io.FilterOutputStream;
import java.io.OutputStream;

class SocketOutputStream extends FilterOutputStream {
    SocketOutputStream(OutputStream out) {
        super(out);
    }
}

/*
 * Stand-in for the push SDK's socket input stream (the push service isn't rebuilt here): the socket's own stream.
 */
package com.igexin.base.core.task.net.socket;

import java.io.FilterInputStream;
import java.io.InputStream;

class SocketInputStream extends FilterInputStream {
    SocketInputStream(InputStream in) {
        super(in);
    }
}

/*
 * Stand-in for the push SDK's socket task (the push service isn't rebuilt here): a task with an
 * interval in seconds, a timeout handler, a target, and for a channel its settings; running it
 * only marks it finished.
 */
package com.igexin.base.core.task.net.socket;

import com.igexin.base.core.task.SocketConfig;
import com.igexin.base.core.task.net.socket.listener.ChannelListener;

public class SocketTask implements Runnable {
    public interface TimeoutHandler {
        boolean isTimedOut(long now, SocketTask task);

        void onTimeout(SocketTask task);

        long nextDelay(long now, SocketTask task);
    }

    public long interval;
    public TimeoutHandler timeoutHandler;
    public Object target = this;
    public boolean finished, cancelled;
    public SocketConfig config;

    public void setListener(ChannelListener listener) {
    }

    public void setStartTime(long time) {
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void stop() {
        cancel();
        finished = true;
    }

    @Override
    public void run() {
        finished = true;
    }
}

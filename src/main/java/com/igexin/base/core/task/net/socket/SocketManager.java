/*
 * Runs one TCP connection and the work around it. connect accepts a socket unless the current
 * connect channel is cancelled, and builds input and output channels that share one packet codec
 * and run on the task service. Outgoing tasks pass through enqueue into a lock-guarded queue.
 * Written tasks with a timeout are kept in a sorted timer list that drives a single system alarm,
 * and checkTimers handles each alarm and re-arms it. Teardown is split: closeConnections stops and
 * closes everything, onDisconnected drops the references once and reports the state, and
 * disconnects are requested by posting message code 4 to the handler.
 */
package com.igexin.base.core.task.net.socket;

import android.os.Message;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class SocketManager {
    /**
     * Single shared instance, created lazily by getInstance; cancelAll works through this field
     * rather than this.
     */
    private static SocketManager instance;
    /**
     * Static monitor guarding timerTasks and alarmDelay in scheduleTask, cancelAll and
     * checkTimers.
     */
    private static final Object alarmLock = new Object();
    private Socket socket;
    private com.igexin.base.core.task.SocketConfig config;
    private com.igexin.base.core.task.PacketCodec packetCodec;
    /**
     * Milliseconds until the next alarm: scheduleTask sets it from the head timer, and checkTimers
     * lowers it to the smallest next delay.
     */
    private long alarmDelay;
    /**
     * Set by onDisconnected so that its teardown runs only once while this stays true.
     */
    boolean closed;
    /**
     * enqueue takes this lock and signals every waiter on queueCondition after each offer, so
     * threads blocked on the condition wake up for new tasks.
     */
    public Lock queueLock = new ReentrantLock();
    public Condition queueCondition = queueLock.newCondition();
    public ConcurrentLinkedQueue taskQueue = new ConcurrentLinkedQueue();
    /**
     * Written tasks that have a timeout, kept sorted by timerComparator; the head task sets the
     * alarm delay.
     */
    public List timerTasks = new ArrayList();
    private final Comparator timerComparator = new TimerComparator(this);
    /**
     * Receives the numeric message codes posted by the send methods and by the listeners.
     */
    SocketHandler handler;
    InputChannel inputChannel;
    OutputChannel outputChannel;
    ConnectChannel connectChannel;

    private SocketManager() {
        this.handler = new SocketHandler(this);
    }

    public static synchronized SocketManager getInstance() {
        if (instance == null) {
            instance = new SocketManager();
        }

        return instance;
    }

    /**
     * The socket is stored only if the connect channel is not cancelled, and a fresh codec is
     * created for each connection and shared by both channels. Any exception during stream setup
     * posts a disconnect request; a cancelled channel leaves everything unchanged.
     */
    void connect(Socket socket) {
        try {
            if (!this.connectChannel.isCancelled()) {
                this.socket = socket;
                this.packetCodec = new com.igexin.base.core.task.PacketCodec();
                this.setupInput(socket);
                this.setupOutput(socket);
                return;
            }
        } catch (Exception ex) {
            com.igexin.base.core.log.Logger.log("2.8SocketManager|" + ex.toString());
            this.sendDisconnect();
        }

    }

    /**
     * Only tasks with a positive interval and a timeout handler are tracked; all others are
     * cancelled at once. The interval is in seconds: a head interval of 30 gives alarmDelay 30000
     * ms, and the alarm is set for now plus 30000 plus the SDK padding.
     */
    void scheduleTask(SocketTask timerTask) {
        if (timerTask.interval > 0L && timerTask.timeoutHandler != null) {
            long currentTime = System.currentTimeMillis();
            timerTask.setStartTime(currentTime);
            synchronized (alarmLock) {
                this.timerTasks.add(timerTask);
                Collections.sort(this.timerTasks, this.timerComparator);
                this.alarmDelay = TimeUnit.SECONDS.toMillis(((SocketTask) this.timerTasks.get(0)).interval);
                // The alarm is armed only when this add left the list at size one; if tasks were
                // already waiting, the running alarm stays and checkTimers re-arms it later.
                if (this.alarmDelay > 0L && this.timerTasks.size() == 1) {
                    com.igexin.base.core.log.Logger
                            .log("SocketManager|add : " + timerTask.toString() + " --- " +
                                    timerTask.target.getClass().getSimpleName() + " set alarm delay = " +
                                    (this.alarmDelay + com.igexin.base.core.config.SdkConfig.alarmDelayPadding));
                    com.igexin.base.core.task.TaskService.getInstance()
                            .setAlarm(currentTime + this.alarmDelay + com.igexin.base.core.config.SdkConfig.alarmDelayPadding);
                }

            }
        } else {
            timerTask.cancel();
        }
    }

    /**
     * Input and output each run as their own task on the task service; input events go to
     * InputListener and output events go to SocketListener.
     */
    private void setupInput(Socket socket) throws IOException {
        this.inputChannel =
                new InputChannel(new SocketInputStream(socket.getInputStream()), this.config, this.packetCodec);
        this.inputChannel.setListener(new InputListener(this));
        com.igexin.base.core.task.TaskService.getInstance().submit(this.inputChannel, true);
    }

    private void setupOutput(Socket socket) throws IOException {
        this.outputChannel =
                new OutputChannel(new SocketOutputStream(socket.getOutputStream()), this.config,
                        this.packetCodec);
        this.outputChannel.setListener(new SocketListener(this));
        com.igexin.base.core.task.TaskService.getInstance().submit(this.outputChannel, true);
    }

    /**
     * Each call creates a new connect channel, replacing the reference that connect checks for
     * cancellation.
     */
    final void reconnect() {
        com.igexin.base.core.log.Logger.log("SocketManager | tcp is disconnect, wake up, reconnect tcp");
        this.connectChannel = new ConnectChannel(new ConnectCallback(this));
        com.igexin.base.core.task.TaskService.getInstance().submit(this.connectChannel, true);
    }

    /**
     * Stops every channel and closes the streams and the socket, swallowing each failure so the
     * later steps still run; the references stay set until onDisconnected clears them.
     */
    final void closeConnections() {
        if (this.connectChannel != null) {
            this.connectChannel.stop();
        }

        if (this.outputChannel != null) {
            this.outputChannel.stop();
            if (this.outputChannel.stream != null) {
                try {
                    this.outputChannel.stream.close();
                } catch (Exception ignored) {
                }
            }
        }

        if (this.inputChannel != null) {
            this.inputChannel.stop();
            if (this.inputChannel.stream != null) {
                try {
                    this.inputChannel.stream.close();
                } catch (Exception ignored) {
                }
            }
        }

        if (this.socket != null) {
            try {
                if (!this.socket.isClosed()) {
                    this.socket.close();
                }
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Only the first call while closed is false acts: it drops the channel, socket and codec
     * references and marks the push state as not connected.
     */
    final void onDisconnected() {
        if (!this.closed) {
            this.closed = true;
            this.clearChannels();
            com.igexin.push.core.manager.PushStateManager.getInstance().setConnected(false);
        }
    }

    private void clearChannels() {
        if (this.outputChannel != null) {
            this.outputChannel.stream = null;
            this.outputChannel = null;
        }

        if (this.inputChannel != null) {
            this.inputChannel.stream = null;
            this.inputChannel = null;
        }

        this.connectChannel = null;
        this.socket = null;
        this.packetCodec = null;
    }

    /**
     * True when each channel is either absent or finished, so a manager with no connection counts
     * as idle.
     */
    final boolean isIdle() {
        return (this.connectChannel == null || this.connectChannel.finished) &&
                (this.inputChannel == null || this.inputChannel.finished) &&
                (this.outputChannel == null || this.outputChannel.finished);
    }

    final boolean isConnected() {
        return this.socket != null && !this.socket.isClosed();
    }

    /**
     * Cancels the system alarm first, then cancels and clears every tracked timer task under
     * alarmLock, then cancels and empties the pending send queue.
     */
    final void cancelAll() {
        com.igexin.base.core.task.TaskService.getInstance().cancelAlarm();
        com.igexin.base.core.log.Logger.log("SocketManager|cancel alrm +++");
        synchronized (alarmLock) {
            if (!this.timerTasks.isEmpty()) {
                Iterator iterator = this.timerTasks.iterator();

                while (iterator.hasNext()) {
                    SocketTask timerTask = (SocketTask) iterator.next();
                    timerTask.cancel();
                }

                this.timerTasks.clear();
            }
        }

        if (!instance.taskQueue.isEmpty()) {
            Iterator iterator = instance.taskQueue.iterator();

            while (iterator.hasNext()) {
                SocketTask socketTask = (SocketTask) iterator.next();
                socketTask.cancel();
            }

            instance.taskQueue.clear();
        }

    }

    /**
     * The unlock sits in its own try so that a failure there does not escape; an exception while
     * offering is only logged.
     */
    public void enqueue(SocketTask socketTask) {
        try {
            this.queueLock.lock();
            this.taskQueue.offer(socketTask);
            this.queueCondition.signalAll();
        } catch (Exception ex) {
            com.igexin.base.core.log.Logger
                    .log("SocketManager|add socket task : " + ex.toString());
        } finally {
            try {
                this.queueLock.unlock();
            } catch (Exception ignored) {
            }

        }

    }

    /**
     * Also pushes the new config into the live channels, so a running connection uses it without
     * being rebuilt.
     */
    public void setConfig(com.igexin.base.core.task.SocketConfig config) {
        this.config = config;
        if (this.inputChannel != null) {
            this.inputChannel.config = config;
        }

        if (this.outputChannel != null) {
            this.outputChannel.config = config;
        }

    }

    /**
     * Runs when the alarm fires; target is only logged. At most one timed-out task is handled per
     * call: it is cancelled, its handler's onTimeout runs, it is removed from the list, and the
     * scan stops.
     */
    public void checkTimers(String target) {
        long currentTime = System.currentTimeMillis();
        synchronized (alarmLock) {
            Iterator iterator = this.timerTasks.iterator();
            com.igexin.base.core.log.Logger.log("2.8SocketManager|class : " + target + " arrive---");
            boolean set = false;

            while (iterator.hasNext()) {
                SocketTask task = (SocketTask) iterator.next();
                if (task.timeoutHandler.isTimedOut(currentTime, task)) {
                    task.cancel();
                    task.timeoutHandler.onTimeout(task);
                    set = true;
                    iterator.remove();
                    break;
                }

                // alarmDelay carries over from earlier calls and is only lowered here while it is
                // non-negative: with alarmDelay at 30000 and next delays of 20000 then 45000, it
                // ends at 20000.
                long delay = task.timeoutHandler.nextDelay(currentTime, task);
                if (this.alarmDelay >= 0L && this.alarmDelay <= delay) {
                    continue;
                }

                this.alarmDelay = delay;
            }

            // The old alarm is cancelled on every path; a timeout leads to a disconnect request
            // and no new alarm is set.
            com.igexin.base.core.task.TaskService.getInstance().cancelAlarm();
            if (set) {
                com.igexin.base.core.log.Logger.log("2.8SocketManager|remove timer task, time out");
                this.onAlarmTimeout();
            } else {
                SocketTask task;
                // With no timeout, the head task is cancelled, dispatched to the task service and
                // removed; the alarm is re-armed only if tasks remain and the delay is positive.
                if (this.timerTasks.size() > 0) {
                    task = (SocketTask) this.timerTasks.get(0);
                    task.cancel();
                    com.igexin.base.core.task.TaskService.getInstance().dispatch(task);
                    this.timerTasks.remove(task);
                    com.igexin.base.core.log.Logger.log(
                            "2.8SocketManager|remove : " + task.toString() + " -- " +
                                    task.target.getClass().getSimpleName());
                }

                int size = this.timerTasks.size();
                com.igexin.base.core.log.Logger.log("2.8SocketManagerremove timer task, timerTask size = " +
                        size);
                if (size > 0 && this.alarmDelay > 0L) {
                    com.igexin.base.core.log.Logger.log(
                            "SocketManager|time task list not empty, set alarm delay = " +
                                    this.alarmDelay);
                    com.igexin.base.core.task.TaskService.getInstance().setAlarm(currentTime + this.alarmDelay + com.igexin.base.core.config.SdkConfig.alarmDelayPadding);
                }
            }
        }
    }

    /**
     * Posts code 5 with the boxed flag as the message object.
     */
    public synchronized void sendStatus(boolean status) {
        Message msg = Message.obtain();
        msg.obj = status;
        msg.what = 5;
        this.handler.sendMessage(msg);
    }

    public synchronized void sendDisconnect() {
        this.handler.sendEmptyMessage(4);
    }

    public void sendInit() {
        this.handler.sendEmptyMessage(0);
    }

    /**
     * Posts the same code 4 as sendDisconnect, so an alarm timeout is handled as a disconnect.
     */
    public synchronized void onAlarmTimeout() {
        com.igexin.base.core.log.Logger.log("SocketManager|alarm timeout, disconnect tcp #########");
        this.handler.sendEmptyMessage(4);
    }
}

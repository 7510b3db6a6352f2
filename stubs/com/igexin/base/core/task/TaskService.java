/*
 * Stand-in for the push SDK's task service (the push service isn't rebuilt here): runs the tasks on one background
 * thread; alarms are not set.
 */
package com.igexin.base.core.task;

import com.igexin.base.core.task.net.socket.SocketTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskService {
    private static final TaskService instance = new TaskService();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static TaskService getInstance() {
        return instance;
    }

    public void setAlarm(long time) {
    }

    public void cancelAlarm() {
    }

    public void submit(SocketTask task, boolean now) {
        executor.execute(task);
    }

    public void dispatch(SocketTask task) {
        submit(task, true);
    }
}

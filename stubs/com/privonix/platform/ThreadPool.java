/*
 * Stand-in for the live-video SDK's worker pool (no live-video service here): runs each task on a background thread.
 */
package com.privonix.platform;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {
    private static final ThreadPool instance = new ThreadPool();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static ThreadPool getInstance() {
        return instance;
    }

    public void addTask(CommTask task) {
        executor.execute(task);
    }
}

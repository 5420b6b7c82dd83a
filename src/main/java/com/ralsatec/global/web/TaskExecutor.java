/*
 * Lazily creates one shared thread pool, guarded by a volatile double-checked lock, that runs
 * async bridge handlers off the caller's thread.
 */
package com.ralsatec.global.web;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 桥接任务使用的线程池
 */
public class TaskExecutor {

    private static volatile TaskExecutor instance = null;

    private static final int processorCount = Runtime.getRuntime().availableProcessors();
    /**
     * Core size is processorCount - 1 clamped to 2..4, so 8 cores give 4 and 2 cores give 2; the
     * maximum is 2n+1, which is 17 on 8 cores.
     */
    private static final int corePoolSize = Math.max(2, Math.min(processorCount - 1, 4));
    private static final int maxPoolSize = processorCount * 2 + 1;

    public static TaskExecutor getInstance() {
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    instance = new TaskExecutor();
                }
            }
        }
        return instance;
    }

    private TaskExecutor() {
        // Threads beyond the core size start only once the 128-slot queue is full, and they stop
        // after 30 s idle.
        executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 30, TimeUnit.SECONDS,
                new LinkedBlockingDeque<Runnable>(128));
    }

    /**
     * Field initializers run before the constructor body, so the assignment in the constructor
     * stands.
     */
    private ThreadPoolExecutor executor = null;

    public void execute(Runnable r) {
        try {
            // A task rejected because the queue and all threads are full is dropped and never
            // runs.
            executor.execute(r);
        } catch (Exception ignored) {
        }
    }
}

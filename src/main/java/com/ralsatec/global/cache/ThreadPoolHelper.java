/*
 * Lazily creates one shared bounded thread pool and runs submitted tasks on it.
 */
package com.ralsatec.global.cache;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程池工具
 */
public class ThreadPoolHelper {
    /**
     * volatile makes the double-checked lock in getInstance publish a fully built instance.
     */
    private static volatile ThreadPoolHelper instance;
    // CPU核心数
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    // 让核心线程数保持在2到4之间
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));;
    // 线程池的最大线程数，CPU数量*2+1
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private ThreadPoolExecutor executor = null;

    private ThreadPoolHelper() {
        // Core size with 8 CPUs is max(2, min(7, 4)) = 4 and the maximum is 17; with 2 CPUs,
        // min(1, 4) = 1 is raised to 2. Threads beyond the core count start only once the 128-slot
        // queue is full, and idle ones end after 30 seconds.
        executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,30 , TimeUnit.SECONDS,
                new LinkedBlockingDeque<>(128));
    }

    /**
     * 获取单例
     *
     * @return 唯一实例
     */
    public static ThreadPoolHelper getInstance() {
        if (instance == null) {
            synchronized (ThreadPoolHelper.class) {
                if (instance == null) {
                    instance = new ThreadPoolHelper();
                }
            }
        }
        return instance;
    }

    /**
     * 执行任务
     */
    public void execute(Runnable runnable) {
        try {
            // When the queue is full and every thread is busy, the pool rejects the task and the
            // empty catch drops it.
            executor.execute(runnable);
        } catch (Exception e) {
        }
    }
}

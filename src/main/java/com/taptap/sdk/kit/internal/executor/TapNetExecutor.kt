/*
 * Shares one cached pool for network work, one scheduled thread for delayed tasks, and an executor
 * that posts to the main thread.
 */
package com.taptap.sdk.kit.internal.executor

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

/** The threads of the SDK's network work, and the main thread for answers. */
object TapNetExecutor {
    /**
     * Cached pool: threads are made as needed and reused when idle.
     */
    val executor: ExecutorService = Executors.newCachedThreadPool()

    @JvmName("obtainExecutor")
    fun getExecutor(): ExecutorService = executor

    val scheduledExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    @JvmName("obtainScheduledExecutor")
    fun getScheduledExecutor(): ScheduledExecutorService = scheduledExecutor

    private val main = Handler(Looper.getMainLooper())

    /**
     * Each call builds a new Executor, but all of them post to the same main-thread handler, so
     * tasks run in the order they were posted.
     */
    fun uiThread(): Executor = Executor { main.post(it) }
}

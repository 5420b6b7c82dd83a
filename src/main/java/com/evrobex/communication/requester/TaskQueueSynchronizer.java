/*
 * Runs submitted callables one at a time on a background worker thread and waits for each result
 * with a time limit. executeWithTimeout wraps the callable in a FutureTask and queues it, then
 * blocks the caller; the worker loop started by the constructor takes tasks in FIFO order and runs
 * them. On timeout the caller gets an empty Parcelable instead of an exception.
 */
package com.evrobex.communication.requester;

import android.os.Parcel;
import android.os.Parcelable;

import com.flatten.hierarchy.log.Logger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TaskQueueSynchronizer {
    public final BlockingQueue<FutureTask<Parcelable>> taskQueue = new LinkedBlockingQueue<>();

    public TaskQueueSynchronizer() {
        // Each instance starts its own worker, which loops until interrupted.
        new Thread(this::processTasks).start();
    }

    private void processTasks() {
        try {
            while (true) {
                // A task cancelled while still queued does nothing when run, as FutureTask skips
                // tasks no longer new.
                FutureTask<Parcelable> task = taskQueue.take();
                task.run();
                // Clears any interrupt left on this thread by cancelling the task that just ran.
                Thread.interrupted();
            }
        } catch (InterruptedException e) {
            Thread.currentThread()
                  .interrupt();
        }
    }

    public Parcelable executeWithTimeout(Callable<Parcelable> callable, long timeout,
        TimeUnit timeUnit) throws Exception {
        FutureTask<Parcelable> task = new FutureTask<>(callable);
        taskQueue.put(task);
        try {
            // The wait includes time spent queued behind earlier tasks, and callable failures
            // surface here as ExecutionException.
            return task.get(timeout, timeUnit);
        } catch (TimeoutException e) {
            Logger.verbose("Task execution timed out.");
            task.cancel(true); // interrupt the task
            // an empty Parcelable is returned when the task timed out
            return new Parcelable() {
                @Override
                public int describeContents() {
                    return 0;
                }

                @Override
                public void writeToParcel(Parcel dest, int flags) {
                }
            };
        }
    }
}

/*
 * Runs tasks given to enqueue() one after another, in the order given, on a single daemon thread
 * shared through getInstance(). The queue is unbounded, so enqueue() never blocks, and the daemon
 * thread does not keep the process alive.
 */
package com.zaltatro.cast.common;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs queued work in order on one background thread.
 */
public final class Dispatcher {

    private static final Dispatcher INSTANCE = new Dispatcher();

    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
        new LinkedBlockingQueue<Runnable>(), r -> {
            Thread t = new Thread(r, "cast-dispatcher");
            t.setDaemon(true);
            return t;
        });

    private Dispatcher() {
    }

    public static Dispatcher getInstance() {
        return INSTANCE;
    }

    public void enqueue(Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * Logs msg with the number of tasks still waiting and running.
     */
    public void printThreadPool(String tag, String msg) {
        // Both counts are read at call time; the active count is approximate.
        Logger.i(tag, msg + ", queued:" + executor.getQueue().size() + ", active:" + executor.getActiveCount());
    }
}
